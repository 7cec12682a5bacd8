// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: texto de la interfaz.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    static Component literal(String text) { return () -> text; }
    static Component empty() { return literal(""); }

    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return () -> text;
    }
}
