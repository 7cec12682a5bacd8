/*
 * Draws the client's heads-up layer each frame, in this order: message cards, direction hint
 * labels, timed command media, then studio panels, so later layers paint over earlier ones. render
 * is the only entry point and returns early when the config is missing or disabled, the emergency
 * flag is set, no world is loaded, the HUD is hidden or any screen is open. Message cards are
 * skipped when the display mode is "WORLD". Each helper reads the shared client and its config and
 * turns fractional positions into pixels using the GUI width and height.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class HudOverlay {
    private HudOverlay() {
    }

    static void render(GuiGraphicsExtractor g, FloatNoteClient client) {
        Minecraft mc = Minecraft.getInstance();
        // The client and its config are tested before any of their fields are read, so a null
        // client or config returns quietly instead of failing.
        if (client == null || client.config == null || !client.config.enabled || client.emergency || mc.level == null
                || mc.gui.hud.isHidden())
            return;
        if (mc.gui.screen() != null)
            return;
        var cfg = client.config;
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        long now = System.currentTimeMillis();
        if (!"WORLD".equals(cfg.displayMode))
            drawMessages(g, client, cfg, sw, sh, now);
        for (var hint : client.directionHints()) {
            // Hint positions are fractions of the GUI size; for example x 0.5 on a 640-wide GUI
            // lands at 320.
            int x = (int) (hint.x() * sw);
            int y = (int) (hint.y() * sh);
            // The dark backing box is 70 pixels wide but is cut at the right screen edge.
            g.fill(x - 2, y - 2, Math.min(sw, x + 70), y + 11, 0xa0081320);
            g.text(Minecraft.getInstance().font, hint.text(), x, y, hint.color());
        }
        // Reached only when none of the early returns fired, so drag handling pauses while a
        // screen is open or the HUD is hidden.
        client.updateHudDrag(mc);
        drawCommandMedia(g, client, sw, sh, now);
        drawStudio(g, client, sw, sh, now);
    }

    /**
     * Studio panels placed in "HUD" or "BOTH" mode are drawn in one of three ways: a blank-source
     * mascot is painted by StudioPet, a panel whose source texture is ready is drawn as an image,
     * and anything else becomes a text card with wrapped rows and optional progress bars.
     */
    private static void drawStudio(GuiGraphicsExtractor g, FloatNoteClient client, int sw, int sh, long now) {
        Font font = Minecraft.getInstance().font;
        for (StudioPanels.Panel panel : StudioPanels.collect(client.config, now)) {
            if (!"HUD".equals(panel.place().mode) && !"BOTH".equals(panel.place().mode)) continue;
            // Scaled width is capped by the screen; for example width 200 at scale 1.5 gives 300,
            // which becomes 238 on a 250-wide GUI.
            int width = Math.min(sw - 12, (int) (panel.place().width * panel.place().scale));
            // Math.max is applied last, so a panel wider than the screen still starts at x 4.
            int x = Math.max(4, Math.min(sw - width - 4, (int) (sw * panel.place().x)));
            // Each unit of bounce moves the panel 30 pixels down, and y is capped at sh - 40.
            int y = Math.max(4, Math.min(sh - 40, (int) (sh * panel.place().y + panel.bounce() * 30.0)));
            if ("mascot".equals(panel.key()) && panel.source().isBlank()) {
                // The mascot is a square at least 16 pixels wide and no wider than the panel or
                // the screen height minus 8, and x and y are clamped again so the whole square
                // fits.
                int size = Math.max(16, Math.min(width, sh - 8));
                x = Math.max(4, Math.min(sw - size - 4, x));
                y = Math.max(4, Math.min(sh - size - 4, y));
                StudioCommunity.Mascot mascot = StudioCommunity.instance().mascot(now, client.config.community);
                String mood = mascot == null ? "IDLE" : mascot.mood();
                // StudioPet paints through a callback with fractional corners, which are rounded
                // to whole pixels here; the z argument is not used.
                StudioPet.paint((x0, y0, x1, y1, z, color) -> g.fill(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), color),
                        x, y, size, size, 0, mood, now);
                continue;
            }
            if (!panel.source().isBlank()) {
                // A null texture falls through to the text card below.
                Identifier image = client.media.texture(panel.source(), now, true);
                if (image != null) {
                    // The aspect ratio is floored at 0.2, so a width of 200 gives at most 1000
                    // pixels of height, which is then capped by the space left below y.
                    int height = Math.min(sh - y - 4, (int) (width / Math.max(.2, client.media.aspectRatio(panel.source()))));
                    HistoryImages.drawRect(g, image, x, y, width, height);
                    continue;
                }
            }
            // 24 covers the title strip, since rows start at y + 19, plus bottom padding.
            int height = 24;
            for (StudioPanels.Row row : panel.rows()) {
                // Ceiling division of text width by usable width (width - 16), kept to 1 to 4
                // lines; for example text 250 wide on a 116-wide panel gives (250 + 99) / 100 = 3.
                int lines = Math.min(4, Math.max(1, (font.width(row.text()) + width - 17) / (width - 16)));
                // A negative fraction means the row has no bar; otherwise 5 more pixels are added
                // for it.
                height += lines * 11 + (row.fraction() >= 0 ? 5 : 0);
            }
            height = Math.min(height, sh - y - 4);
            g.fill(x, y, x + width, y + height, 0xde101824);
            g.fill(x, y, x + 3, y + height, panel.color());
            g.text(font, font.plainSubstrByWidth(panel.title(), width - 14), x + 8, y + 5, panel.color());
            int cursor = y + 19;
            for (StudioPanels.Row row : panel.rows()) {
                String rest = row.text();
                int lines = 0;
                // Wraps by taking the longest prefix that fits, stopping after 4 lines or when the
                // next line would cross the card bottom. The empty-prefix break stops an endless
                // loop when even one character is too wide.
                while (!rest.isEmpty() && lines++ < 4 && cursor + 10 < y + height) {
                    String line = font.plainSubstrByWidth(rest, width - 16);
                    if (line.isEmpty()) break;
                    g.text(font, line, x + 8, cursor, 0xfff4f7fa);
                    rest = rest.substring(line.length());
                    cursor += 11;
                }
                if (row.fraction() >= 0 && cursor + 4 < y + height) {
                    g.fill(x + 8, cursor, x + width - 8, cursor + 3, 0xff293d50);
                    // The filled part is proportional to the fraction; for example a usable width
                    // of 200 at 0.25 fills 50 pixels.
                    g.fill(x + 8, cursor, x + 8 + (int) ((width - 16) * row.fraction()), cursor + 3, panel.color());
                    cursor += 5;
                }
            }
        }
    }

    /**
     * Message cards are laid out in unscaled units because the pose is scaled before drawing. The
     * method picks as many active entries as fit the screen height and draws them top-down from a
     * clamped y.
     */
    private static void drawMessages(GuiGraphicsExtractor g, FloatNoteClient client,
                                     ModConfig cfg, int sw, int sh, long now) {
        var entries = client.hudFeed.active(now, cfg.hudDurationSeconds, cfg.hudMaxMessages);
        if (entries.isEmpty()) return;
        Font font = Minecraft.getInstance().font;
        double scale = cfg.hudScale;
        int unscaledWidth = (int) ((sw - 12) / scale);
        // The card width never exceeds the configured width, but it stays at least 120 even on a
        // narrow screen.
        int width = Math.min(cfg.hudWidth, Math.max(120, unscaledWidth));
        int maxX = (int) (sw / scale) - width;
        // hudX is a fraction of the screen; for example sw 400, hudX 0.5 and scale 2 give x 100 in
        // unscaled units, clamped so the card stays on screen.
        int x = Math.max(0, Math.min((int) (sw * cfg.hudX / scale), maxX));
        int maxHeight = Math.max(30, (int) (sh / scale) - 8);
        int total = 0;
        var visible = new ArrayList<HudFeed.Entry>();
        // Walks from the last entry backward and inserts each kept card at the front, so cards
        // keep their list order and the last entries win when space runs out.
        for (int i = entries.size() - 1; i >= 0; i--) {
            String text = entries.get(i).message().text();
            if (text.isBlank()) text = "[Imagen]";
            int lines = Math.min(font.split(Component.literal(text), width - 20).size(), cfg.maxTextLines);
            // 27 is the card height of 22 used below plus the 5-pixel gap added after each card,
            // with at most 6 body lines.
            int height = 27 + Math.min(lines, 6) * 11;
            // The first card measured is always kept, even when it alone is taller than maxHeight.
            if (total + height > maxHeight && !visible.isEmpty()) break;
            total += height;
            visible.add(0, entries.get(i));
        }
        // y is pulled up so the whole measured stack ends 4 units above the bottom, and it never
        // goes above 4.
        int y = Math.max(4, Math.min((int) (sh * cfg.hudY / scale), (int) (sh / scale) - total - 4));
        g.pose().pushMatrix();
        g.pose().scale((float) scale, (float) scale);
        // The finally block pops the matrix even if drawing throws, so the pose stack stays
        // balanced.
        try {
            Identifier backgroundImage = CardBackgrounds.texture(cfg.hudBackgroundImageFile, cfg.hudBackgroundOpacity);
            for (var entry : visible) {
            var message = entry.message();
            String header = (cfg.hudShowPlatform ? message.platform().label + " · " : "")
                    + (message.simulated() ? message.testLabel() + " " : "") + message.user();
            if (!message.badgeLabel().isBlank() && !message.simulated()) header += " · " + message.badgeLabel();
            if (cfg.showChannelName && !message.channel().isBlank()) header += " · " + message.channel();
            String body = message.text().isBlank() ? "[Imagen]" : message.text();
            var bodyLines = font.split(Component.literal(body), width - 20);
            int lines = Math.min(bodyLines.size(), cfg.maxTextLines);
            int height = 22 + Math.min(lines, 6) * 11;
            // Checked again while drawing, because a kept card may still run past the bottom.
            if (y + height > sh / scale - 4) break;
            int accent = cfg.cardColor(message.priority(), message.platform(), now);
            drawBackground(g, backgroundImage, cfg, x, y, width, height);
            g.fill(x, y, x + 3, y + height, accent);
            int textX = x + 9;
            if (cfg.hudShowPlatform) {
                // The icon path comes from the platform enum name; Locale.ROOT keeps the
                // lowercasing the same in every locale.
                Identifier icon = Identifier.fromNamespaceAndPath("floatnote", "textures/gui/" + message.platform().name().toLowerCase(Locale.ROOT) + ".png");
                HistoryImages.draw(g, icon, x + 8, y + 3, 14);
                textX += 17;
            }
            // The header gets the width left after the text offset, minus 6 pixels of right
            // padding.
            g.text(font, fitHeader(font, header, width - (textX - x) - 6), textX, y + 5, accent);
            for (int i = 0; i < Math.min(lines, 6); i++) {
                g.text(font, bodyLines.get(i), x + 9, y + 17 + i * 11, 0xfff4f7fa);
            }
            y += height + 5;
        }
        } finally {
            g.pose().popMatrix();
        }
    }

    /**
     * Removes one code point at a time from the end until the text plus the ellipsis fits, so
     * surrogate pairs are never split; if nothing fits, only the ellipsis is returned.
     */
    private static String fitHeader(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        String ellipsis = "…";
        while (!text.isEmpty() && font.width(text + ellipsis) > width) {
            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        }
        return text + ellipsis;
    }

    private static void drawBackground(GuiGraphicsExtractor g, Identifier image, ModConfig config,
                                       int x, int y, int width, int height) {
        int color;
        try {
            // The first character is skipped, so "#203040" parses as 0x203040; a null, short or
            // non-hex value falls back to the default color.
            color = Integer.parseInt(config.hudBackgroundColor.substring(1), 16);
        } catch (RuntimeException ignored) {
            color = 0x101824;
        }
        // Opacity becomes an alpha byte; for example 0.5 rounds to 128, giving a fill of
        // 0x80203040.
        int alpha = (int) Math.round(config.hudBackgroundOpacity * 255.0);
        // An image replaces the colour fill, and with no image an alpha of 0 draws nothing.
        if (image != null) {
            HistoryImages.drawRect(g, image, x, y, width, height);
        } else if (alpha > 0) {
            g.fill(x, y, x + width, y + height, (alpha << 24) | color);
        }
    }

    private static void drawCommandMedia(GuiGraphicsExtractor g, FloatNoteClient client,
                                         int sw, int sh, long now) {
        // Items whose texture is not loaded yet are skipped for this frame.
        for (HudMedia item : client.activeHudMedia(now)) {
            Identifier texture = client.media.texture(item.source(), now, true);
            if (texture == null) continue;
            // Local sources map to their lowercase file name without the "local:" prefix and
            // extension, for example "local:Clip.PNG" becomes "clip", to look up per-file options.
            String fileName = item.source().startsWith("local:")
                    ? item.source().substring(6, item.source().lastIndexOf('.')).toLowerCase(Locale.ROOT)
                    : "";
            MediaOption option = client.config.mediaOptions.getOrDefault(fileName, new MediaOption());
            boolean cinema = item.source().startsWith("local:")
                    && "CINEMA".equals(option.effectivePlacement(client.config.mediaDefaultPlacement));
            // fade rises from 0 to 1 over the first 300 ms and falls back to 0 over the last 300
            // ms; for example 150 ms after birth it is 0.5.
            double fade = Math.max(0, Math.min(1, Math.min((now - item.born()) / 300.0,
                    (item.expires() - now) / 300.0)));
            HudMedia visual = item;
            if (cinema) {
                // Cinema mode darkens the whole screen up to alpha 170 and grows the image from
                // 1.875 to 2.5 times its size as fade goes from 0 to 1.
                int alpha = (int) (170 * fade);
                g.fill(0, 0, sw, sh, alpha << 24);
                visual = new HudMedia(item.source(), item.x(), item.y(),
                        item.size() * 2.5 * (0.75 + fade * 0.25), item.born(), item.expires());
            }
            var bounds = HudMediaLayout.bounds(visual, sw, sh, client.media.aspectRatio(item.source()));
            HistoryImages.drawRect(g, texture, bounds.x(), bounds.y(), bounds.width(), bounds.height());
        }
    }
}
