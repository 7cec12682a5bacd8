// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: momento de enviar geometría propia al mundo.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.neoforged.bus.api.Event;

public class SubmitCustomGeometryEvent extends Event {
    private final SubmitNodeCollector collector;

    public SubmitCustomGeometryEvent(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
}
