// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el teclado; el portapapeles se imprime.
package net.minecraft.client;

public class KeyboardHandler {
    public void setClipboard(String text) { System.out.println("[clipboard] " + text); }
}
