/*
 * Turns image files or byte arrays into ARGB frames sized for textures. Both decode entry points
 * feed a shared stream path that uses the first ImageIO reader able to recognize the content.
 * Non-GIF formats yield one frame with the default delay. GIF input goes through gif, which reads
 * the metadata of every frame, composites each frame onto a logical-screen canvas according to its
 * disposal method, and merges neighbouring frames when there are more than maxFrames. readStill is
 * a separate path that checks the file size and pixel dimensions before decoding the first image
 * only, and fit is the one scaling step, also reused to copy a canvas.
 */
package dev.galrator.floatnote;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Decodifica PNG, JPG, WebP y GIF animados (fotogramas compuestos) con el lector que indique el contenido. */
final class MediaImageCodec {
    /** Fotograma listo para subir como textura; {@code delay} en milisegundos. */
    record Frame(BufferedImage image, int delay) {}

    /**
     * Position, size, delay in milliseconds and disposal method of one GIF frame, taken from its
     * image metadata.
     */
    private record GifFrame(int left, int top, int width, int height, int delay, String disposal) {}

    /**
     * Cap on how many GIF frames are read from the source, independent of maxFrames.
     */
    private static final int SOURCE_FRAMES = 3000;
    private static final int DEFAULT_DELAY = 100;

    private MediaImageCodec() {}

    static List<Frame> decode(Path file, int maxSide, int maxFrames) throws IOException {
        // The size is checked before the file is opened, so an oversized file is rejected without
        // any decoding.
        if (!FileLimits.accepts(Files.size(file)))
            throw new IOException("El archivo supera el límite configurado de " + FileLimits.megabytes() + " MB");
        // createImageInputStream can return null; reader then returns null and the shared decode
        // throws Formato no compatible.
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) { return decode(input, maxSide, maxFrames); }
    }

    static List<Frame> decode(byte[] data, int maxSide, int maxFrames) throws IOException {
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) { return decode(input, maxSide, maxFrames); }
    }

    /** Primer fotograma en ARGB o null si el formato no se reconoce; comprueba tamaño y dimensiones antes de decodificar. */
    static BufferedImage readStill(Path file, int maxSide) throws IOException {
        if (!FileLimits.accepts(Files.size(file)))
            throw new IOException("Archivo mayor que el límite configurado de " + FileLimits.megabytes() + " MB");
        try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
            ImageReader reader = reader(input);
            if (reader == null) return null;
            try {
                // seekForwardOnly and ignoreMetadata are both true because only image 0 is read.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                // Width and height are asked of the reader before read(0) decodes the pixels, so
                // an image that exceeds maxSide on either side is refused first.
                if (width > maxSide || height > maxSide)
                    throw new IOException("Imagen de " + width + " x " + height + ", mayor de " + maxSide + " x " + maxSide);
                // Passing Integer.MAX_VALUE turns fit into a plain ARGB conversion at full size,
                // because the scale is capped at 1.
                return fit(reader.read(0), Integer.MAX_VALUE);
            } finally { reader.dispose(); }
        }
    }

    private static ImageReader reader(ImageInputStream input) {
        if (input == null) return null;
        Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
        // Only the first matching reader is used; an empty iterator means the format is not
        // recognized.
        return readers.hasNext() ? readers.next() : null;
    }

    private static List<Frame> decode(ImageInputStream input, int maxSide, int maxFrames) throws IOException {
        ImageReader reader = reader(input);
        if (reader == null) throw new IOException("Formato no compatible");
        try {
            // Backward seeking and metadata are both kept because the GIF path reads metadata for
            // every index and then reads frames again by index.
            reader.setInput(input, false, false);
            // maxFrames is raised to at least 1 so that the grouping in gif never divides by zero.
            if ("gif".equalsIgnoreCase(reader.getFormatName())) return gif(reader, maxSide, Math.max(1, maxFrames));
            return List.of(new Frame(fit(reader.read(0), maxSide), DEFAULT_DELAY));
        } finally { reader.dispose(); }
    }

    /** Compone cada fotograma sobre la pantalla lógica y agrupa fotogramas vecinos sin cambiar la duración total. */
    private static List<Frame> gif(ImageReader reader, int maxSide, int maxFrames) throws IOException {
        List<GifFrame> source = new ArrayList<>();
        // Metadata is read index by index until the reader throws IndexOutOfBoundsException past
        // the last frame, or until SOURCE_FRAMES entries have been collected.
        try {
            while (source.size() < SOURCE_FRAMES) source.add(gifFrame(reader.getImageMetadata(source.size())));
        } catch (IndexOutOfBoundsException end) { /* fin del GIF */ }
        if (source.isEmpty()) throw new IOException("GIF sin fotogramas");
        int width = 0, height = 0;
        // The fallback canvas size is the furthest right and bottom edge of any frame: a frame at
        // left 10 with width 50 makes the canvas at least 60 wide.
        for (GifFrame f : source) { width = Math.max(width, f.left() + f.width()); height = Math.max(height, f.top() + f.height()); }
        IIOMetadata stream = reader.getStreamMetadata();
        Node screen = child(stream == null ? null : stream.getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        // A positive logical screen size in the stream metadata replaces the computed bounds.
        if (number(screen, "logicalScreenWidth") > 0 && number(screen, "logicalScreenHeight") > 0) {
            width = number(screen, "logicalScreenWidth"); height = number(screen, "logicalScreenHeight");
        }
        if (width < 1 || height < 1) throw new IOException("GIF sin dimensiones");
        // One output frame per group: 10 source frames with maxFrames 4 give 4 groups.
        int groups = Math.min(maxFrames, source.size());
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        List<Frame> frames = new ArrayList<>();
        for (int g = 0; g < groups; g++) {
            // Integer division splits the source into contiguous groups. For 10 frames and 4
            // groups, g = 0..3 gives [0,2), [2,5), [5,7) and [7,10). The long cast keeps g * size
            // from overflowing.
            int start = (int) ((long) g * source.size() / groups), end = (int) ((long) (g + 1) * source.size() / groups);
            int delay = 0;
            for (int i = start; i < end; i++) {
                GifFrame f = source.get(i);
                // For restoreToPrevious, a copy of the canvas is taken before drawing and put back
                // afterwards, so the next frame starts from the earlier state.
                BufferedImage previous = "restoreToPrevious".equals(f.disposal()) ? copy(canvas) : null;
                Graphics2D graphics = canvas.createGraphics();
                try {
                    // Every source frame is drawn onto the same canvas, even frames that are not
                    // kept, so later groups show the fully composited state.
                    graphics.drawImage(reader.read(i), f.left(), f.top(), null);
                    // Only the group's first frame is kept, scaled by fit. The snapshot is taken
                    // before the disposal step, so it shows the frame as displayed; its delay is
                    // filled in once the group ends.
                    if (i == start) frames.add(new Frame(fit(canvas, maxSide), 0));
                    // restoreToBackgroundColor clears the frame's rectangle to transparent instead
                    // of painting a background colour.
                    if ("restoreToBackgroundColor".equals(f.disposal())) {
                        graphics.setComposite(AlphaComposite.Clear);
                        graphics.fillRect(f.left(), f.top(), f.width(), f.height());
                    }
                } finally { graphics.dispose(); }
                if (previous != null) canvas = previous;
                delay += f.delay();
            }
            // frames.get(g) is this group's snapshot because each group adds exactly one frame. It
            // takes the sum of its members' delays, so the total duration is unchanged: delays of
            // 100, 100 and 50 in one group give 250 ms.
            frames.set(g, new Frame(frames.get(g).image(), delay));
        }
        return frames;
    }

    private static GifFrame gifFrame(IIOMetadata metadata) {
        Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
        Node image = child(root, "ImageDescriptor"), control = child(root, "GraphicControlExtension");
        // delayTime is in hundredths of a second, so 5 becomes 50 ms; a missing control extension
        // gives 0 and therefore the default delay.
        int delay = number(control, "delayTime") * 10;
        // A frame without a control extension gets the disposal none; a control extension without
        // the attribute gives an empty string, which matches neither disposal check in gif.
        String disposal = control == null ? "none" : attribute(control, "disposalMethod");
        // Retardos casi nulos se muestran a 100 ms, como en los navegadores
        return new GifFrame(number(image, "imageLeftPosition"), number(image, "imageTopPosition"),
                number(image, "imageWidth"), number(image, "imageHeight"), delay < 20 ? DEFAULT_DELAY : delay, disposal);
    }

    /**
     * Returns the first direct child with the given node name, or null. A null parent is allowed,
     * so lookups can be chained.
     */
    private static Node child(Node parent, String name) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (name.equals(node.getNodeName())) return node;
        return null;
    }

    private static String attribute(Node node, String name) {
        NamedNodeMap attributes = node == null ? null : node.getAttributes();
        Node value = attributes == null ? null : attributes.getNamedItem(name);
        return value == null ? "" : value.getNodeValue();
    }

    /**
     * A missing or non-numeric attribute reads as 0.
     */
    private static int number(Node node, String name) {
        try { return Integer.parseInt(attribute(node, name)); } catch (NumberFormatException ex) { return 0; }
    }

    private static BufferedImage copy(BufferedImage image) { return fit(image, Integer.MAX_VALUE); }

    /** Copia ARGB reducida para caber en maxSide x maxSide, conservando la proporción. */
    private static BufferedImage fit(BufferedImage image, int maxSide) {
        if (image == null) return null;
        // The scale never exceeds 1, so images are only ever reduced: a 400 x 200 image with
        // maxSide 100 gets scale 0.25 and becomes 100 x 50.
        double scale = Math.min(1.0, maxSide / (double) Math.max(image.getWidth(), image.getHeight()));
        // At least 1 pixel on each side, so a very thin image still yields a valid BufferedImage.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally { graphics.dispose(); }
        return result;
    }
}
