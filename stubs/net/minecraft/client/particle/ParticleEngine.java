// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: imprime las partículas creadas.
package net.minecraft.client.particle;

import java.util.Locale;
import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    public void createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        System.out.println(String.format(Locale.ROOT, "[particles] %s %.2f %.2f %.2f", options.getType().id(), x, y, z));
    }
}
