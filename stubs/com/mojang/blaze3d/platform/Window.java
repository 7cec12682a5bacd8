// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: ventana de 1280x720 píxeles con la interfaz a escala 2 (640x360).
package com.mojang.blaze3d.platform;

public class Window {
    public long handle() { return 1L; }
    /**
     * Fixed sizes here, unlike the real window, which reports its actual size.
     */
    public int getWidth() { return 1280; }
    public int getHeight() { return 720; }
    public int getGuiScaledWidth() { return 640; }
    public int getGuiScaledHeight() { return 360; }
}
