// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: partículas del juego que nombra el mod.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType(Identifier.fromNamespaceAndPath("minecraft", "end_rod"));
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>(Identifier.fromNamespaceAndPath("minecraft", "block")) {};

    private ParticleTypes() {}
}
