// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un sonido de la interfaz.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final float volume, pitch;
    private WeighedSoundEvents events;
    private Sound sound;

    private SimpleSoundInstance(Identifier id, float volume, float pitch) { this.id = id; this.volume = volume; this.pitch = pitch; }

    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), volume, pitch);
    }

    @Override public Identifier getIdentifier() { return id; }
    /**
     * Ignores the manager and always builds a fresh empty event set and sound; in Minecraft the id
     * is looked up among the manager's loaded sounds and an unknown one resolves to an empty
     * sound.
     */
    @Override public WeighedSoundEvents getOrResolve(SoundManager manager) {
        events = new WeighedSoundEvents();
        sound = new Sound();
        return events;
    }
    @Override public Sound getSound() { return sound; }
    @Override public WeighedSoundEvents getSoundEvent() { return events; }
    @Override public SoundSource getSource() { return SoundSource.UI; }
    @Override public boolean isLooping() { return false; }
    @Override public boolean isRelative() { return true; }
    @Override public int getDelay() { return 0; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public double getX() { return 0; }
    @Override public double getY() { return 0; }
    @Override public double getZ() { return 0; }
    @Override public Attenuation getAttenuation() { return Attenuation.NONE; }
}
