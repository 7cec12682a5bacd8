// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: un sonido con nombre.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent {
    private final Identifier location;

    // Constructor del sustituto
    public SoundEvent(Identifier location) { this.location = location; }

    public Identifier location() { return location; }
}
