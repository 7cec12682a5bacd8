// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: registro de teclas (bus del mod).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    // Lo registrado, para el lanzador.
    public List<KeyMapping> mappings() { return mappings; }
}
