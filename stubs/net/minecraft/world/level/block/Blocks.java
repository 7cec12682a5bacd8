// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: bloques conocidos.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block GRASS_BLOCK = new Block(false);

    private Blocks() {}
}
