// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: choque de un rayo con un bloque.
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final boolean miss;

    // Constructor del sustituto: miss indica que el rayo no tocó nada
    public BlockHitResult(Vec3 location, Direction direction, boolean miss) {
        super(location);
        this.direction = direction;
        this.miss = miss;
    }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
    public Direction getDirection() { return direction; }
}
