// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: tic del cliente.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
