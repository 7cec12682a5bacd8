// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: partícula sin opciones.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(Identifier id) { super(id); }

    @Override public SimpleParticleType getType() { return this; }
}
