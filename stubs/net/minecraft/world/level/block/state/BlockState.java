// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: estado de un bloque.
package net.minecraft.world.level.block.state;

public class BlockState {
    private final boolean air;

    public BlockState(boolean air) { this.air = air; }

    public boolean isAir() { return air; }
}
