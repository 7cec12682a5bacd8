// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: las variantes de un sonido.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {}
