// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: registro de valores por identificador.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> entries;

    // Constructor del sustituto
    public Registry(Map<Identifier, T> entries) { this.entries = Map.copyOf(entries); }

    public boolean containsKey(Identifier id) { return entries.containsKey(id); }
    public T getValue(Identifier id) { return entries.get(id); }
}
