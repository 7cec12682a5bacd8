// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: la biblioteca de voz del juego; imprime lo que se le pide.
package com.mojang.text2speech;

import java.util.Locale;

public class Narrator {
    private static final Narrator NARRATOR = new Narrator();

    public static Narrator getNarrator() { return NARRATOR; }

    public void say(String text, boolean interrupt, float volume) {
        System.out.println("[narrator] " + text + String.format(Locale.ROOT, " volumen=%.2f", volume));
    }

    public void clear() { System.out.println("[narrator] clear"); }
}
