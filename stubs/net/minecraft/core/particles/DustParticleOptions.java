// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: polvo de color.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class DustParticleOptions implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> DUST =
            new ParticleType<>(Identifier.fromNamespaceAndPath("minecraft", "dust")) {};
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) { this.color = color; this.scale = scale; }

    @Override public ParticleType<DustParticleOptions> getType() { return DUST; }
}
