// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: atajos de teclado; el lanzador los pulsa con click.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        ALL.add(this);
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    // Miembros del sustituto: una pulsación para cada atajo con ese código
    public static void click(int key) { for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clicks++; }
    public String getName() { return name; }
    public int key() { return key; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
