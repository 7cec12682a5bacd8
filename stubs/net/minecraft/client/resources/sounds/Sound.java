// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un archivo de sonido concreto.
package net.minecraft.client.resources.sounds;

public class Sound {}
