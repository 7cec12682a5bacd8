// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un mundo plano: hierba por debajo de y=64 y aire por encima.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private static final int GROUND = 64;
    private static final BlockState AIR = new Block(true).defaultBlockState();
    private ResourceKey<Level> dimension = new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    // El rayo solo puede chocar con la cara superior del suelo
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.y < GROUND || to.y >= GROUND) return new BlockHitResult(to, Direction.UP, true);
        double t = (from.y - GROUND) / (from.y - to.y);
        return new BlockHitResult(from.add(to.subtract(from).scale(t)), Direction.UP, false);
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND ? Blocks.GRASS_BLOCK.defaultBlockState() : AIR;
    }
    public boolean canSeeSky(BlockPos pos) { return pos.getY() >= GROUND; }
    public ResourceKey<Level> dimension() { return dimension; }
    // Miembro del sustituto: el lanzador cambia de dimensión
    public void setDimension(String id) { dimension = new ResourceKey<>(Identifier.tryParse(id)); }
}
