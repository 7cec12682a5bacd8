/*
 * Static register hook that accepts the client owner and performs no work.
 */
package dev.galrator.floatnote;

final class ForgeRenderCompat {
	static void register(final FloatNoteClient owner) {
	}
}
