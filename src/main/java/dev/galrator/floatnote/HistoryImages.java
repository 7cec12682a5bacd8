package dev.galrator.floatnote;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Dibuja texturas completas en la interfaz. */
final class HistoryImages {
    private HistoryImages() {
    }

    static void draw(GuiGraphicsExtractor g, Identifier texture, int x, int y, int size) {
        drawRect(g, texture, x, y, size, size);
    }

    /** Toda la textura (UV 0..1) estirada al rectángulo. */
    static void drawRect(GuiGraphicsExtractor g, Identifier texture, int x, int y, int width, int height) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0F, 0F, width, height, width, height);
    }
}
