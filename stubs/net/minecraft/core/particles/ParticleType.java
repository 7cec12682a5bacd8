// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: tipo de partícula con su identificador.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public abstract class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    // Constructor del sustituto
    protected ParticleType(Identifier id) { this.id = id; }

    // Miembro del sustituto: el identificador que se imprime
    public Identifier id() { return id; }
}
