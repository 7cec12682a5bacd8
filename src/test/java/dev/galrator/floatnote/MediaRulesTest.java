/*
 * Checks the media rules as plain functions, with no files or shared state: which source strings
 * MediaSource accepts, how MediaOption.normalized clamps and cleans user-entered fields, and how
 * effective placement and duration fall back to the value the caller passes in.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MediaRulesTest {
    @Test
    void sourcesOnAllowListOrLocalImages() {
        // Accepted sources are either "local:" names with an image extension, matched
        // case-insensitively as "A-b_1.WEBP" shows, or https URLs on the listed hosts, where any
        // ggpht subdomain passes.
        for (String ok : new String[]{"local:saludo.gif", "local:A-b_1.WEBP", "https://cdn.7tv.app/emote/1/2x.gif",
                "https://cdn.jsdelivr.net/gh/jdecked/twemoji@17.0.2/assets/72x72/1f600.png",
                "https://static-cdn.jtvnw.net/emoticons/v2/25/default/dark/2.0", "https://files.kick.com/emotes/1/fullsize",
                "https://yt3.ggpht.com/a=s64", "https://lh3.ggpht.com/x"})
            assertTrue(MediaSource.valid(ok), ok);
        // Rejected sources cover traversal, an extra dot, a slash, an empty stem, a non-image or
        // missing extension, plain http, lookalike hosts built by suffix or prefix, userinfo
        // before the host, an unlisted host and a URL with no host.
        for (String bad : new String[]{null, " ", "local:../a.png", "local:a.b.png", "local:a/b.png", "local:.png",
                "local:a.txt", "local:a", "http://cdn.7tv.app/x", "https://evil.com/x", "https://cdn.7tv.app.evil.com/x",
                "https://evilggpht.com/x", "https://u@cdn.7tv.app/x", "https://7tv.io/v3/emote-sets/global", "https://"})
            assertFalse(MediaSource.valid(bad), String.valueOf(bad));
        assertTrue(MediaSource.localFile("clip.JPEG"));
        // A 65-character name is refused, so the local name limit is below 65, and a space also
        // makes a name invalid.
        assertFalse(MediaSource.localName("a".repeat(65)));
        assertFalse(MediaSource.localName("con espacio"));
    }

    @Test
    void normalizedClampsAndCleans() {
        MediaOption o = new MediaOption();
        o.durationSeconds = 999; o.hudX = -1; o.hudY = Double.NaN; o.worldSide = 9; o.worldUp = -9; o.size = 0; o.volume = 2;
        o.placement = "ARRIBA"; o.alias = " Saludo "; o.sound = "Minecraft:Bad Sound"; o.wav = "../x.wav"; o.tags = null; o.folder = "f".repeat(50);
        o = o.normalized();
        // Traced: 999 seconds clamps to 300, hudX -1 to 0, NaN hudY to the centre .5, worldSide 9
        // to 5, worldUp -9 to -4, size 0 to .25 and volume 2 to 1.
        assertEquals(300, o.durationSeconds); assertEquals(0, o.hudX); assertEquals(.5, o.hudY);
        assertEquals(5, o.worldSide); assertEquals(-4, o.worldUp); assertEquals(.25, o.size); assertEquals(1, o.volume);
        // An unknown placement becomes DEFAULT, the alias is trimmed and lowercased, a sound id
        // with a space and a wav path with ".." are blanked, null tags become "" and the folder is
        // cut to 40 characters.
        assertEquals("DEFAULT", o.placement); assertEquals("saludo", o.alias); assertEquals("", o.sound);
        assertEquals("", o.wav); assertEquals("", o.tags); assertEquals(40, o.folder.length());
        // A second pass drops an alias containing a space or an accented letter entirely, while a
        // well-formed namespaced sound id is kept unchanged.
        o.alias = "no válido"; o.sound = "minecraft:entity.cat.ambient";
        o = o.normalized();
        assertEquals("", o.alias); assertEquals("minecraft:entity.cat.ambient", o.sound);
    }

    @Test
    void effectivePlacementAndDuration() {
        MediaOption o = new MediaOption();
        // A fresh option has no placement or duration of its own, so both come from the argument.
        assertEquals("HUD", o.effectivePlacement("HUD"));
        assertEquals(6, o.effectiveDuration(6));
        o.placement = "CINEMA"; o.durationSeconds = 2;
        assertEquals("CINEMA", o.effectivePlacement("FLOATING"));
        assertEquals(2, o.effectiveDuration(6));
        // An unrecognised placement is not kept; the caller's value wins.
        o.placement = "ARRIBA";
        assertEquals("OFF", o.effectivePlacement("OFF"));
    }
}
