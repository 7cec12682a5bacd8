/*
 * An immutable stage description: a canvas of 1..2048 per side, rectangles and labels in canvas
 * coordinates, and an image reference. The constructor turns nulls into empty values, and
 * List.copyOf throws on null elements.
 */
package dev.galrator.floatnote;

import java.util.List;

record StageView(String key, String title, int width, int height, List<StageView.Rect> rects, List<StageView.Label> labels, String image) {
    record Rect(float x, float y, float w, float h, int argb) {}
    record Label(String text, float x, float y, int argb, float scale) {}
    StageView {
        key = key == null ? "" : key; title = title == null ? "" : title;
        width = Math.max(1, Math.min(2048, width)); height = Math.max(1, Math.min(2048, height));
        rects = rects == null ? List.of() : List.copyOf(rects); labels = labels == null ? List.of() : List.copyOf(labels); image = image == null ? "" : image;
    }
}
