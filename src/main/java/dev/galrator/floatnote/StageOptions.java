/*
 * Holds stage settings and the context rules that pair a game event with a scene name. clamp on
 * the options and on each rule coerces values into range instead of rejecting them, and copy makes
 * a separate instance through a JSON round trip.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class StageOptions {
    static final class ContextRule {
        String id = "";
        String event = "LOW_HEALTH";
        String scene = "";
        String match = "";
        boolean enabled;
        double cooldownSeconds = 20.0;

        ContextRule() {}

        ContextRule(String id, String event, String scene) {
            this.id = id; this.event = event; this.scene = scene;
        }

        void clamp() {
            id = StageTimeline.identifier(id);
            scene = StageTimeline.clean(scene, 64);
            match = StageTimeline.clean(match, 128);
            // A null or unknown event falls back to LOW_HEALTH rather than failing.
            if (event == null || !List.of("LOW_HEALTH", "UNDERGROUND", "INVENTORY",
                         "DIMENSION", "ADVANCEMENT").contains(event))
                event = "LOW_HEALTH";
            cooldownSeconds = StageTimeline.range(
                cooldownSeconds, 1.0, 3_600.0, 20.0);
        }
    }

    boolean enabled = true;
    boolean contextEnabled;
    boolean timelinesEnabled = true;
    boolean componentsEnabled = true;
    boolean acceptSimulated;
    int maxConcurrentTimelines = 4;
    double lowHealthFraction = 0.25;
    List<ContextRule> contextRules = defaults();

    /**
     * Built fresh on each call as a mutable list; none of these rules set enabled, so all start
     * disabled.
     */
    static List<ContextRule> defaults() {
        return new ArrayList<>(List.of(
            new ContextRule("low-health", "LOW_HEALTH", "Exploration"),
            new ContextRule("underground", "UNDERGROUND", "Mining"),
            new ContextRule("inventory", "INVENTORY", "Exploration"),
            new ContextRule("dimension", "DIMENSION", "Exploration"),
            new ContextRule("advancement", "ADVANCEMENT", "Talking")));
    }

    void clamp() {
        // Kept within 1 to 8, so 0 becomes 1 and 12 becomes 8.
        maxConcurrentTimelines = Math.max(1, Math.min(8, maxConcurrentTimelines));
        lowHealthFraction =
            StageTimeline.range(lowHealthFraction, 0.05, 0.9, 0.25);
        if (contextRules == null) contextRules = defaults();
        // Nulls are dropped and the list capped at 32 before each rule is clamped; wrapping in
        // ArrayList keeps it editable, since toList returns an unmodifiable list.
        contextRules = new ArrayList<>(contextRules.stream()
            .filter(Objects::nonNull).limit(32).toList());
        for (ContextRule rule : contextRules) rule.clamp();
    }

    StageOptions copy() {
        return StageTimeline.JSON.fromJson(
            StageTimeline.JSON.toJson(this), StageOptions.class);
    }
}
