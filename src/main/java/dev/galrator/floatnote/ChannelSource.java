/*
 * Cleans up a channel handle by trimming it and dropping leading at-signs, checks it against a
 * pattern of 1 to 64 safe characters, and builds each platform's live or chat page URI from it.
 * handle() feeds valid(), page() and matches(). matches() compares a configured platform and
 * channel with an incoming message's source name once both are lowercased and stripped of every
 * character that is not a letter or digit.
 */
package dev.galrator.floatnote;

import java.net.URI;
import java.util.Locale;

final class ChannelSource {
    static String handle(String input) {
        if (input == null) return "";
        String value = input.trim();
        while (value.startsWith("@")) value = value.substring(1);
        return value;
    }

    static boolean valid(String input) {
        // Example: " @my.chan " becomes "my.chan" and passes, while null or "@" becomes "" and
        // fails the length of at least one.
        return handle(input).matches("[A-Za-z0-9_.-]{1,64}");
    }

    static boolean matches(Platform platform, String selectedPlatform, String channel, String sourceName) {
        if (!valid(channel) || platform != Platform.parse(selectedPlatform)) return false;
        // A blank source name matches any message once the platform and channel checks pass.
        if (sourceName == null || sourceName.isBlank()) return true;
        String expected = compact(handle(channel));
        String actual = compact(handle(sourceName));
        // "My_Chan" and "mychan" both compact to "mychan" and match, while a name made only of
        // symbols compacts to "" and never matches.
        return !actual.isEmpty() && actual.equals(expected);
    }

    private static String compact(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    static URI page(Platform platform, String channel) {
        if (platform == null || !valid(channel)) throw new IllegalArgumentException("Nombre de canal inválido");
        String handle = handle(channel);
        // The switch has no default, so a Platform constant without a case here would fail to
        // compile.
        return URI.create(switch (platform) {
            case TWITCH -> "https://www.twitch.tv/popout/" + handle + "/chat";
            case YOUTUBE -> "https://www.youtube.com/@" + handle + "/live";
            case KICK -> "https://kick.com/" + handle;
            case TIKTOK -> "https://www.tiktok.com/@" + handle + "/live";
            case FACEBOOK -> "https://www.facebook.com/" + handle + "/live";
        });
    }
}
