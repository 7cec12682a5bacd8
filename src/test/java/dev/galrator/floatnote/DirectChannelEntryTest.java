/*
 * Checks that DirectChannelEntry.of turns a platform and a channel name into an entry whose key
 * ignores the case of the name but not the platform, and that it returns null for names or
 * platforms it refuses.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DirectChannelEntryTest {
    @Test
    void normalisesSupportedChannels() {
        // The platform comes back upper-case, and the spaces and the leading @ are stripped while
        // the name keeps its case.
        DirectChannelEntry e = DirectChannelEntry.of("twitch", " @Streamer_1 ");
        assertEquals("TWITCH", e.platform); assertEquals("Streamer_1", e.name);
        assertEquals(e.key(), DirectChannelEntry.of("TWITCH", "streamer_1").key());
        assertNotEquals(e.key(), DirectChannelEntry.of("KICK", "streamer_1").key());
        assertNotNull(DirectChannelEntry.of("youtube", "canal.oficial"));
    }

    @Test
    void rejectsInvalidNamesAndPlatforms() {
        // Null, empty, a bare @, a name with a space, a URL and a 65-character name must each give
        // null; the message names the failing case.
        for (String name : new String[]{null, "", "@", "dos palabras", "https://twitch.tv/x", "a".repeat(65)})
            assertNull(DirectChannelEntry.of("TWITCH", name), String.valueOf(name));
        for (String platform : new String[]{null, "TIKTOK", "FACEBOOK", "myspace"})
            assertNull(DirectChannelEntry.of(platform, "canal"), String.valueOf(platform));
    }
}
