// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: entidad del mundo.
package net.minecraft.world.entity;

public abstract class Entity {}
