/*
 * Tracks the sounds currently playing and the narration, and sets the volume for each category.
 * local and play start a sound only while fewer than maxAudio tracked sounds are unfinished, then
 * record its stop action and finished check; finished entries are pruned when the list is next
 * read. gain multiplies a category's volume by duckVolume while narration runs. narrate tries
 * FreeVoiceNarrator first and otherwise calls the game's text-to-speech narrator reflectively,
 * estimating from the text length how long to duck.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

final class StudioAudio {
    private record ActiveSound(Runnable stop, BooleanSupplier done) { }

    /**
     * Only touched inside synchronized methods, which hold the class lock.
     */
    private static final List<ActiveSound> activeSounds = new ArrayList<>();
    private static volatile RuntimeOptions options = new RuntimeOptions();
    /**
     * Epoch milliseconds until which the fallback narrator counts as speaking; zero means it
     * causes no ducking.
     */
    private static volatile long duckUntil;
    /**
     * Obtained from getNarrator on first fallback use and reused afterwards.
     */
    private static Object narrator;
    private static volatile FreeVoiceOptions voiceOptions = new FreeVoiceOptions();

    static void configureVoice(FreeVoiceOptions voice) {
        voiceOptions = voice.copy();
    }

    static synchronized void configure(RuntimeOptions value) {
        options = value;
        prune();
    }

    static double gain(String category) {
        RuntimeOptions o = options;
        // Any category other than MEDIA, DONATION or NARRATION uses alertVolume.
        double value = switch (category) {
            case "MEDIA" -> o.mediaVolume;
            case "DONATION" -> o.donationVolume;
            case "NARRATION" -> o.narrationVolume;
            default -> o.alertVolume;
        };
        // Other categories are ducked while narration is playing
        double ducking = System.currentTimeMillis() >= duckUntil && !FreeVoiceNarrator.isSpeaking()
                || category.equals("NARRATION") ? 1 : o.duckVolume;
        // Example: alertVolume 0.8 with duckVolume 0.3 during speech gives 0.24, while NARRATION
        // itself is never ducked.
        return value * ducking;
    }

    static synchronized boolean room() {
        prune();
        return activeSounds.size() < options.maxAudio;
    }

    static synchronized void track(Runnable stop, BooleanSupplier done) {
        activeSounds.add(new ActiveSound(stop, done));
    }

    private static void prune() {
        activeSounds.removeIf(v -> v.done.getAsBoolean());
    }

    static synchronized void stop() {
        for (ActiveSound v : activeSounds) v.stop.run();
        activeSounds.clear();
        duckUntil = 0;
        clearNarration();
    }

    static synchronized int active() {
        prune();
        return activeSounds.size();
    }

    static LocalAudio.Playback local(String file, double volume, String category) {
        // Returns null without starting anything when there is no room, volume is zero or below,
        // or the category's gain is zero.
        if (!room() || volume <= 0 || gain(category) <= 0) return null;
        // gain is handed over as a supplier of the current value, not the number computed above.
        LocalAudio.Playback p = LocalAudio.start(file, volume, () -> gain(category));
        // Tracked only when start succeeded, and it counts as done once finished or cancelled.
        if (p != null) track(p::stop, () -> p.finished || p.cancelled);
        return p;
    }

    static boolean play(String file, double volume, String category) {
        // A sound skipped for lack of room or zero volume still returns true; false means only
        // that LocalAudio.start returned null.
        if (!room() || volume <= 0 || gain(category) <= 0) return true;
        return local(file, volume, category) != null;
    }

    static synchronized void narrate(String text) {
        // Cleaned and cut to maxCharacters before the blank check.
        text = ChatMessage.clean(text, voiceOptions.maxCharacters);
        if (options.narrationVolume <= 0 || voiceOptions.volume <= 0 || text.isBlank()) return;
        if (FreeVoiceNarrator.speak(text, voiceOptions, options.narrationVolume)) {
            // Ducking for FreeVoiceNarrator comes from isSpeaking in gain, so the timed ducking is
            // cleared.
            duckUntil = 0;
            return;
        }
        // Fall back to the game's built-in narrator, looked up reflectively
        try {
            Class<?> api = Class.forName("com.mojang.text2speech.Narrator");
            if (narrator == null) narrator = api.getMethod("getNarrator").invoke(null);
            try {
                api.getMethod("say", String.class, boolean.class, float.class)
                        .invoke(narrator, text, true, (float) (options.narrationVolume * voiceOptions.volume));
            } catch (NoSuchMethodException oldVersion) {
                api.getMethod("say", String.class, boolean.class).invoke(narrator, text, true);
            }
            // Example: 40 code points × 65 ms gives 2600 ms of ducking, always clamped to between
            // 1 and 30 seconds.
            duckUntil = System.currentTimeMillis()
                    + Math.min(30_000L, Math.max(1_000L, text.codePointCount(0, text.length()) * 65L));
        } catch (ReflectiveOperationException | LinkageError ex) {
            FloatNoteClient.LOGGER.warn("Narrador del estudio no disponible", ex);
        }
    }

    static void clearNarration() {
        FreeVoiceNarrator.stop();
        // The game narrator is cleared only if it was obtained earlier, and reflection failures
        // are ignored.
        if (narrator != null) try {
            Class.forName("com.mojang.text2speech.Narrator").getMethod("clear").invoke(narrator);
        } catch (ReflectiveOperationException ignored) { }
    }
}
