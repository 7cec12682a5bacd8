// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: algo de la interfaz que puede tener el foco.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    void setFocused(boolean focused);
    boolean isFocused();
}
