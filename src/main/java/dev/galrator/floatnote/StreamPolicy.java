/*
 * Decides whether a chat message is shown and whether it may start media, returning a reason to
 * reject or null to allow. filter checks block lists, filtered words, hidden commands and repeated
 * text, while media checks permission and the global and per-user cooldowns. Both methods are
 * synchronized and keep timestamps in bounded, insertion-ordered maps. now must be in
 * milliseconds, because cooldowns in seconds are multiplied by 1000. Simulated messages skip every
 * check.
 */
package dev.galrator.floatnote;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class StreamPolicy {
    private final Map<String, Long> lastMediaByUser = new LinkedHashMap<>(), repeats = new LinkedHashMap<>();
    /**
     * Half of Long.MIN_VALUE keeps now - lastMedia from overflowing and lets the first global
     * cooldown check pass.
     */
    private long lastMedia = Long.MIN_VALUE / 2L;

    synchronized String filter(ChatMessage message, AdvancedOptions options, long now) { return filter(message, options, now, false); }

    synchronized String filter(ChatMessage message, AdvancedOptions options, long now, boolean mediaCommand) {
        if (message.simulated()) return null;
        String platform = message.platform().name();
        // Per-platform lists are looked up by the platform enum's name, in addition to the global
        // list.
        if (listed(options.blockedUsers, message.user()) || listed(platformList(options.platformBlockedUsers, platform), message.user())) return "Usuario silenciado";
        String body = message.text().toLowerCase(Locale.ROOT), platformWords = platformList(options.platformBlockedWords, platform);
        // Words are compared after folding, so "cafe" in a list matches "Café".
        if (!options.blockedWords.isBlank() || !platformWords.isBlank()) {
            String foldedBody = fold(message.text());
            // Any mode except CONTAINS requires whole-word matches.
            boolean whole = !"CONTAINS".equals(options.wordFilterMode);
            if (blockedWord(options.blockedWords, foldedBody, whole) || blockedWord(platformWords, foldedBody, whole)) return "Palabra filtrada";
        }
        if (!mediaCommand && options.hideCommands && (body.startsWith("!") || body.startsWith("/"))) return "Comando oculto";
        if (options.repeatSeconds > 0) {
            // The key omits the user, so the same lowercased text from different users on one
            // platform counts as a repeat.
            String key = message.platform() + ":" + body;
            Long previous = repeats.get(key);
            // A rejected repeat does not refresh the timestamp, so the window runs from the last
            // accepted copy.
            if (previous != null && now - previous < options.repeatSeconds * 1_000.0) return "Mensaje repetido";
            put(repeats, key, now);
        }
        return null;
    }

    synchronized String media(ChatMessage message, AdvancedOptions options, long now) {
        if (message.simulated()) return null;
        // MODERATORS admits moderators and allowlisted users, ALLOWLIST admits only listed users,
        // and any other value admits everyone.
        if ("MODERATORS".equals(options.mediaPermission) && message.priority() != MessagePriority.MODERATOR && !listed(options.mediaAllowedUsers, message.user())) return "Solo moderadores o usuarios permitidos";
        if ("ALLOWLIST".equals(options.mediaPermission) && !listed(options.mediaAllowedUsers, message.user())) return "Usuario no permitido para GIF";
        String key = message.platform() + ":" + message.channel().toLowerCase(Locale.ROOT) + ":" + message.user().toLowerCase(Locale.ROOT);
        if (now - lastMedia < options.mediaGlobalCooldown * 1_000.0) return "Espera global de GIF";
        Long previous = lastMediaByUser.get(key);
        if (previous != null && now - previous < options.mediaUserCooldown * 1_000.0) return "Espera de GIF por usuario";
        // Timestamps are updated only after every check passes, so rejected requests never extend
        // a cooldown.
        lastMedia = now;
        put(lastMediaByUser, key, now);
        return null;
    }

    static boolean listed(String list, String name) {
        if (list == null || list.isBlank() || name == null || name.isBlank()) return false;
        String target = withoutAt(name.trim());
        // Entries are split on commas, semicolons or newlines and compared ignoring case and a
        // leading "@", so "@Alice; bob" matches "alice".
        return Arrays.stream(list.split("[,;\\n]")).anyMatch(item -> !item.isBlank() && withoutAt(item.trim()).equalsIgnoreCase(target));
    }

    private static String withoutAt(String name) { return name.startsWith("@") ? name.substring(1) : name; }

    private static String platformList(Map<String, String> lists, String platform) { return lists == null ? "" : Objects.toString(lists.get(platform), ""); }

    private static boolean blockedWord(String list, String body, boolean whole) {
        if (list == null || list.isBlank()) return false;
        for (String raw : list.split("[,;\\n]")) {
            String term = fold(raw.trim());
            if (term.isBlank()) continue;
            // Every occurrence is tried, so "cat" in "concat cat" fails the boundary check first
            // and then matches the second occurrence.
            for (int from = 0; from < body.length();) {
                int start = body.indexOf(term, from);
                if (start < 0) break;
                if (!whole || boundaries(body, start, start + term.length())) return true;
                from = start + 1;
            }
        }
        return false;
    }

    private static boolean boundaries(String body, int start, int end) {
        // A match counts as a whole word only when neither neighbour is a letter, digit,
        // underscore or connector punctuation.
        return (start == 0 || !wordCharacter(body.codePointBefore(start))) && (end == body.length() || !wordCharacter(body.codePointAt(end)));
    }

    private static boolean wordCharacter(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || codePoint == '_' || Character.getType(codePoint) == Character.CONNECTOR_PUNCTUATION;
    }

    // Lower-cases and strips accents, but keeps ñ distinct from n
    private static String fold(String value) {
        // NFKD also splits compatibility characters, so the "ﬁ" ligature becomes "fi".
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFKD);
        StringBuilder result = new StringBuilder(decomposed.length());
        for (int index = 0; index < decomposed.length();) {
            int codePoint = decomposed.codePointAt(index), next = index + Character.charCount(codePoint);
            // U+0303 is one char, so next + 1 moves past both the n and the tilde.
            if (codePoint == 'n' && next < decomposed.length() && decomposed.codePointAt(next) == 0x0303) { result.append('ñ'); index = next + 1; continue; }
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK && type != Character.ENCLOSING_MARK && type != Character.COMBINING_SPACING_MARK) result.appendCodePoint(codePoint);
            index = next;
        }
        return result.toString();
    }

    private static void put(Map<String, Long> map, String key, long now) {
        // The first inserted key is evicted, and re-putting an existing key does not move it, so
        // eviction follows first insertion, not latest use.
        if (map.size() >= 2_048) map.remove(map.keySet().iterator().next());
        map.put(key, now);
    }
}
