/*
 * Lists the outgoing chat targets, each with a lowercase api name used in commands and config and
 * a display label. parse turns user text into a constant, or null when nothing matches.
 */
package dev.galrator.floatnote;

import java.util.Locale;

enum ChatDestination {
    ALL("all", "Todas"),
    KICK("kick", "Kick"),
    YOUTUBE("youtube", "YouTube"),
    TIKTOK("tiktok", "TikTok"),
    FACEBOOK("facebook", "Facebook"),
    TWITCH("twitch", "Twitch");

    final String apiName;
    final String label;

    ChatDestination(String apiName, String label) {
        this.apiName = apiName;
        this.label = label;
    }

    static ChatDestination parse(String input) {
        if (input == null) return null;
        // Input is trimmed and lowercased with the root locale, so " YT " resolves through the
        // alias "yt". Aliases are checked before the api-name loop.
        String normalized = input.trim().toLowerCase(Locale.ROOT);
        // Accepted aliases, including a common misspelling of Facebook
        if (normalized.equals("faceboock") || normalized.equals("fb")) return FACEBOOK;
        if (normalized.equals("yt")) return YOUTUBE;
        if (normalized.equals("todos")) return ALL;
        for (ChatDestination destination : values()) {
            if (destination.apiName.equals(normalized)) return destination;
        }
        // Unknown input gives null, and callers treat that as usage help or as plain Minecraft
        // chat.
        return null;
    }
}
