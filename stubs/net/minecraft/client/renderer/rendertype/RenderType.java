// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: tipo de dibujo con su textura.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderType {
    private final String name;
    private final Identifier texture;

    // Constructor del sustituto
    public RenderType(String name, Identifier texture) { this.name = name; this.texture = texture; }

    @Override public String toString() { return name + "(" + texture + ")"; }
}
