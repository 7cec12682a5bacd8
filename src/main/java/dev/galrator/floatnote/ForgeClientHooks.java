/*
 * Wires one FloatNoteClient into Forge. The client is initialized first; listeners then route key
 * registration, client ticks, rendering, HUD, mouse input, outgoing chat and client commands to
 * it. A shutdown hook closes it when the JVM exits.
 */
package dev.galrator.floatnote;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

final class ForgeClientHooks {
    private ForgeClientHooks() {}

    static void initialize(BusGroup modBus) {
        FloatNoteClient owner = new FloatNoteClient();
        // Runs before any listener is added, so no event reaches an uninitialized client.
        owner.onInitializeClient();
        RegisterKeyMappingsEvent.BUS.addListener(owner::registerKeys);
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> owner.tick(Minecraft.getInstance()));
        ForgeRenderCompat.register(owner);
        ForgeHudCompat.register(modBus, owner);
        // These mouse handlers are static on FloatNoteClient rather than bound to this instance.
        InputEvent.MouseButton.Pre.BUS.addListener(event -> FloatNoteClient.onMouseButton(event.getInfo().button(), event.getAction()));
        InputEvent.MouseScrollingEvent.BUS.addListener(event -> FloatNoteClient.onMouseScroll(event.getDeltaY()));
        ClientChatEvent.BUS.addListener(event -> owner.sendDirectChat(event.getMessage()));
        RegisterClientCommandsEvent.BUS.addListener(event -> ChatCommands.register(event.getDispatcher(), owner));
        Runtime.getRuntime().addShutdownHook(new Thread(owner::close, "floatnote-forge-shutdown"));
    }
}
