/*
 * Unpacks each key and mouse event object into plain values (key, scancode and modifiers; x, y,
 * button and drag deltas) and passes them to the matching ConfigScreen handler. Screen's own
 * handling runs only when that handler returns false. Closing always ends in close(), so an
 * override of close() must call super.close() for the screen to actually close.
 */
package dev.galrator.floatnote;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Base de ConfigScreen: adapta los eventos de entrada de esta versión a sus manejadores. */
abstract class VersionScreenCompat extends Screen {
    VersionScreenCompat(Component title) {
        super(title);
    }

    /** ConfigScreen lo sobrescribe para guardar antes de cerrar. */
    public void close() {
        // This calls Screen's onClose directly, because calling onClose() here would lead back
        // into close() and recurse without end.
        super.onClose();
    }

    // Esc también pasa por close() para guardar
    @Override
    public void onClose() {
        close();
    }

    void renderConfigBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractBackground(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Every override casts this to ConfigScreen, so any other subclass would throw a
        // ClassCastException on its first input event.
        return ((ConfigScreen) this).handleKeyPressed(input.key(), input.scancode(), input.modifiers())
                || super.keyPressed(input);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return ((ConfigScreen) this).handleMouseClicked(click.x(), click.y(), click.button())
                || super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        return ((ConfigScreen) this).handleMouseDragged(click.x(), click.y(), click.button(), dx, dy)
                || super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        return ((ConfigScreen) this).handleMouseReleased(click.x(), click.y(), click.button())
                || super.mouseReleased(click);
    }
}
