// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el narrador del juego; imprime lo que se le pide.
package net.minecraft.client;

public class GameNarrator {
    public void clear() { System.out.println("[narrator] clear"); }
}
