// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un sonido que suena.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();
    WeighedSoundEvents getOrResolve(SoundManager manager);
    Sound getSound();
    WeighedSoundEvents getSoundEvent();
    SoundSource getSource();
    boolean isLooping();
    boolean isRelative();
    int getDelay();
    float getVolume();
    float getPitch();
    double getX();
    double getY();
    double getZ();
    Attenuation getAttenuation();
    default boolean canStartSilent() { return false; }
    default boolean canPlaySound() { return true; }

    enum Attenuation { NONE, LINEAR }
}
