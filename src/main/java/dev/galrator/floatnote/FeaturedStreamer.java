/*
 * Keeps a fixed list of featured channels with their platforms and particle ids, plus static
 * checks that decide whether a chat message came from one of them. Each check rejects null and
 * simulated messages, then compares the platform and the channel name.
 */
package dev.galrator.floatnote;

import java.util.List;
import java.util.Locale;

final class FeaturedStreamer {
    static final String WHITE_CROW = "NightOwl42x";
    static final String WHITE_CROW_PARTICLE = "builtin:whitecrow89z";
    static final String CROW_PLUMA_PARTICLE = "builtin:crow_pluma";
    static final String CHIIBRITA = "Lunabelle";
    static final String CHIIBRITA_ALIAS = "Lunabel";
    static final String CHIIBRITA_PARTICLE = "builtin:chiibrita";
    static final String MULTIMEX = "polyvista7";
    static final String MULTIMEX_PARTICLE = "builtin:eclipse_lunar_naraja";
    static final String PANFLINA = "breadmoth";
    static final String PANFLINA_PARTICLE = "builtin:panflina";
    static final String TECNIKERO = "Gizmorra";
    static final String TECNIKERO_PARTICLE = "builtin:tecnikero";

    /**
     * The varargs constructor wraps the platforms with List.of, so the list cannot be modified and
     * rejects null entries.
     */
    record Supporter(String name, List<Platform> platforms) {
        Supporter(String name, Platform... platforms) { this(name, List.of(platforms)); }
    }

    /**
     * The platforms listed here mirror the ones the matchers below accept.
     */
    static final List<Supporter> SUPPORTERS = List.of(
            new Supporter(WHITE_CROW, Platform.TWITCH), new Supporter(TECNIKERO, Platform.KICK),
            new Supporter(CHIIBRITA, Platform.TWITCH), new Supporter(MULTIMEX, Platform.TWITCH, Platform.TIKTOK),
            new Supporter(PANFLINA, Platform.TWITCH));

    private FeaturedStreamer() {}

    /**
     * This is the only check without a platform test, so this channel name matches on any
     * platform.
     */
    static boolean matchesWhiteCrow(ChatMessage message) {
        return message != null && !message.simulated() && matchesChannel(message.channel(), WHITE_CROW);
    }

    /**
     * Either the main name or its alias counts.
     */
    static boolean matchesChiibrita(ChatMessage message) {
        return message != null && !message.simulated() && message.platform() == Platform.TWITCH
                && (matchesChannel(message.channel(), CHIIBRITA) || matchesChannel(message.channel(), CHIIBRITA_ALIAS));
    }

    /**
     * Accepts both listed platforms.
     */
    static boolean matchesMultimex(ChatMessage message) {
        return message != null && !message.simulated()
                && (message.platform() == Platform.TWITCH || message.platform() == Platform.TIKTOK)
                && matchesChannel(message.channel(), MULTIMEX);
    }

    static boolean matchesPanflina(ChatMessage message) {
        return message != null && !message.simulated() && message.platform() == Platform.TWITCH
                && matchesChannel(message.channel(), PANFLINA);
    }

    static boolean matchesTecnikero(ChatMessage message) {
        return message != null && !message.simulated() && message.platform() == Platform.KICK
                && matchesChannel(message.channel(), TECNIKERO);
    }

    private static boolean matchesChannel(String name, String expected) {
        if (name == null) return false;
        String channel = name.trim();
        while (channel.startsWith("@")) channel = channel.substring(1);
        return channel.toLowerCase(Locale.ROOT).equals(expected.toLowerCase(Locale.ROOT));
    }
}
