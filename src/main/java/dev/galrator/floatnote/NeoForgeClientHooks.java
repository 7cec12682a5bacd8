/*
 * Connects one FloatNoteClient to NeoForge. Key registration goes on the mod bus, and ticks, world
 * and HUD rendering, mouse input, chat and client commands go on the game event bus. Handlers that
 * return true consume the input, and the event is then cancelled so the game ignores it.
 */
package dev.galrator.floatnote;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NeoForgeClientHooks {
    static void initialize(IEventBus modBus) {
        FloatNoteClient owner = new FloatNoteClient();
        // Initialization runs before any listener is attached, so no event reaches the client
        // earlier.
        owner.onInitializeClient();
        modBus.addListener(owner::registerKeys);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> owner.tick(Minecraft.getInstance()));
        NeoForgeRenderCompat.register(owner);
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event)
                -> HudOverlay.render(event.getGuiGraphics(), owner));
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseButton.Pre event) -> {
            // The mouse handlers are static, so they act without this owner instance.
            if (FloatNoteClient.onMouseButton(event.getButton(), event.getAction())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            if (FloatNoteClient.onMouseScroll(event.getScrollDeltaY())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientChatEvent event) -> {
            if (owner.sendDirectChat(event.getMessage())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event)
                -> ChatCommands.register(event.getDispatcher(), owner));
        // Closing runs on a separate thread when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(owner::close, "floatnote-neoforge-shutdown"));
    }
}
