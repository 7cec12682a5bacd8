/*
 * Checks that SocialSession.parse trims its input and pulls the session id from a dock link,
 * whether it sits in the query or after "#". It also accepts a bare id and returns "" for anything
 * unusable.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SocialSessionTest {
    @Test
    void dockLinkOrBareId() {
        assertEquals("abc123", SocialSession.parse(" https://socialstream.ninja/dock.html?session=abc123 "));
        assertEquals("abc123", SocialSession.parse("https://socialstream.ninja/dock.html?dark&session=abc123&lang=es"));
        assertEquals("Ab_c-9", SocialSession.parse("https://socialstream.ninja/dock.html#session=Ab_c-9"));
        assertEquals("abc123", SocialSession.parse("abc123"));
    }

    @Test
    void invalidGivesEmpty() {
        // The parameter name must be exactly session. An empty value or a slash in the link, or a
        // space in a bare id, makes the whole input invalid.
        for (String bad : new String[]{null, "", "https://socialstream.ninja/dock.html", "con espacio",
                "https://socialstream.ninja/dock.html?session=", "https://socialstream.ninja/dock.html?session=a/b",
                "https://socialstream.ninja/dock.html?mysession=abc"})
            assertEquals("", SocialSession.parse(bad), String.valueOf(bad));
    }
}
