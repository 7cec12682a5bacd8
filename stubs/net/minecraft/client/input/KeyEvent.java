// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: una tecla pulsada (código de escaneo SDL).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {}
