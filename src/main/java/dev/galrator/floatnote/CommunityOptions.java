/*
 * Holds the community feature settings as plain mutable fields with defaults, and gives each of
 * five panels its own Placement, which positions it either on the HUD in screen fractions or in
 * the world in blocks. clamp brings a loaded instance back into bounds. It builds a fresh default
 * instance to supply fallbacks for a null symbol list and for null placements, bounds the integer
 * counters with Math.min and Math.max, passes doubles through ExpansionOptions.range, and finally
 * clamps each placement. copy makes an independent instance by round-tripping through Gson JSON,
 * so its Placement objects are new as well.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

import java.util.List;

/** Opciones de comunidad: votaciones, reacciones, mascota, muro de recuerdos y colaboraciones. */
final class CommunityOptions {
    boolean reactionsEnabled = true;
    String reactionSymbols = "❤,🔥,😂,👏";
    int reactionWindowSeconds = 10;
    double reactionUserCooldown = 2;
    int reactionMaxPerSecond = 20;
    int reactionMaxSymbols = 4;
    boolean mascotEnabled;
    String mascotSource = "";
    String mascotHappySource = "";
    String mascotDonationSource = "";
    boolean memoriesVisible = true;
    int memoryRows = 5;
    boolean collaborationEnabled;
    boolean collaborationCombined;
    int channelRows = 6;
    int channelPanels = 2;
    // Posiciones iniciales separadas: arriba a los lados, abajo a los lados y colaboraciones en el centro
    Placement poll = new Placement(.02, .04, 160, -2.2, .6);
    Placement reaction = new Placement(.02, .55, 120, -2.2, -.8);
    Placement mascot = new Placement(.86, .62, 64, 2.2, -.8);
    Placement memory = new Placement(.66, .04, 160, 2.2, .6);
    Placement collaboration = new Placement(.36, .04, 140, 0, 1.5);

    /** Dónde se dibuja un panel: en el HUD (fracciones de pantalla) o en el mundo (bloques). */
    static final class Placement {
        /**
         * Accepted values are WORLD, HUD, BOTH and OFF; clamp resets anything else, including
         * null, to WORLD.
         */
        String mode = "WORLD";
        double x = .04, y = .12;
        double side, up = .4, distance = 3;
        int width = 160;
        double scale = 1;

        /**
         * Gson can use this no-arg constructor when it reads JSON, so fields missing from the JSON
         * keep their initializer values.
         */
        Placement() {
        }

        Placement(double x, double y, int width, double side, double up) {
            this.x = x; this.y = y; this.width = width; this.side = side; this.up = up;
        }

        /**
         * Normalizes this placement in place. Width is clamped directly, so 30 becomes 40 and 600
         * becomes 480. The double fields go through ExpansionOptions.range with a bound pair and a
         * fallback that matches the field's own default.
         */
        void clamp() {
            mode = mode != null && List.of("WORLD", "HUD", "BOTH", "OFF").contains(mode) ? mode : "WORLD";
            x = ExpansionOptions.range(x, 0, .95, .04);
            y = ExpansionOptions.range(y, 0, .95, .12);
            side = ExpansionOptions.range(side, -10, 10, 0);
            up = ExpansionOptions.range(up, -5, 8, .4);
            distance = ExpansionOptions.range(distance, .5, 20, 3);
            width = Math.max(40, Math.min(480, width));
            scale = ExpansionOptions.range(scale, .2, 4, 1);
        }
    }

    void clamp() {
        // A fresh instance supplies the defaults, and its placements are new objects, so assigning
        // them below shares nothing with any other instance.
        CommunityOptions defaults = new CommunityOptions();
        // A null list falls back to the default symbols; any other text goes through
        // ChatMessage.clean with a limit of 300.
        reactionSymbols = reactionSymbols == null ? defaults.reactionSymbols : ChatMessage.clean(reactionSymbols, 300);
        // For example, a window of 0 becomes 1 and a window of 500 becomes 120.
        reactionWindowSeconds = Math.max(1, Math.min(120, reactionWindowSeconds));
        reactionUserCooldown = ExpansionOptions.range(reactionUserCooldown, 0, 60, 2);
        reactionMaxPerSecond = Math.max(1, Math.min(100, reactionMaxPerSecond));
        reactionMaxSymbols = Math.max(1, Math.min(12, reactionMaxSymbols));
        mascotSource = source(mascotSource);
        mascotHappySource = source(mascotHappySource);
        mascotDonationSource = source(mascotDonationSource);
        memoryRows = Math.max(1, Math.min(20, memoryRows));
        channelRows = Math.max(1, Math.min(20, channelRows));
        channelPanels = Math.max(1, Math.min(8, channelPanels));
        // Every placement must be non-null before the loop below, because List.of rejects null
        // elements.
        if (poll == null) poll = defaults.poll;
        if (reaction == null) reaction = defaults.reaction;
        if (mascot == null) mascot = defaults.mascot;
        if (memory == null) memory = defaults.memory;
        if (collaboration == null) collaboration = defaults.collaboration;
        for (Placement p : List.of(poll, reaction, mascot, memory, collaboration)) p.clamp();
    }

    /** Un archivo de la galería escrito por su nombre completo se guarda como origen local. */
    private static String source(String value) {
        String clean = ChatMessage.clean(value, 2048);
        return MediaSource.localFile(clean) ? "local:" + clean : clean;
    }

    /**
     * Serializing to JSON and back with Gson gives the copy its own Placement objects, so editing
     * the copy leaves this instance unchanged.
     */
    CommunityOptions copy() {
        return new Gson().fromJson(new Gson().toJson(this), CommunityOptions.class);
    }
}
