/*
 * Holds the advanced card, media, filter, narration and local-rule settings as plain mutable
 * fields that Gson can serialize. clamp() brings a loaded or edited instance back into bounds. It
 * pulls the numeric fields into their ranges, resets unrecognized keyword strings to defaults, and
 * rebuilds the maps and lists with invalid entries dropped and their sizes capped. theme() and
 * EffectRule.matches() read this state to pick a card theme for each message. copy() gives an
 * independent snapshot through a JSON round trip.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Preferencias avanzadas de tarjetas, medios, filtros, narración y reglas locales. */
final class AdvancedOptions {
    double cardOpacity = 1;
    double backgroundOpacity = 1;
    int fileLimitMb = 256;
    String shaderCompatibility = "AUTO";
    /**
     * Per-file volumes keyed by the name LocalAudio.fileName produces. clamp() keeps the values in
     * 0..1 and keeps at most 256 entries in insertion order.
     */
    Map<String, Double> audioVolumes = new LinkedHashMap<>();
    boolean rgbFrames;
    boolean bounce;
    boolean directionIndicators;
    double rgbSeconds = 6;
    double bounceDecay = .72;
    int freeBounces = 4;
    int mediaPixels = 256;
    int mediaFrames = 240;
    int mediaMemoryMb = 128;
    boolean mediaQueue = true;
    int mediaSimultaneous = 2;
    double mediaGlobalCooldown = 1;
    double mediaUserCooldown = 8;
    String mediaPermission = "EVERYONE";
    String mediaAllowedUsers = "";
    String blockedUsers = "";
    String blockedWords = "";
    /**
     * Keyed by Platform enum name, and each value is a comma-separated list in the form
     * cleanFilterList returns. clamp() drops keys that Platform.parse rejects and lists that come
     * out empty.
     */
    Map<String, String> platformBlockedUsers = new LinkedHashMap<>();
    Map<String, String> platformBlockedWords = new LinkedHashMap<>();
    String wordFilterMode = "WHOLE";
    boolean hideCommands;
    double repeatSeconds;
    String narration = "OFF";
    boolean narrateUser = true;
    int narrationMaxCharacters = 240;
    double narrationInterval = 5;
    /**
     * Keyed by Platform enum name. An entry exists only after style() or a loaded file adds it,
     * and theme() ignores any entry whose enabled flag is off.
     */
    Map<String, PlatformStyle> platformStyles = new LinkedHashMap<>();
    /**
     * Order matters here, because theme() lets a later matching rule override an earlier one.
     * clamp() keeps the first 32 non-null rules.
     */
    List<EffectRule> rules = new ArrayList<>();

    /** Estilo persistido por plataforma. */
    static final class PlatformStyle {
        boolean enabled;
        String theme = "CLASSIC";
        double scale = 1;
        double side;
        double up;
    }

    /** Regla local por prioridad, texto, evento o plataforma. */
    static final class EffectRule {
        boolean enabled = true;
        boolean highlight;
        String animation = "";
        String match = "MENTION";
        String contains = "";
        String theme = "";
        String wav = "";
        String media = "";

        /**
         * Disabled rules and null messages never match. The four priority keywords compare the
         * message priority. TEXT is a case-insensitive substring test that never matches when
         * contains is blank. Any other match string passes if ChatEventKind.matchesTrigger accepts
         * it or if it equals the message platform's enum name exactly.
         */
        boolean matches(ChatMessage message) {
            if (!enabled || message == null) {
                return false;
            }
            return switch (match) {
                case "MENTION" -> message.priority() == MessagePriority.MENTION;
                case "DONATION" -> message.priority() == MessagePriority.DONATION;
                case "MODERATOR" -> message.priority() == MessagePriority.MODERATOR;
                case "FEATURED" -> message.priority() == MessagePriority.FEATURED;
                case "TEXT" -> !contains.isBlank()
                        && message.text().toLowerCase(Locale.ROOT)
                        .contains(contains.toLowerCase(Locale.ROOT));
                default -> ChatEventKind.matchesTrigger(match, message)
                        || message.platform().name().equals(match);
            };
        }
    }

    /** Obtiene o crea el modelo de una plataforma sin presuponer que ya esté catalogada. */
    PlatformStyle style(Platform p) {
        // Inserts a default PlatformStyle (disabled, CLASSIC, scale 1) on the first request, so
        // the returned object can be edited in place and stays in the map.
        return platformStyles.computeIfAbsent(p.name(), __ -> new PlatformStyle());
    }

    /** Resuelve tema base, estilo de plataforma y reglas desde la más general a la más específica. */
    String theme(ChatMessage message, String fallback) {
        // Precedence runs from the fallback, to an enabled platform style, to each matching rule
        // with a non-blank theme in list order, so the last such rule wins. With rules [MENTION→A,
        // TEXT "hi"→B], a mention containing "hi" gets B.
        String theme = fallback;
        PlatformStyle style = platformStyles.get(message.platform().name());
        if (style != null && style.enabled) {
            theme = style.theme;
        }
        for (EffectRule rule : rules) {
            if (rule.matches(message) && !rule.theme.isBlank()) {
                theme = rule.theme;
            }
        }
        return theme;
    }

    /** Acota al rango indicado o usa el valor por defecto si no es finito. */
    static double range(double value, double min, double max, double fallback) {
        // range(1.4, 0, 1, 1) gives 1 and range(-3, .5, 60, 6) gives .5. range(NaN, 0, 1, 1) gives
        // the fallback 1 instead of passing NaN through Math.min and Math.max.
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    void clamp() {
        fileLimitMb = Math.max(16, Math.min(256, fileLimitMb));
        if (!List.of("AUTO", "ON", "OFF").contains(shaderCompatibility)) {
            shaderCompatibility = "AUTO";
        }
        if (audioVolumes == null) {
            audioVolumes = new LinkedHashMap<>();
        }
        // Keys are renamed through LocalAudio.fileName. Entries whose name turns blank or whose
        // volume is null are dropped before the 256 limit counts. If two keys normalize to the
        // same name, the later one overwrites the earlier.
        Map<String, Double> cleanedAudio = new LinkedHashMap<>();
        audioVolumes.entrySet().stream()
                .filter(e -> !LocalAudio.fileName(e.getKey()).isBlank() && e.getValue() != null)
                .limit(256)
                .forEach(e -> cleanedAudio.put(LocalAudio.fileName(e.getKey()),
                        range(e.getValue(), 0, 1, 1)));
        audioVolumes = cleanedAudio;
        cardOpacity = range(cardOpacity, 0, 1, 1);
        backgroundOpacity = range(backgroundOpacity, 0, 1, 1);
        rgbSeconds = range(rgbSeconds, .5, 60, 6);
        bounceDecay = range(bounceDecay, .1, .95, .72);
        freeBounces = Math.max(0, Math.min(100, freeBounces));
        // Only the three listed sizes are accepted. Any other value, such as 300, falls back to
        // 256 rather than to the nearest size.
        if (!List.of(128, 256, 512).contains(mediaPixels)) {
            mediaPixels = 256;
        }
        mediaFrames = Math.max(40, Math.min(600, mediaFrames));
        mediaMemoryMb = Math.max(32, Math.min(256, mediaMemoryMb));
        mediaSimultaneous = Math.max(1, Math.min(10, mediaSimultaneous));
        mediaGlobalCooldown = range(mediaGlobalCooldown, 0, 60, 1);
        mediaUserCooldown = range(mediaUserCooldown, 0, 300, 8);
        if (!List.of("EVERYONE", "MODERATORS", "ALLOWLIST").contains(mediaPermission)) {
            mediaPermission = "EVERYONE";
        }
        if (!List.of("OFF", "IMPORTANT", "ALL").contains(narration)) {
            narration = "OFF";
        }
        mediaAllowedUsers = clean(mediaAllowedUsers);
        blockedUsers = cleanFilterList(blockedUsers);
        blockedWords = cleanFilterList(blockedWords);
        platformBlockedUsers = cleanPlatformFilters(platformBlockedUsers);
        platformBlockedWords = cleanPlatformFilters(platformBlockedWords);
        // Comparing from the "CONTAINS" literal means a null mode also ends up as WHOLE.
        if (!"CONTAINS".equals(wordFilterMode)) {
            wordFilterMode = "WHOLE";
        }
        // Zero is both the default and the lower bound.
        repeatSeconds = range(repeatSeconds, 0, 300, 0);
        narrationInterval = range(narrationInterval, 1, 60, 5);
        narrationMaxCharacters = Math.max(30, Math.min(1000, narrationMaxCharacters));
        if (platformStyles == null) {
            platformStyles = new LinkedHashMap<>();
        }
        // Keys must equal a Platform enum name exactly. Null styles are removed here, before the
        // loop below dereferences them.
        platformStyles.entrySet().removeIf(e -> e.getValue() == null
                || Arrays.stream(Platform.values()).noneMatch(p -> p.name().equals(e.getKey())));
        for (PlatformStyle style : platformStyles.values()) {
            style.theme = CardTheme.parse(style.theme).name();
            style.scale = range(style.scale, .5, 2, 1);
            style.side = range(style.side, -5, 5, 0);
            style.up = range(style.up, -4, 4, 0);
        }
        if (rules == null) {
            rules = new ArrayList<>();
        }
        // Wrapped in a new ArrayList because Stream.toList returns an unmodifiable list. Nulls are
        // filtered before the 32-rule cap, so they do not use up slots.
        rules = new ArrayList<>(rules.stream().filter(Objects::nonNull).limit(32).toList());
        for (EffectRule rule : rules) {
            // Null or blank names become empty strings, and non-blank ones are canonicalized
            // through the enum parsers. theme() treats a blank rule theme as no override.
            rule.animation = rule.animation != null && !rule.animation.isBlank()
                    ? ChatAnimation.parse(rule.animation).name() : "";
            // Any non-null match string is kept as it is. An unknown value falls to the default
            // branch of matches().
            rule.match = rule.match == null ? "MENTION" : rule.match;
            rule.contains = clean(rule.contains);
            rule.theme = rule.theme != null && !rule.theme.isBlank()
                    ? CardTheme.parse(rule.theme).name() : "";
            rule.wav = LocalAudio.fileName(rule.wav);
            // Media is kept, lowercased, only when MediaSource.localName accepts it; otherwise it
            // is cleared.
            rule.media = rule.media != null && MediaSource.localName(rule.media)
                    ? rule.media.toLowerCase(Locale.ROOT) : "";
        }
    }

    private static String clean(String value) {
        // Truncates to 2000 characters before trimming, so the result is never longer than 2000.
        return value == null ? "" : value.substring(0, Math.min(2000, value.length())).trim();
    }

    /** Acepta coma, punto y coma o salto de línea, deduplica sin distinguir mayúsculas y acota entradas y longitud. */
    private static String cleanFilterList(String value) {
        // The raw text is cut to 2000 characters before splitting, so an entry straddling that
        // point is cut. Duplicates are compared in lowercase, but the first spelling is kept:
        // cleaned entries Ana, ana and Bob give "Ana, Bob". The loop stops at 100 entries, or when
        // the next entry plus its separator would push the result past 2000.
        if (value == null || value.isBlank()) {
            return "";
        }
        String bounded = value.substring(0, Math.min(2000, value.length()));
        StringBuilder result = new StringBuilder();
        Set<String> seen = new HashSet<>();
        int entries = 0;
        for (String raw : bounded.split("[,;\\n]")) {
            String entry = ChatMessage.clean(raw, 200);
            if (entry.isBlank() || !seen.add(entry.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // The two-character ", " separator is counted only when something has already been
            // appended.
            int separatorLength = result.length() == 0 ? 0 : 2;
            if (entries >= 100 || result.length() + separatorLength + entry.length() > 2000) {
                break;
            }
            if (result.length() != 0) result.append(", ");
            result.append(entry);
            entries++;
        }
        return result.toString();
    }

    /** Normaliza las claves de plataforma y descarta las desconocidas o con listas vacías. */
    private static Map<String, String> cleanPlatformFilters(Map<String, String> source) {
        // Keys are rewritten to the canonical platform.name(). If two source keys parse to the
        // same platform, the later value replaces the earlier one.
        Map<String, String> cleaned = new LinkedHashMap<>();
        if (source == null) {
            return cleaned;
        }
        for (Map.Entry<String, String> entry : source.entrySet()) {
            Platform platform = Platform.parse(entry.getKey());
            if (platform == null) {
                continue;
            }
            String list = cleanFilterList(entry.getValue());
            if (!list.isBlank()) {
                cleaned.put(platform.name(), list);
            }
        }
        return cleaned;
    }

    AdvancedOptions copy() {
        // Serializes to JSON and back, so the copy shares no maps, lists, styles or rules with
        // this instance and edits to one do not reach the other.
        return new Gson().fromJson(new Gson().toJson(this), AdvancedOptions.class);
    }
}
