// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: el HUD; el mensaje sobre la barra se imprime.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    public void setOverlayMessage(Component message, boolean animate) {
        System.out.println("[overlay] " + message.getString());
    }
    public boolean isHidden() { return false; }
}
