/*
 * Works out on-screen geometry for HUD media. cinema checks the configured placement for local
 * sources, visual enlarges cinema items with a fade-in and fade-out scale, and bounds turns
 * fractional position and scale into a pixel rectangle that fits the screen.
 */
package dev.galrator.floatnote;

import java.util.Locale;

final class HudMediaLayout {
    private HudMediaLayout() {
    }

    record Bounds(int x, int y, int width, int height) {
        /**
         * Edges count as inside.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }
    }

    static boolean cinema(HudMedia item, ModConfig config) {
        if (!item.source().startsWith("local:")) return false;
        // The name is the text between the six-character prefix and the last dot, lower-cased, and
        // is looked up in the per-media options; a missing option falls back to a new MediaOption
        // resolved with the default placement.
        String name = item.source().substring(6, item.source().lastIndexOf('.')).toLowerCase(Locale.ROOT);
        return "CINEMA".equals(config.mediaOptions.getOrDefault(name, new MediaOption())
                .effectivePlacement(config.mediaDefaultPlacement));
    }

    static HudMedia visual(HudMedia item, ModConfig config, long now) {
        if (!cinema(item, config)) return item;
        // t rises from 0 to 1 over the first 300 ms and falls back over the last 300 ms. Example:
        // 150 ms after born, t is 0.5 and the size becomes size * 2.5 * 0.875 = 2.1875 * size.
        double t = Math.max(0, Math.min(1, Math.min((now - item.born()) / 300.0, (item.expires() - now) / 300.0)));
        return new HudMedia(item.source(), item.x(), item.y(),
                item.size() * 2.5 * (0.75 + t * 0.25), item.born(), item.expires());
    }

    static Bounds bounds(HudMedia item, int screenWidth, int screenHeight, double aspect) {
        int sw = Math.max(1, screenWidth);
        int sh = Math.max(1, screenHeight);
        // The aspect ratio is clamped to 0.2..5, and a non-finite ratio becomes 1.
        double ratio = Double.isFinite(aspect) ? Math.max(0.2, Math.min(5.0, aspect)) : 1.0;
        double desiredWidth = Math.max(48.0, sw * 0.28 * item.size());
        // Shrinks the width so the box fits within 80% of the screen's width and height. Example:
        // on a 1000x500 screen with size 1 and aspect 16/9, the desired width is 280, the factor
        // is 1, the width is 280 and the height is 158.
        double factor = Math.min(1.0, Math.min(sw * 0.80 / desiredWidth, sh * 0.80 * ratio / desiredWidth));
        int width = Math.max(1, (int) Math.round(desiredWidth * factor));
        int height = Math.max(1, (int) Math.round(width / ratio));
        // Centers the box on the fractional position, then clamps it so it stays fully on screen;
        // in the example above, x = 0.5 gives 500 - 140 = 360.
        int x = Math.max(0, Math.min(sw - width,
                (int) Math.round((sw * item.x()) - width / 2.0)));
        int y = Math.max(0, Math.min(sh - height,
                (int) Math.round((sh * item.y()) - height / 2.0)));
        return new Bounds(x, y, width, height);
    }
}
