// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un clic en coordenadas de la interfaz.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
