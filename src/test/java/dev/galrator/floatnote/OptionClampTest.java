/*
 * Checks that clamp() repairs nulls and out-of-range values in place on CommunityOptions and
 * RuntimeOptions.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionClampTest {
    @Test
    void communityClampRepairsNullsAndRanges() {
        CommunityOptions o = new CommunityOptions();
        o.reactionSymbols = null; o.mascotSource = null; o.mascotHappySource = "feliz.gif"; o.poll = null;
        o.reactionMaxSymbols = -3; o.channelPanels = -1; o.memory.mode = "ARRIBA"; o.memory.x = 7; o.memory.scale = Double.NaN;
        o.clamp();
        // Null symbols are restored to a non-blank default, a null source becomes "", and a bare
        // file name gets the "local:" prefix.
        assertFalse(o.reactionSymbols.isBlank()); assertEquals("", o.mascotSource); assertEquals("local:feliz.gif", o.mascotHappySource);
        assertNotNull(o.poll); assertTrue(o.reactionMaxSymbols >= 1 && o.channelPanels >= 1);
        // An unknown mode falls back to WORLD, x 7 clamps to .95 and NaN scale becomes 1; copy()
        // keeps the nested memory width.
        assertEquals("WORLD", o.memory.mode); assertEquals(.95, o.memory.x); assertEquals(1, o.memory.scale);
        assertEquals(o.memory.width, o.copy().memory.width);
    }

    @Test
    void runtimeClampKeepsAudibleRanges() {
        RuntimeOptions o = new RuntimeOptions();
        o.mediaVolume = 3; o.duckVolume = Double.NaN; o.maxAudio = 0; o.targetFps = 500; o.priorityHoldSeconds = -1;
        o.clamp();
        // 500 fps clamps to 144, a negative hold to 0 and a zero maxAudio to 1.
        assertEquals(1, o.mediaVolume); assertTrue(o.duckVolume >= 0 && o.duckVolume <= 1);
        assertEquals(1, o.maxAudio); assertEquals(144, o.targetFps); assertEquals(0, o.priorityHoldSeconds);
    }
}
