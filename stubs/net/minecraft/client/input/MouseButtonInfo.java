// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: botón del ratón y modificadores.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
