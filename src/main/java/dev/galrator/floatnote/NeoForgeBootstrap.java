/*
 * Hooks a client-only mod into NeoForge by sending mod-bus and game-bus events to one
 * FloatNoteClient that is created on demand. The client is first built by whichever of key
 * registration, command registration or the config screen calls client() first. Until then, the
 * tick, render, HUD, input and chat handlers do nothing. Input and chat events are cancelled when
 * the client reports it handled them, and a shutdown hook closes the client if it exists.
 */
package dev.galrator.floatnote;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "floatnote", dist = Dist.CLIENT)
public final class NeoForgeBootstrap {
    /**
     * Set only by client() and null until then, so every reader must check for null.
     */
    private FloatNoteClient owner;

    public NeoForgeBootstrap(IEventBus modBus, ModContainer container) {
        modBus.addListener(this::registerKeys);
        modBus.addListener(this::registerHud);
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::render);
        NeoForge.EVENT_BUS.addListener(this::mouseButton);
        NeoForge.EVENT_BUS.addListener(this::mouseScroll);
        NeoForge.EVENT_BUS.addListener(this::chat);
        NeoForge.EVENT_BUS.addListener(this::commands);

        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> new ConfigScreen(client()));
        // Runs on its own thread when the JVM exits, and closes the client only if one was
        // created.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (owner != null) {
                owner.close();
            }
        }, "floatnote-neoforge-shutdown"));
    }

    // Creates and initializes the client on first use.
    private FloatNoteClient client() {
        // Construction and onInitializeClient run together once, and later calls return that same
        // instance.
        if (owner == null) {
            owner = new FloatNoteClient();
            owner.onInitializeClient();
        }
        return owner;
    }

    private void registerKeys(RegisterKeyMappingsEvent event) {
        client().registerKeys(event);
    }

    private void registerHud(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("floatnote", "hud"),
                (graphics, delta) -> {
                    // The layer is registered before the client may exist, so it draws nothing
                    // while owner is null.
                    if (owner != null) {
                        HudOverlay.render(graphics, owner);
                    }
                });
    }

    private void tick(ClientTickEvent.Post event) {
        if (owner != null) {
            owner.tick(Minecraft.getInstance());
        }
    }

    private void render(SubmitCustomGeometryEvent event) {
        if (owner == null) {
            return;
        }
        // A new PoseStack is made each call, so no transforms carry over between frames.
        owner.render(new PoseStack(), Minecraft.getInstance().gameRenderer.mainCamera(), event.getSubmitNodeCollector());
    }

    private void mouseButton(InputEvent.MouseButton.Pre event) {
        // onMouseButton is static, and the null check only keeps it from running before the client
        // is built; cancelling keeps the game from acting on the click.
        if (owner != null && FloatNoteClient.onMouseButton(
                event.getButton(),
                event.getAction())) {
            event.setCanceled(true);
        }
    }

    private void mouseScroll(InputEvent.MouseScrollingEvent event) {
        if (owner != null && FloatNoteClient.onMouseScroll(event.getScrollDeltaY())) {
            event.setCanceled(true);
        }
    }

    private void chat(ClientChatEvent event) {
        // When sendDirectChat returns true the message counts as handled, and cancelling keeps it
        // from also going out as normal chat.
        if (owner != null && owner.sendDirectChat(event.getMessage())) {
            event.setCanceled(true);
        }
    }

    private void commands(RegisterClientCommandsEvent event) {
        // Command registration calls client(), so it can also create the client.
        ChatCommands.register(event.getDispatcher(), client());
    }
}
