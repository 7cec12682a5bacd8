// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: clave de registro con su identificador.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {}
