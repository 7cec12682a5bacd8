/*
 * Wraps another sound instance and forwards nearly every query to it, multiplying its volume by
 * StudioAudio.gain for a category name fixed at construction. Stopping is tracked only by this
 * wrapper's own flag, set through stop(), and tick does nothing, so the wrapped sound's state is
 * never consulted for either.
 */
package dev.galrator.floatnote;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * Narrow wrapper that scales a Minecraft sound through the studio gain of its category.
 */
final class MixedSound implements TickableSoundInstance {
  private final SoundInstance source;
  private final String category;
  private boolean stopped;

  MixedSound(SoundInstance source, String category) { this.source = source; this.category = category; }
  /**
   * Nothing in this class clears the flag once it is set.
   */
  void stop() { stopped = true; }
  @Override public void tick() {}
  @Override public boolean isStopped() { return stopped; }
  /**
   * Computed on each call rather than stored, so a gain change shows in the next read; a source
   * volume of 0.8 with a gain of 0.5 gives 0.4.
   */
  @Override public float getVolume() { return (float) (source.getVolume() * StudioAudio.gain(category)); }
  @Override public float getPitch() { return source.getPitch(); }
  @Override public double getX() { return source.getX(); }
  @Override public double getY() { return source.getY(); }
  @Override public double getZ() { return source.getZ(); }
  @Override public boolean isRelative() { return source.isRelative(); }
  @Override public Identifier getIdentifier() { return source.getIdentifier(); }
  @Override public WeighedSoundEvents getOrResolve(SoundManager manager) { return source.getOrResolve(manager); }
  @Override public WeighedSoundEvents getSoundEvent() { return source.getSoundEvent(); }
  @Override public Sound getSound() { return source.getSound(); }
  @Override public SoundSource getSource() { return source.getSource(); }
  @Override public boolean isLooping() { return source.isLooping(); }
  @Override public int getDelay() { return source.getDelay(); }
  @Override public Attenuation getAttenuation() { return source.getAttenuation(); }
  @Override public boolean canStartSilent() { return source.canStartSilent(); }
  @Override public boolean canPlaySound() { return source.canPlaySound(); }
}
