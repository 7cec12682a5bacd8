/*
 * Checks how chat payloads become ChatPart lists: Kick emote tokens, HTML with entities and img
 * tags, an optional trailing image, text-card height measurement and reading strings out of JSON.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import java.util.List;
import org.junit.jupiter.api.Test;

class RichContentTest {
    @Test
    void kickEmotes() {
        // Only a token with a numeric id becomes an image built from the Kick emote URL;
        // "[emote:x:y]" stays literal, merged into the text part with the space before it.
        assertEquals(List.of(ChatPart.text("hola "), ChatPart.image("KEKW", "https://files.kick.com/emotes/37226/fullsize", false),
                ChatPart.text(" [emote:x:y]")), RichContent.kick("hola [emote:37226:KEKW] [emote:x:y]"));
    }

    @Test
    void htmlTextImagesAndEntities() {
        // Tags are stripped, entities decoded and br turned into a newline; an img on an allowed
        // host becomes an image with its alt, while one on an unlisted host is replaced by its alt
        // text.
        assertEquals(List.of(ChatPart.text("a & b <3 é\nc"), ChatPart.image("Kappa", "https://static-cdn.jtvnw.net/e/1", false),
                ChatPart.text("x :evil:")), RichContent.html("<b>a &amp; b &lt;3</b> &#233;<br>c<img src=\"https://static-cdn.jtvnw.net/e/1\" alt='Kappa'>"
                + "x <IMG alt=\":evil:\" src=\"https://evil.com/a.png\"/>", ""));
        // A stray "<" or "&" that forms no tag or entity is kept as written, and a null second
        // argument adds nothing.
        assertEquals(List.of(ChatPart.text("1 < 2 y AT&T")), RichContent.html("1 < 2 y AT&T", null));
        // The second argument is appended as an image with empty alt only if its host passes the
        // allow list.
        assertEquals(List.of(ChatPart.text("hi"), ChatPart.image("", "https://yt3.ggpht.com/a", false)),
                RichContent.html("hi", "https://yt3.ggpht.com/a"));
        assertEquals(List.of(ChatPart.text("hi")), RichContent.html("hi", "https://evil.com/a.png"));
    }

    @Test
    void latestPageHeightCountsTheRefilledPage() {
        // Páginas de tres líneas: la última, rellenada con las anteriores, mide 14 + 14 + 34 (pegatina de 32)
        List<ChatPart> parts = List.of(ChatPart.text("a\nb\nc\n"), ChatPart.image("pegatina", "local:p.png", true));
        assertEquals(62, TextCardLayout.measureLatest(parts, String::length, 40, 200, 3, 32, Integer.MAX_VALUE).height());
    }

    @Test
    void strReadsOnlyPrimitives() {
        var o = JsonParser.parseString("{\"a\":\"x\",\"b\":null,\"c\":{},\"d\":5}").getAsJsonObject();
        // Only JSON primitives yield text; null, an object or a missing key gives "", and a number
        // gives its digits.
        assertEquals("x", RichContent.str(o, "a")); assertEquals("", RichContent.str(o, "b"));
        assertEquals("", RichContent.str(o, "c")); assertEquals("5", RichContent.str(o, "d")); assertEquals("", RichContent.str(o, "z"));
    }
}
