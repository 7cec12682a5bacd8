// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: anota en orden los textos e imágenes dibujados.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final int guiWidth, guiHeight;
    private final List<String> drawn = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) { this.guiWidth = guiWidth; this.guiHeight = guiHeight; }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }
    // Miembro del sustituto: lo dibujado, en orden
    public List<String> drawn() { return drawn; }

    /**
     * These are empty here, so rectangles and scissor clipping draw nothing and leave no entry in
     * drawn. The game's class fills and clips.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {}
    public void enableScissor(int x0, int y0, int x1, int y1) {}
    public void disableScissor() {}

    public void text(Font font, String text, int x, int y, int color) { drawn.add(text); }
    public void text(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { drawn.add(text.text()); }
    public void centeredText(Font font, String text, int x, int y, int color) { drawn.add(text); }
    public void centeredText(Font font, Component text, int x, int y, int color) { drawn.add(text.getString()); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { drawn.add(text.text()); }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        drawn.add("imagen " + texture + " " + x + "," + y + " " + width + "x" + height);
    }
}
