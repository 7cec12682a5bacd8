/*
 * Lays out a chat message's text and images as wrapped lines and then as pages of positioned
 * items, using a width function the caller supplies for text. Text is split into words, runs of
 * horizontal whitespace and newlines; any word wider than the card is broken into grapheme
 * clusters. Chunks then flow from left to right and wrap greedily. Lines are grouped into pages by
 * a line limit and a pixel-height limit. measureLatest rebuilds the last page from as many
 * trailing lines as fit, so the newest text fills it.
 */
package dev.galrator.floatnote;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TextCardLayout {
    /**
     * Item x is measured from the left of the card. After pagination, y is measured from the top
     * of the item's page.
     */
    record Item(ChatPart part, int x, int y, int width, int height) {}
    record Layout(int width, int height, int pages, List<List<Item>> content) {}

    static Layout measure(List<ChatPart> parts, ToIntFunction<String> measure,
            int minWidth, int maxWidth, int maxLines, int stickerSize) {
        return measure(parts, measure, minWidth, maxWidth, maxLines, stickerSize,
                Integer.MAX_VALUE);
    }

    static Layout measure(List<ChatPart> parts, ToIntFunction<String> measure,
            int minWidth, int maxWidth, int maxLines, int stickerSize,
            int maxHeightPixels) {
        return measure(parts, measure, minWidth, maxWidth, maxLines, stickerSize,
                maxHeightPixels, false);
    }

    static Layout measureLatest(List<ChatPart> parts, ToIntFunction<String> measure,
            int minWidth, int maxWidth, int maxLines, int stickerSize,
            int maxHeightPixels) {
        return measure(parts, measure, minWidth, maxWidth, maxLines, stickerSize,
                maxHeightPixels, true);
    }

    private static Layout measure(List<ChatPart> parts, ToIntFunction<String> measure,
            int minWidth, int maxWidth, int maxLines, int stickerSize,
            int maxHeightPixels, boolean fillLastPage) {
        // Both widths are raised to at least 40, and minWidth is capped at maxWidth. For example,
        // minWidth 10 with maxWidth 30 becomes 40 and 40.
        maxWidth = Math.max(40, maxWidth);
        minWidth = Math.min(maxWidth, Math.max(40, minWidth));
        List<List<Item>> lines = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        List<Item> line = new ArrayList<>();
        int x = 0;
        int lineHeight = 14;
        int widest = 0;

        List<ChatPart> chunks = new ArrayList<>();
        for (ChatPart part : parts) {
            if (part.isImage()) chunks.add(part);
            else {
                // Each match is one of three kinds: a run of non-whitespace, a run of whitespace
                // that contains no newline, or a single newline.
                Matcher tokens = Pattern.compile("[^\\s]+|[^\\S\\n]+|\\n")
                        .matcher(part.text());
                while (tokens.find()) {
                    String token = tokens.group();
                    if (measure.applyAsInt(token) <= maxWidth || token.equals("\n"))
                        chunks.add(ChatPart.text(token));
                    else {
                        Matcher graphemes = Pattern.compile("\\X").matcher(token);
                        while (graphemes.find()) chunks.add(ChatPart.text(graphemes.group()));
                    }
                }
            }
        }

        for (ChatPart part : chunks) {
            boolean newline = !part.isImage() && part.text().equals("\n");
            // Text and ordinary images take 14 pixels of height, and stickers take stickerSize.
            // Images are laid out as squares.
            int h = part.isImage() ? (part.sticker() ? stickerSize : 14) : 14;
            int w = part.isImage() ? h : Math.min(maxWidth, measure.applyAsInt(part.text()));
            // A newline always ends the line. Any other chunk wraps only when the line already has
            // content, so a chunk alone on a line is never wrapped again; text chunk widths are
            // capped at maxWidth.
            if (newline || (x > 0 && x + w > maxWidth)) {
                lines.add(line); heights.add(lineHeight); widest = Math.max(widest, x);
                line = new ArrayList<>(); x = 0; lineHeight = 14;
            }
            // Whitespace at the start of a line is dropped, which removes the space left behind
            // where a wrap happened.
            if (!newline && (x != 0 || part.isImage() || !part.text().isBlank())) {
                line.add(new Item(part, x, 0, w, h));
                // Lines holding an image get two extra pixels, so a line with a 24-pixel sticker
                // is 26 pixels tall.
                x += w; lineHeight = Math.max(lineHeight, h + (part.isImage() ? 2 : 0));
            }
        }
        // Empty input still yields one empty line. A trailing newline does not add a blank line
        // after it.
        if (!line.isEmpty() || lines.isEmpty()) { lines.add(line); heights.add(lineHeight); widest = Math.max(widest, x); }

        List<List<Item>> pages = new ArrayList<>();
        List<Item> page = new ArrayList<>();
        int y = 0; int maxHeight = 0;
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            // A page ends when it holds maxLines lines (at least one) or when the next line would
            // go past maxHeightPixels. Each page still takes at least one line, even if that line
            // alone is taller.
            if (count >= Math.max(1, maxLines)
                    || (count > 0 && y + heights.get(i) > maxHeightPixels)) {
                pages.add(List.copyOf(page));
                maxHeight = Math.max(maxHeight, y);
                page.clear();
                y = 0; count = 0;
            }
            int h = heights.get(i);
            // Items are centered vertically in their line, so a 14-pixel item in a 26-pixel line
            // sits 6 pixels down.
            for (Item item : lines.get(i))
                page.add(new Item(item.part, item.x, y + (h - item.height) / 2,
                        item.width, item.height));
            y += h; count++;
        }
        pages.add(List.copyOf(page)); maxHeight = Math.max(maxHeight, y);
        if (fillLastPage && pages.size() > 1) {
            int start = lines.size();
            int used = 0;
            int lineCount = 0;
            // Walks backward from the last line while both the line limit and the height limit
            // allow. If even the last line is too tall, nothing is taken and the last page stays
            // as first paginated.
            while (start > 0 && lineCount < Math.max(1, maxLines)
                    && used + heights.get(start - 1) <= maxHeightPixels) {
                start--; used += heights.get(start); lineCount++;
            }
            if (start < lines.size()) {
                List<Item> recent = new ArrayList<>();
                int recentY = 0;
                for (int i = start; i < lines.size(); i++) {
                    int h = heights.get(i);
                    for (Item item : lines.get(i))
                        recent.add(new Item(item.part, item.x,
                                recentY + (h - item.height) / 2, item.width, item.height));
                    recentY += h;
                }
                maxHeight = Math.max(maxHeight, recentY);
                pages.set(pages.size() - 1, List.copyOf(recent));
            }
        }
        // The width is the widest line but never less than minWidth. The height is the tallest
        // page, including a rebuilt last page.
        return new Layout(Math.max(minWidth, widest), maxHeight, pages.size(),
                List.copyOf(pages));
    }
}
