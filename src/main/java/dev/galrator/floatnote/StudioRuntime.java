/*
 * Measures the frame rate over windows of at least five seconds and keeps a reduction level from 0
 * to 2 that callers use to shrink their effect budgets. frame() counts each rendered frame, and
 * tick() closes a window and adjusts the level. A separate hold timer lets messages with a
 * priority other than normal delay the normal ones.
 */
package dev.galrator.floatnote;

import java.util.Locale;

final class StudioRuntime {
    private int frameCount;
    private long sampleAt;
    private double fps;
    private int level;
    private int healthySamples;
    private long holdUntil;
    void frame(long now) {
        if (sampleAt == 0) sampleAt = now;
        frameCount++;
    }
    void tick(long now, RuntimeOptions options) {
        if (!options.autoPerformance) { level = 0; healthySamples = 0; }
        if (sampleAt == 0 || now - sampleAt < 5_000) return;
        fps = frameCount * 1_000d / (now - sampleAt);
        frameCount = 0; sampleAt = now;
        if (!options.autoPerformance) return;
        // With targetFps at 60, one window under 48 fps raises the level at once. Lowering it
        // needs three windows in a row above 57 fps, and any window in between resets that streak.
        if (fps < options.targetFps * .80) {
            level = Math.min(2, level + 1); healthySamples = 0;
        } else if (fps > options.targetFps * .95) {
            if (++healthySamples >= 3) { level = Math.max(0, level - 1); healthySamples = 0; }
        } else healthySamples = 0;
    }
    int level() { return level; }
    int simultaneous(int requested) { return Math.max(1, requested - level); }
    int particles(int requested) {
        if (requested <= 0) return 0;
        return level == 0 ? requested : Math.max(1, requested / (level + 1));
    }
    int pixels(int requested) {
        if (level == 0) return requested;
        return Math.min(requested, level == 1 ? 256 : 128);
    }
    /**
     * Never returns less than 40, even when requested is smaller.
     */
    int frames(int requested) { return Math.max(40, requested / (level + 1)); }
    boolean animate() { return level < 2; }
    void important(ChatMessage message, long now, RuntimeOptions options) {
        if (options.attention && message.priority() != MessagePriority.NORMAL)
            holdUntil = Math.max(holdUntil, now + (long)(options.priorityHoldSeconds * 1_000d));
    }
    boolean holdNormal(long now, RuntimeOptions options) {
        return options.attention && now < holdUntil;
    }
    String status() {
        return String.format(Locale.ROOT, "FPS %.0f · %s %d",
                fps, UiText.tr("Reducción automática"), level);
    }
}
