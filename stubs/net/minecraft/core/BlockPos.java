// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: posición entera de un bloque.
package net.minecraft.core;

import java.util.Objects;
import net.minecraft.world.phys.Vec3;

public final class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(Vec3 p) {
        return new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return Objects.hash(x, y, z); }
}
