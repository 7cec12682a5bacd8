// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: mundo.
package net.minecraft.world.level;

public abstract class Level {}
