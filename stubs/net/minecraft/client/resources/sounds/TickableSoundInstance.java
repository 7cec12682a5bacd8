// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un sonido que se actualiza cada tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
