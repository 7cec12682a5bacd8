/*
 * Connects a FloatNoteClient to client rendering: during world rendering, each submit-collection
 * pass hands its pose stack, main camera and submit collector to owner.render, and a HUD layer
 * draws HudOverlay for the same owner.
 */
package dev.galrator.floatnote;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class RenderCompat {
    static void register(FloatNoteClient owner) {
        LevelRenderEvents.COLLECT_SUBMITS.register((LevelRenderEvents.CollectSubmits) context -> owner.render(
                context.poseStack(),
                context.gameRenderer().mainCamera(),
                context.submitNodeCollector()
        ));

        // Adding last puts this layer after the HUD elements already registered.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("floatnote", "hud"),
                (GuiGraphicsExtractor drawContext, DeltaTracker deltaTracker) -> HudOverlay.render(drawContext, owner)
        );
    }
}
