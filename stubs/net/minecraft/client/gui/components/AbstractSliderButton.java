// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: deslizador con valor entre 0 y 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    // Miembro del sustituto: mueve el deslizador
    public void slide(double value) {
        this.value = Math.max(0, Math.min(1, value));
        applyValue();
        updateMessage();
    }
}
