// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: tipo de bloque.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState state;

    // Constructor del sustituto: air indica un bloque de aire
    public Block(boolean air) { state = new BlockState(air); }

    public BlockState defaultBlockState() { return state; }
}
