// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: texto ya preparado para dibujar.
package net.minecraft.util;

public interface FormattedCharSequence {
    // Miembro del sustituto: el texto plano que se dibuja
    String text();
}
