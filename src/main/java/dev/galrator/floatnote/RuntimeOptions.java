/*
 * Holds the audio mixer volumes, the attention hold time and the automatic-performance settings as
 * plain fields. clamp brings each field into its allowed range, passing the field's default as the
 * last argument of AdvancedOptions.range. copy returns an independent instance through a Gson
 * round trip.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

/** Mezclador de audio, director de atención y rendimiento automático. */
final class RuntimeOptions {
    double mediaVolume = 1;
    double alertVolume = 1;
    double donationVolume = 1;
    double narrationVolume = 1;
    double duckVolume = .35;
    int maxAudio = 4;
    boolean attention;
    double priorityHoldSeconds = 4;
    boolean autoPerformance = true;
    int targetFps = 60;

    void clamp() {
        mediaVolume = AdvancedOptions.range(mediaVolume, 0, 1, 1);
        alertVolume = AdvancedOptions.range(alertVolume, 0, 1, 1);
        donationVolume = AdvancedOptions.range(donationVolume, 0, 1, 1);
        narrationVolume = AdvancedOptions.range(narrationVolume, 0, 1, 1);
        duckVolume = AdvancedOptions.range(duckVolume, 0, 1, .35);
        // Integers are clamped to their bounds. For example, maxAudio 0 becomes 1 and 20 becomes
        // 16, and targetFps 10 becomes 20.
        maxAudio = Math.max(1, Math.min(16, maxAudio));
        priorityHoldSeconds = AdvancedOptions.range(priorityHoldSeconds, 0, 15, 4);
        targetFps = Math.max(20, Math.min(144, targetFps));
    }

    RuntimeOptions copy() {
        // Serializes this object to JSON and reads it back, so the copy shares no state with the
        // original.
        return new Gson().fromJson(new Gson().toJson(this), RuntimeOptions.class);
    }
}
