// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: textura creada desde una imagen en memoria.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;
import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }
}
