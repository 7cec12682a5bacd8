// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: textura.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {}
