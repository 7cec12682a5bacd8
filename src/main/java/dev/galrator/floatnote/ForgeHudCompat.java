/*
 * Adds a layer named floatnote:hud when the overlay-layers event fires, and that layer draws by
 * calling HudOverlay.render with the given client owner.
 */
package dev.galrator.floatnote;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

final class ForgeHudCompat {
	private ForgeHudCompat() {
	}

	static void register(final BusGroup modBus, final FloatNoteClient owner) {
		AddGuiOverlayLayersEvent.BUS.addListener(event -> event.getLayeredDraw().add(
				Identifier.fromNamespaceAndPath("floatnote", "hud"),
				(context, tickDelta) -> HudOverlay.render(context, owner)));
	}
}
