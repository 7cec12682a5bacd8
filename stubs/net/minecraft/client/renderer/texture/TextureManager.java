// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: guarda las texturas registradas.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
    public void release(Identifier id) { textures.remove(id); }
    // Miembro del sustituto: las texturas registradas
    public Map<Identifier, AbstractTexture> textures() { return textures; }
}
