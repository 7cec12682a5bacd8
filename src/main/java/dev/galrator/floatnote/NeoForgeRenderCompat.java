/*
 * Routes NeoForge world-render events to the client's render call, with the event's pose stack.
 */
package dev.galrator.floatnote;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

final class NeoForgeRenderCompat {
    static void register(FloatNoteClient owner) {
        // The camera comes from the game instance, not from the event.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> owner.render(event.getPoseStack(),
                Minecraft.getInstance().gameRenderer.getMainCamera()));
    }
}
