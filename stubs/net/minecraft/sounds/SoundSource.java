// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: categoría de volumen de un sonido.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI }
