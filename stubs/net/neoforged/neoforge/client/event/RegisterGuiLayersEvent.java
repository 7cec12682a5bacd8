// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: registro de capas del HUD (bus del mod).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        layers.put(id, layer);
    }

    // Lo registrado, en orden de dibujo, para el lanzador.
    public Map<Identifier, GuiLayer> layers() { return layers; }
}
