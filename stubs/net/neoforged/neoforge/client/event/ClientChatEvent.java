// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: mensaje escrito en el chat antes de enviarlo.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatEvent extends Event implements ICancellableEvent {
    private final String message;

    public ClientChatEvent(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
