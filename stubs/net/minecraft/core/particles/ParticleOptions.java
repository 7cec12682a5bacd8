// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: lo que describe una partícula.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
