// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: imagen ARGB en memoria.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    /**
     * zero is ignored; pixels always start as 0.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) { pixels[y * width + x] = argb; }
    public int width() { return width; }
    public int height() { return height; }
}
