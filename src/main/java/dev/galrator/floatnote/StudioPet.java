/*
 * Draws an animated pixel-art character on a 32×32 grid, scaled to fit a box, by sending colored
 * rectangles to a Paint callback that the caller supplies. paint works out the grid unit and
 * origin and wraps them in a Pixels helper. It then paints groups of shapes in a fixed order,
 * calling layer() between groups so each later group gets a slightly larger z. The mood string
 * picks the variants: "HAPPY" and "DONATION" both count as active, and "DONATION" also switches
 * the accent to gold and adds a heart and sparkles. The current time drives the bobbing, the
 * blinking and the sparkle pulses.
 */
package dev.galrator.floatnote;

final class StudioPet {
    private StudioPet() {}

    static void paint(Paint draw, float x, float y, float width, float height, float z, String mood, long now) {
        // Returns without painting when the callback is null or when the width or height is zero,
        // negative, NaN or infinite.
        if (draw == null || width <= 0 || height <= 0
                || !Float.isFinite(width) || !Float.isFinite(height)) return;
        // One grid unit is the smaller side divided by 32, so the whole square fits. For a 64×48
        // box, s is 1.5, the art is 48 pixels square, and ox places it 8 pixels in from x.
        float s = Math.min(width, height) / 32f;
        float ox = x + (width - s * 32f) / 2f;
        float baseY = y + (height - s * 32f) / 2f;
        boolean active = "HAPPY".equals(mood) || "DONATION".equals(mood);
        // Active moods bob faster and twice as far: sin(now/185) times 0.7 grid units, against
        // sin(now/400) times 0.35 when idle. The result is then scaled by s into pixels.
        float bob = (float) Math.sin(now / (active ? 185.0 : 400.0)) * (active ? 0.7f : 0.35f);
        baseY += bob * s;
        Pixels p = new Pixels(draw, ox, baseY, s, z);
        int accent = "DONATION".equals(mood) ? GOLD : CYAN;

        // Rectangles are given as left, top, right, bottom in grid units. Each region paints its
        // outline first and then its fills, mostly inset by one unit.
        p.r(10, 27, 15, 30, OUTLINE);
        p.r(17, 27, 22, 30, OUTLINE);
        p.r(10, 28, 15, 30, PURPLE_SHADE);
        p.r(17, 28, 22, 30, PURPLE_SHADE);
        p.r(11, 28, 14, 29, PURPLE);
        p.r(18, 28, 21, 29, PURPLE);

        p.r(14, 19, 18, 22, OUTLINE);
        p.r(10, 21, 22, 27, OUTLINE);
        p.r(11, 20, 21, 28, OUTLINE);
        p.layer();
        p.r(11, 22, 21, 26, CYAN_SHADE);
        p.r(12, 21, 20, 27, CYAN_SHADE);
        p.r(12, 21, 20, 22, CYAN);
        p.r(11, 22, 12, 25, CYAN);
        p.r(13, 23, 19, 26, FACE);
        if ("DONATION".equals(mood)) {
            p.layer();
            heart(p, 13, 22, GOLD_SHADE);
            // The gold heart sits half a unit above the shade-colored heart painted just before
            // it, so a half-unit strip of the shade color stays visible along its lower edge.
            heart(p, 13, 21.5f, GOLD);
            p.r(13, 21.5f, 14, 22.5f, PALE);
        } else {
            p.r(14, 23, 16, 25, accent);
            p.r(17, 23, 18, 24, PURPLE);
        }

        p.layer();
        // Active moods paint a different set of side shapes, placed higher on the grid (rows
        // 12–22) than the idle set (rows 21–28).
        if (active) {
            p.r(4, 18, 10, 22, OUTLINE);
            p.r(22, 18, 28, 22, OUTLINE);
            p.r(3, 15, 6, 20, OUTLINE);
            p.r(26, 15, 29, 20, OUTLINE);
            p.r(4, 16, 5, 20, PURPLE);
            p.r(27, 16, 28, 20, PURPLE);
            p.r(5, 19, 9, 21, PURPLE_SHADE);
            p.r(23, 19, 27, 21, PURPLE_SHADE);
            p.r(2, 12, 6, 16, OUTLINE);
            p.r(26, 12, 30, 16, OUTLINE);
            p.r(3, 12, 5, 15, accent);
            p.r(27, 12, 29, 15, accent);
            p.r(3, 12, 4, 13, PALE);
            p.r(27, 12, 28, 13, PALE);
        } else {
            p.r(7, 21, 10, 26, OUTLINE);
            p.r(22, 21, 25, 26, OUTLINE);
            p.r(8, 22, 9, 25, PURPLE);
            p.r(23, 22, 24, 25, PURPLE);
            p.r(6, 25, 10, 28, OUTLINE);
            p.r(22, 25, 26, 28, OUTLINE);
            p.r(7, 25, 9, 27, CYAN);
            p.r(23, 25, 25, 27, CYAN);
        }

        p.layer();
        p.r(14, 3, 18, 7, OUTLINE);
        p.r(15, 4, 17, 7, PURPLE_SHADE);
        p.r(14, 2, 18, 5, OUTLINE);
        p.r(15, 2, 17, 4, accent);
        p.r(15, 2, 16, 3, PALE);
        p.r(4, 10, 8, 17, OUTLINE);
        p.r(24, 10, 28, 17, OUTLINE);
        p.r(5, 11, 7, 16, accent);
        p.r(25, 11, 27, 16, accent);

        p.r(7, 7, 25, 19, OUTLINE);
        p.r(9, 6, 23, 20, OUTLINE);
        p.layer();
        p.r(8, 8, 24, 18, PURPLE_SHADE);
        p.r(10, 7, 22, 19, PURPLE_SHADE);
        p.r(9, 8, 23, 10, PURPLE);
        p.r(9, 10, 10, 17, PURPLE);
        p.r(10, 7, 21, 8, PURPLE);
        p.r(10, 8, 14, 9, 0xFFD2C5FF);
        p.r(10, 10, 23, 17, FACE);
        p.r(11, 9, 22, 18, FACE);

        p.layer();
        // The blink lasts for the last 199 milliseconds of every 4700-millisecond cycle
        // (remainders 4501–4699), and it replaces whatever eye shape the mood would give.
        boolean blink = Math.floorMod(now, 4700) > 4500;
        if (blink) {
            p.r(11, 13, 15, 14, accent);
            p.r(18, 13, 22, 14, accent);
        } else if ("HAPPY".equals(mood)) {
            eyeSmile(p, 11, accent);
            eyeSmile(p, 18, accent);
        } else {
            p.r(11, 11, 15, 15, accent);
            p.r(18, 11, 22, 15, accent);
            p.r(11, 11, 13, 12, PALE);
            p.r(18, 11, 20, 12, PALE);
            // The small corner square of each open eye uses the gold shade for DONATION and the
            // cyan shade for every other mood.
            p.r(14, 14, 15, 15, "DONATION".equals(mood) ? GOLD_SHADE : CYAN_SHADE);
            p.r(21, 14, 22, 15, "DONATION".equals(mood) ? GOLD_SHADE : CYAN_SHADE);
        }
        p.r(15, 16, 19, 17, CYAN_SHADE);
        p.r(16, 16, 18, 17, PALE);
        if (active) {
            p.r(11, 16, 13, 17, 0xFFEA9EC8);
            p.r(21, 16, 23, 17, 0xFFEA9EC8);
        }
        if ("DONATION".equals(mood)) {
            p.layer();
            // The scale flips every 400 milliseconds between 1 and 0.65. The second star gets 1.65
            // minus that value, so the two stars are always in opposite phase.
            float sparkle = Math.floorMod(now, 800) < 400 ? 1f : .65f;
            star(p, 5, 5, sparkle);
            star(p, 27, 5, 1.65f - sparkle);
        }
    }

    /**
     * Draws a four-unit-wide arch starting at column x: two one-unit sides on rows 12–14, joined
     * by a two-unit top on row 11.
     */
    private static void eyeSmile(Pixels p, float x, int color) {
        p.r(x, 12, x + 1, 14, color);
        p.r(x + 1, 11, x + 3, 12, color);
        p.r(x + 3, 12, x + 4, 14, color);
    }

    /**
     * Draws a five-unit-wide heart from its top-left corner (x, y) down through four rows. It
     * starts with a notched top row and narrows to a single unit at the bottom.
     */
    private static void heart(Pixels p, float x, float y, int color) {
        p.r(x, y, x + 2, y + 1, color);
        p.r(x + 3, y, x + 5, y + 1, color);
        p.r(x, y + 1, x + 5, y + 2, color);
        p.r(x + 1, y + 2, x + 4, y + 3, color);
        p.r(x + 2, y + 3, x + 3, y + 4, color);
    }

    /**
     * Paints a plus sign centered on (cx, cy), one unit thick, with arms reaching 1.5×scale units
     * out and a PALE center square.
     */
    private static void star(Pixels p, float cx, float cy, float scale) {
        p.r(cx - .5f, cy - 1.5f * scale, cx + .5f, cy + 1.5f * scale, GOLD);
        p.r(cx - 1.5f * scale, cy - .5f, cx + 1.5f * scale, cy + .5f, GOLD);
        p.r(cx - .5f, cy - .5f, cx + .5f, cy + .5f, PALE);
    }

    /**
     * Receives rectangles already converted to screen coordinates, together with the depth of the
     * current layer.
     */
    @FunctionalInterface
    interface Paint {
        void rect(float left, float top, float right, float bottom, float z, int color);
    }

    /**
     * Maps grid coordinates to the screen as origin + grid × unit. With an origin x of 100 and a
     * unit of 1.5, a left edge at grid 10 lands at 115.
     */
    private static final class Pixels {
        final Paint paint;
        final float x;
        final float y;
        final float unit;
        float z;
        Pixels(Paint paint, float x, float y, float unit, float z) {
            this.paint = paint; this.x = x; this.y = y; this.unit = unit; this.z = z;
        }
        /**
         * z is the only field that changes after construction. Each call adds 0.0001 to the depth
         * passed with every rectangle that follows.
         */
        void layer() { z += 0.0001f; }
        void r(float left, float top, float right, float bottom, int color) {
            paint.rect(x + left * unit, y + top * unit, x + right * unit,
                    y + bottom * unit, z, color);
        }
    }

    private static final int OUTLINE = 0xFF132C40;
    private static final int CYAN = 0xFF68EDF1;
    private static final int CYAN_SHADE = 0xFF269FAC;
    private static final int PURPLE = 0xFFA18AED;
    private static final int PURPLE_SHADE = 0xFF6E58B5;
    private static final int PALE = 0xFFE1FDFF;
    private static final int FACE = 0xFF14243A;
    private static final int GOLD = 0xFFFFD86E;
    private static final int GOLD_SHADE = 0xFFBF8433;
}
