/*
 * Holds the avatar, game, canvas and mission settings as Gson-serializable fields, starting with
 * three default missions. clamp() normalizes the fields in place and runs Mission.clamp() on each
 * mission before deduplicating them. copy() returns an independent instance through a JSON round
 * trip.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Opciones persistidas de avatares, juegos, lienzo y misiones. */
final class AdventureOptions {
    boolean avatarsEnabled;
    boolean gamesEnabled;
    boolean canvasEnabled;
    boolean missionsEnabled;
    int maxAvatars = 8;
    int maxPlayers = 32;
    int avatarSeconds = 25;
    int avatarQueue = 64;
    String avatarStyle = "MIXED";
    String avatarMotion = "BOB";
    int userCooldownMillis = 800;
    int canvasCooldownMillis = 1500;
    int commandsPerSecond = 40;
    int canvasSize = 16;
    /**
     * Built as a mutable ArrayList so clamp() can rebuild it and editors can extend it. When saved
     * data holds a missions list, Gson replaces this default with it.
     */
    List<Mission> missions = new ArrayList<>(List.of(
            new Mission("welcome", "Primeros encuentros", "messages", 50, "AVATAR_CROWN"),
            new Mission("artists", "Artistas del directo", "pixels", 100, "CELEBRATION"),
            new Mission("champions", "Equipo campeón", "victories", 5, "GOLD_THEME")));

    static final class Mission {
        String id;
        String title;
        String event;
        String reward;
        int target;
        Mission(String id, String title, String event, int target, String reward) {
            this.id = id; this.title = title; this.event = event; this.target = target; this.reward = reward;
        }
        void clamp() {
            // The id is cut to 40 characters, stripped of everything except ASCII letters, digits,
            // underscore and hyphen, then lowercased. It can end up blank, and the outer clamp()
            // drops such missions.
            id = clean(id, 40).replaceAll("[^A-Za-z0-9_-]", "").toLowerCase(Locale.ROOT);
            title = clean(title, 60);
            // A blank title falls back to the already normalized id.
            if (title.isBlank()) title = id;
            event = clean(event, 30).toLowerCase(Locale.ROOT);
            if (!List.of("messages", "pixels", "victories", "participation", "donations").contains(event)) {
                event = "participation";
            }
            reward = clean(reward, 32).toUpperCase(Locale.ROOT);
            if (!List.of("AVATAR_CROWN", "CELEBRATION", "GOLD_THEME").contains(reward)) {
                reward = "AVATAR_CROWN";
            }
            target = Math.max(1, Math.min(1_000_000, target));
        }
    }

    void clamp() {
        maxAvatars = Math.max(1, Math.min(16, maxAvatars));
        maxPlayers = Math.max(1, Math.min(64, maxPlayers));
        avatarStyle = clean(avatarStyle, 20).toUpperCase(Locale.ROOT);
        if (!List.of("MIXED", "PIXEL", "ROBOT", "CREATURE").contains(avatarStyle)) avatarStyle = "MIXED";
        avatarMotion = clean(avatarMotion, 20).toUpperCase(Locale.ROOT);
        if (!List.of("BOB", "WALK", "STILL").contains(avatarMotion)) avatarMotion = "BOB";
        avatarSeconds = Math.max(5, Math.min(300, avatarSeconds));
        // The lower bound is maxAvatars, which is clamped above (at most 16) so the range stays
        // valid. With maxAvatars 8 and avatarQueue 3, the result is 8.
        avatarQueue = Math.max(maxAvatars, Math.min(128, avatarQueue));
        userCooldownMillis = Math.max(200, Math.min(60_000, userCooldownMillis));
        canvasCooldownMillis = Math.max(200, Math.min(60_000, canvasCooldownMillis));
        commandsPerSecond = Math.max(1, Math.min(100, commandsPerSecond));
        // Snaps to one of three sizes: below 12 gives 8, 12 to 23 gives 16, and 24 or more gives
        // 32. A value of 20 becomes 16.
        canvasSize = canvasSize < 12 ? 8 : canvasSize < 24 ? 16 : 32;
        if (missions == null) missions = new ArrayList<>();
        List<Mission> valid = new ArrayList<>();
        for (Mission m : missions) {
            if (m == null) continue;
            m.clamp();
            // Ids are compared after Mission.clamp(), so two missions that normalize to the same
            // id keep only the first. Collection stops once 20 missions are kept.
            if (!m.id.isBlank() && valid.stream().noneMatch(v -> v.id.equals(m.id))) valid.add(m);
            if (valid.size() == 20) break;
        }
        missions = valid;
    }

    AdventureOptions copy() { return new Gson().fromJson(new Gson().toJson(this), AdventureOptions.class); }

    static String clean(String text, int max) { return ChatMessage.clean(text, max); }
}
