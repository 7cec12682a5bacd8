// Sustituto de Minecraft (anfitrión) para ejecutar el mod fuera del juego: la cuenta del jugador.
package net.minecraft.client;

public class User {
    private final String name;

    public User(String name) { this.name = name; }

    public String getName() { return name; }
}
