/*
 * Routes Screen key and mouse events to HistoryScreen's handlers and falls back to the default
 * Screen handling when they return false; close maps to onClose. The casts require every subclass
 * to be a HistoryScreen.
 */
package dev.galrator.floatnote;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

abstract class HistoryScreenCompat extends Screen {
    HistoryScreenCompat(Component title) {
        super(title);
    }

    public void close() {
        onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return ((HistoryScreen) this).handleKeyPressed(input.key()) || super.keyPressed(input);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        return ((HistoryScreen) this).handleMouseClicked(click.x(), click.y(), click.button())
                || super.mouseClicked(click, doubled);
    }
}
