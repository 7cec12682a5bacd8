// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: guarda la cámara.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();

    public Camera mainCamera() { return camera; }
}
