/*
 * Turns platform chat text into lists of ChatPart. kick splits text around [emote:ID:NAME] tokens
 * into text and image parts. html walks a simple HTML string and handles each piece in turn:
 * entities are decoded into text, br becomes a newline, an img whose src passes MediaSource.valid
 * becomes an image part, and any other tag is dropped. Text gathers in one StringBuilder, and
 * flush emits it as a single part whenever an image interrupts it and once at the end. str is a
 * JSON string reader that tolerates missing values and is shared with the stream clients.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Convierte el formato de cada plataforma (emotes de Kick, HTML de Social Stream) en partes de mensaje. */
final class RichContent {
    /**
     * Group 1 is the numeric emote id of 1 to 20 digits, and group 2 is the name, up to 100
     * characters. The name cannot contain square brackets, so one match never spans two tokens.
     */
    private static final Pattern KICK_EMOTE = Pattern.compile("\\[emote:([0-9]{1,20}):([^\\[\\]]{0,100})\\]");
    /**
     * Matches decimal entities (&#65;), hex entities (&#x41;) and named entities of 2 to 8
     * letters. Any other use of '&' is left as it is by decode.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});");
    /**
     * A value may be double-quoted, single-quoted, or bare up to whitespace, a quote or '>'.
     * attribute strips the quotes afterwards.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+)");
    private static final Map<String, String> NAMED = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"",
            "apos", "'", "nbsp", " ");

    private RichContent() {
    }

    /** Texto de Kick con emotes [emote:ID:NOMBRE]. */
    static List<ChatPart> kick(String content) {
        List<ChatPart> parts = new ArrayList<>();
        if (content == null) return parts;
        Matcher m = KICK_EMOTE.matcher(content);
        int last = 0;
        while (m.find()) {
            // Only non-empty text between emotes becomes a part, so "[emote:1:a][emote:2:b]"
            // yields two image parts and no empty text part.
            if (m.start() > last) parts.add(ChatPart.text(content.substring(last, m.start())));
            parts.add(ChatPart.image(m.group(2), "https://files.kick.com/emotes/" + m.group(1) + "/fullsize", false));
            last = m.end();
        }
        // Text after the last emote, or the whole string when no emote matched, becomes the final
        // part.
        if (last < content.length()) parts.add(ChatPart.text(content.substring(last)));
        return parts;
    }

    /** HTML sencillo: texto con entidades, <img> de hosts permitidos, <br> como salto de línea; otras etiquetas se quitan. */
    static List<ChatPart> html(String html, String contentImage) {
        List<ChatPart> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        // Null input is treated as "", so the result holds at most the content image.
        String source = html == null ? "" : html;
        int i = 0;
        while (i < source.length()) {
            int open = source.indexOf('<', i);
            int close = open < 0 ? -1 : source.indexOf('>', open);
            // Un '<' que no abre una etiqueta se conserva como texto
            while (open >= 0 && close >= 0 && !tagStart(source, open)) {
                open = source.indexOf('<', open + 1);
                close = open < 0 ? -1 : source.indexOf('>', open);
            }
            // When no complete tag remains, the rest of the string is decoded as text, including
            // any unclosed '<'.
            if (open < 0 || close < 0) {
                text.append(decode(source.substring(i)));
                break;
            }
            text.append(decode(source.substring(i, open)));
            String tag = source.substring(open + 1, close);
            // The name is the tag text without a leading '/', cut at the first whitespace or '/'.
            // For example, "/IMG src=x" gives "img" and "br/" gives "br". Closing tags and
            // comments fall through both branches and are dropped.
            String name = tag.replaceFirst("^/", "").split("[\\s/]", 2)[0].toLowerCase(Locale.ROOT);
            if (name.equals("br")) text.append('\n');
            else if (name.equals("img")) {
                String src = attribute(tag, "src"), alt = attribute(tag, "alt");
                // An image from an accepted host first flushes the pending text so that part order
                // follows the source. A rejected image keeps only its alt text inline.
                if (MediaSource.valid(src)) {
                    flush(parts, text);
                    parts.add(ChatPart.image(alt, src, false));
                } else text.append(alt);
            }
            i = close + 1;
        }
        flush(parts, text);
        // The standalone content image always goes after everything parsed from the HTML.
        if (contentImage != null && !contentImage.isBlank() && MediaSource.valid(contentImage.trim()))
            parts.add(ChatPart.image("", contentImage.trim(), false));
        return parts;
    }

    /** Igual que el lector privado de StreamerBotClient: "" si falta, es null o no es un valor simple. */
    static String str(JsonObject o, String key) {
        // Gives "" for a missing key, JSON null, arrays and objects. Numbers and booleans come
        // back in their string form.
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : "";
    }

    private static boolean tagStart(String s, int open) {
        if (open + 1 >= s.length()) return false;
        char c = s.charAt(open + 1);
        return Character.isLetter(c) || c == '/' || c == '!';
    }

    private static String attribute(String tag, String key) {
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find()) {
            if (!m.group(1).equalsIgnoreCase(key)) continue;
            String value = m.group(2);
            // Strips the surrounding quote pair. A bare value is used as it is.
            if (value.startsWith("\"") || value.startsWith("'")) value = value.substring(1, value.length() - 1);
            // The first attribute whose name equals key, ignoring case, wins. Its value is
            // entity-decoded and trimmed.
            return decode(value).trim();
        }
        return "";
    }

    private static String decode(String value) {
        // Fast path: without an '&' there can be no entity to decode.
        if (value.indexOf('&') < 0) return value;
        Matcher m = ENTITY.matcher(value);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String entity = m.group(1), replacement = m.group();
            if (entity.startsWith("#")) {
                boolean hex = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X');
                // ENTITY caps the digits at 7 decimal or 6 hex, so parseInt stays within int
                // range. For example, "#x1F600" parses base 16 to 0x1F600.
                int code = Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10);
                // Code points out of Unicode range, and zero, keep the original entity text.
                if (Character.isValidCodePoint(code) && code != 0) replacement = new String(Character.toChars(code));
            } else replacement = NAMED.getOrDefault(entity.toLowerCase(Locale.ROOT), replacement);
            // quoteReplacement keeps a '$' or '\' in the decoded text from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static void flush(List<ChatPart> parts, StringBuilder text) {
        // An empty builder emits nothing. setLength(0) lets the same builder collect the next run
        // of text.
        if (text.length() == 0) return;
        parts.add(ChatPart.text(text.toString()));
        text.setLength(0);
    }
}
