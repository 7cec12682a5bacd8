// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: superposición de daño.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
