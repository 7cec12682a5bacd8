// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: la pantalla abierta y el HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    // null cierra la pantalla y devuelve el ratón al juego
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (next == null) {
            if (old != null) System.out.println("[screen] cerrada");
            minecraft.mouseHandler.grabMouse();
            return;
        }
        minecraft.mouseHandler.releaseMouse();
        System.out.println("[screen] " + next.getTitle().getString());
        next.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }
}
