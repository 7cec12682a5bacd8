/*
 * Renders a StageView into an ARGB image, and adjusts finished images for opacity and rotation.
 * paint shrinks the view so that its longer side is at most 1024 pixels, then draws in view
 * coordinates. It draws rectangles first, then an optional background image fitted inside a
 * margin, then text labels, so each later layer covers the earlier ones. transform makes a new
 * image large enough to hold the rotated input with the opacity applied, or returns the input
 * itself when nothing would change.
 */
package dev.galrator.floatnote;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.function.UnaryOperator;

final class StageRasterizer {
    /**
     * Draws the labels with their text unchanged.
     */
    static BufferedImage paint(StageView view, BufferedImage background) {
        return paint(view, background, UnaryOperator.identity());
    }

    static BufferedImage paint(StageView view, BufferedImage background, UnaryOperator<String> translate) {
        // The factor is capped at 1, so small views are never enlarged; a 2048x1024 view gives 0.5
        // and a 1024x512 image.
        double fit = Math.min(1, 1024.0 / Math.max(view.width(), view.height()));
        int w = Math.max(1, (int) Math.round(view.width() * fit));
        int h = Math.max(1, (int) Math.round(view.height() * fit));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // Scaling by w/width instead of by fit absorbs the rounding, so view coordinates land
            // exactly on the image edges.
            g.scale((double) w / view.width(), (double) h / view.height());
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Only the first 4096 rectangles are drawn; summing the four floats lets one isFinite
            // check reject a NaN or infinite value in any of them.
            for (StageView.Rect r : view.rects().stream().limit(4096).toList()) {
                if (!Float.isFinite(r.x() + r.y() + r.w() + r.h()) || r.w() <= 0 || r.h() <= 0) continue;
                g.setColor(new Color(r.argb(), true));
                g.fill(new Rectangle2D.Float(r.x(), r.y(), r.w(), r.h()));
            }
            if (background != null && view.width() > 24 && view.height() > 60) {
                // The background box is inset 12 on the left and right, 36 at the top and 24 at
                // the bottom.
                int availableWidth = view.width() - 24, availableHeight = view.height() - 60;
                // A single scale keeps the aspect ratio and fits the whole image; a 400x200 image
                // in a 200x200 box scales by 0.5 to 200x100 and is centred with 50 spare above it.
                double scale = Math.min((double) availableWidth / background.getWidth(), (double) availableHeight / background.getHeight());
                int drawWidth = Math.max(1, (int) Math.round(background.getWidth() * scale));
                int drawHeight = Math.max(1, (int) Math.round(background.getHeight() * scale));
                int x = 12 + (availableWidth - drawWidth) / 2, y = 36 + (availableHeight - drawHeight) / 2;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(background, x, y, drawWidth, drawHeight, null);
            }
            for (StageView.Label label : view.labels().stream().limit(128).toList()) {
                if (!Float.isFinite(label.x() + label.y() + label.scale())) continue;
                g.setColor(new Color(label.argb(), true));
                // The font size is 10 times the label scale, kept within 6..96.
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, Math.max(6, Math.min(96, Math.round(10 * label.scale())))));
                String raw = label.text() == null ? "" : label.text();
                // Translation runs before ChatMessage.cleanPart, so the translated text is what
                // gets cleaned.
                String text = ChatMessage.cleanPart(translate == null ? raw : translate.apply(raw), 1_000);
                // label.y is the top of the text; adding the ascent gives the baseline that
                // drawString expects.
                int y = Math.round(label.y()) + g.getFontMetrics().getAscent();
                // The split yields at most 20 pieces, and each line is drawn one font height below
                // the last.
                for (String line : text.split("\n", 20)) { g.drawString(line, label.x(), y); y += g.getFontMetrics().getHeight(); }
            }
        } finally { g.dispose(); }
        return image;
    }

    /**
     * Returns a new image holding the rotated input, with its opacity scaled by the given value.
     */
    static BufferedImage transform(BufferedImage input, double opacity, double rotation) {
        if (input == null) return null;
        // Near-full opacity together with near-zero rotation returns the same instance, not a new
        // image.
        if (opacity >= .999 && Math.abs(rotation) < .01) return input;
        double radians = Math.toRadians(rotation), sin = Math.abs(Math.sin(radians)), cos = Math.abs(Math.cos(radians));
        // These are the bounds of the rotated rectangle; a 100x50 input turned 90 degrees needs
        // about 50x100.
        int w = Math.max(1, (int) Math.ceil(input.getWidth() * cos + input.getHeight() * sin));
        int h = Math.max(1, (int) Math.ceil(input.getHeight() * cos + input.getWidth() * sin));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, opacity))));
            // Moving the origin to the output's centre and rotating there makes the centred input
            // turn about its own middle.
            g.translate(w / 2.0, h / 2.0); g.rotate(radians); g.drawImage(input, -input.getWidth() / 2, -input.getHeight() / 2, null);
        } finally { g.dispose(); }
        return out;
    }
}
