// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: imprime cada sonido; uno suena un segundo o hasta que se detiene.
package net.minecraft.client.sounds;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private static final long LENGTH_MS = 1000;
    private final Map<SoundInstance, Long> playing = new ConcurrentHashMap<>();

    public void play(SoundInstance sound) {
        sound.getOrResolve(this);
        System.out.println("[sound] " + sound.getIdentifier() + " volumen=" + String.format(Locale.ROOT, "%.2f", sound.getVolume()));
        playing.put(sound, System.currentTimeMillis());
    }
    public void stop(SoundInstance sound) { playing.remove(sound); }
    public boolean isActive(SoundInstance sound) {
        Long started = playing.get(sound);
        if (started == null) return false;
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return false;
        return System.currentTimeMillis() - started < LENGTH_MS;
    }
}
