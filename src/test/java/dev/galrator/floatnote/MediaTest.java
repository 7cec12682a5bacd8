/*
 * Exercises the media pipeline against a real temporary config directory: parsing chat commands,
 * resolving names to files in the media folder, listing and searching the catalog, and decoding
 * GIF timing, still images and WebP. setUp must run before any test because it points
 * floatnote.configDir at the temporary directory, configures the file limit and seeds the folder
 * with good and deliberately bad entries. OPTIONS adds the alias, tags, folder and favourite
 * metadata that the catalog searches read. The static helpers build solid images, GIF frame
 * metadata and the name or delay lists used in assertions.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import javax.imageio.*;
import javax.imageio.metadata.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaTest {
    @TempDir static Path config;
    static Path folder;

    @BeforeAll static void setUp() throws Exception {
        // Must be set before ChatMedia.folder() is called so that the media folder resolves inside
        // the temporary directory.
        System.setProperty("floatnote.configDir", config.toString());
        folder = Files.createDirectories(ChatMedia.folder());
        FileLimits.configure(16);
        ImageIO.write(image(8, 8, Color.RED), "png", folder.resolve("Foto.png").toFile());
        // Text content under image names is enough, since only name resolution reads these; "mal
        // nombre.png" contains a space, which local names refuse.
        for (String name : List.of("Saludo.gif", "mal nombre.png")) Files.writeString(folder.resolve(name), "x");
        // A directory named like a gif, and next a symlink pointing outside the folder; resolve
        // must refuse both.
        Files.createDirectory(folder.resolve("carpeta.gif"));
        Files.createSymbolicLink(folder.resolve("enlace.gif"), Files.writeString(config.resolve("fuera.gif"), "x"));
        // grande.gif is sized at 17 << 20 bytes, above the limit configured here, so it is the
        // oversized case.
        try (var big = new RandomAccessFile(folder.resolve("grande.gif").toFile(), "rw")) { big.setLength(17L << 20); }
    }

    /**
     * saludo has alias hola, tags fiesta and risa, folder Juegos and the favourite flag, while
     * foto has only the tag paisaje.
     */
    static final Map<String, MediaOption> OPTIONS = Map.of("saludo", option("hola", "fiesta,risa", "Juegos", true),
            "foto", option("", "paisaje", "", false));

    static BufferedImage image(int w, int h, Color color) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel, so every pixel reads back with alpha 0xFF.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, color.getRGB());
        return image;
    }

    static MediaOption option(String alias, String tags, String dir, boolean star) {
        var o = new MediaOption(); o.alias = alias; o.tags = tags; o.folder = dir; o.favorite = star; return o;
    }

    static List<String> names(List<MediaCatalog.Item> items) { return items.stream().map(MediaCatalog.Item::name).toList(); }

    static List<Integer> delays(List<MediaImageCodec.Frame> frames) { return frames.stream().map(MediaImageCodec.Frame::delay).toList(); }

    /**
     * Lists the real folder on each call, filters it by query, folder and favourite flag, and
     * keeps only the names.
     */
    static List<String> find(String q, String dir, boolean star) { return names(MediaCatalog.filter(MediaCatalog.list(), OPTIONS, q, dir, star)); }

    @Test void parseAndResolve() {
        MediaCommand gif = MediaCommand.parse("!gif saludo");
        // A bare name gives an empty extension, and "!gif" accepts it.
        assertEquals("saludo|", gif.name() + "|" + gif.extension());
        // Surrounding spaces are trimmed and the extension is lowercased.
        assertEquals("png", MediaCommand.parse(" !imagen Foto.PNG ").extension());
        // Refused: no argument, two arguments, no command word, traversal, an extension that does
        // not match the command kind, and a non-ASCII name.
        for (String bad : List.of("!gif", "!gif a b", "hola", "!gif ../x", "!gif foto.png", "!imagen a.gif", "!gif ñ"))
            assertNull(MediaCommand.parse(bad), bad);
        // Matching against the folder ignores case, yet the source keeps the spelling on disk,
        // "Saludo.gif".
        assertEquals(new MediaCommand.Resolved("saludo", "local:Saludo.gif", "Saludo.gif"), gif.resolve(folder));
        assertEquals("local:Foto.png", MediaCommand.parse("!imagen FOTO").resolve(folder).source());
        // Refused: a gif asked for with !imagen, a directory, a symlink, a file lying outside the
        // folder, and a file over the size limit.
        for (String refused : List.of("!imagen saludo", "!gif carpeta", "!gif enlace", "!gif fuera", "!gif grande"))
            assertNull(MediaCommand.parse(refused).resolve(folder), refused);
        assertNull(new MediaCommand(gif.kind(), null, "").resolve(folder));
    }

    @Test void aliases() { // único, repetido, ninguno
        Map<String, MediaOption> one = Map.of("saludo", option("hola", "", "", false), "foto", new MediaOption());
        // Alias matching ignores case and maps to the file key, while a name that is not an alias
        // passes through unchanged.
        assertEquals("saludo", MediaCatalog.resolveName("HOLA", one));
        assertEquals("otro", MediaCatalog.resolveName("otro", one));
        MediaOption x = option("x", "", "", false);
        // Two files sharing alias "x" make it ambiguous, so it resolves to null.
        assertNull(MediaCatalog.resolveName("x", Map.of("saludo", x, "foto", x)));
        assertNotNull(new MediaCommand(MediaCommand.Kind.GIF, MediaCatalog.resolveName("hola", one), "").resolve(folder));
    }

    @Test void catalog() {
        List<MediaCatalog.Item> items = MediaCatalog.list();
        // Names are sorted and shown without extension; the directory and the symlink are left
        // out, while the oversized and badly named files are listed.
        assertEquals(List.of("foto", "grande", "mal nombre", "saludo"), names(items));
        // Indexes 0 and 3 are foto and saludo, which report no problem, while grande at index 1
        // reports one.
        assertEquals("", items.get(0).problem() + items.get(3).problem()); assertFalse(items.get(1).problem().isEmpty());
        assertEquals(List.of("Juegos"), MediaCatalog.folders(OPTIONS));
        // Tag search ignores case; a "!gif" or "!imagen" prefix limits results to that kind and
        // matches the rest against the alias or name prefix.
        assertEquals(List.of("saludo"), find("FIESTA", "", false));
        assertEquals(List.of("saludo"), find("!gif hol", "", false));
        assertEquals(List.of("foto"), find("!imagen fo", "", false));
        assertEquals(List.of("saludo"), find("", "Juegos", false));
        assertEquals(List.of("saludo"), find("", "", true));
        // The suggested command uses the alias rather than the file name.
        assertEquals("!gif hola", MediaCatalog.command(items.get(3), OPTIONS.get("saludo")));
    }

    @Test void gifTiming() throws Exception {
        Path file = config.resolve("anim.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (var out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // A 20x10 red base, then a 5x5 blue patch at (10,5) with delay 5 and background
            // disposal, then a 5x5 green patch at the origin with delay 30; GIF delays count
            // hundredths of a second.
            frame(writer, image(20, 10, Color.RED), 0, 0, 0, "none");
            frame(writer, image(5, 5, Color.BLUE), 10, 5, 5, "restoreToBackgroundColor");
            frame(writer, image(5, 5, Color.GREEN), 0, 0, 30, "none");
            writer.endWriteSequence();
        }
        List<MediaImageCodec.Frame> frames = MediaImageCodec.decode(file, 64, 10);
        // Delays come back in milliseconds: 5 becomes 50 and 30 becomes 300, and the zero delay of
        // the first frame comes back as 100.
        assertEquals(List.of(100, 50, 300), delays(frames));
        BufferedImage second = frames.get(1).image(), third = frames.get(2).image();
        // Frames are composited onto the full canvas: (12,7) lies in the blue patch and (2,2)
        // still shows the red base.
        assertEquals(0xFF0000FF, second.getRGB(12, 7)); assertEquals(0xFFFF0000, second.getRGB(2, 2));
        assertEquals(0, third.getRGB(12, 7) >>> 24); // fotograma anterior borrado al fondo
        // The green patch overlays the origin, and the red base survives at the far corner (19,0).
        assertEquals(0xFF00FF00, third.getRGB(2, 2)); assertEquals(0xFFFF0000, third.getRGB(19, 0));
        // With 10 as the second argument, the 20x10 canvas comes back as 10x5; with 2 as the
        // third, three frames become two, the last two delays summed (50 + 300 = 350).
        List<MediaImageCodec.Frame> merged = MediaImageCodec.decode(Files.readAllBytes(file), 10, 2);
        assertEquals(List.of(100, 350), delays(merged));
        assertEquals(10, merged.get(0).image().getWidth()); assertEquals(5, merged.get(0).image().getHeight());
    }

    static void frame(ImageWriter w, BufferedImage image, int left, int top, int delay, String disposal) throws Exception {
        // Starts from the writer's default metadata for this image type and merges only the
        // descriptor and the control extension, so the writer fills in every other field.
        IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
        String format = "javax_imageio_gif_image_1.0";
        meta.mergeTree(format, node(format,
                node("ImageDescriptor", "imageLeftPosition", "" + left, "imageTopPosition", "" + top,
                        "imageWidth", "" + image.getWidth(), "imageHeight", "" + image.getHeight(), "interlaceFlag", "FALSE"),
                node("GraphicControlExtension", "disposalMethod", disposal, "userInputFlag", "FALSE",
                        "transparentColorFlag", "FALSE", "delayTime", "" + delay, "transparentColorIndex", "0")));
        w.writeToSequence(new IIOImage(image, null, meta), null);
    }

    static IIOMetadataNode node(String name, Object... content) {
        IIOMetadataNode node = new IIOMetadataNode(name);
        // content mixes child nodes with attribute name and value pairs; a child uses one slot and
        // an attribute uses two, through ++i.
        for (int i = 0; i < content.length; i++)
            if (content[i] instanceof IIOMetadataNode child) node.appendChild(child);
            else node.setAttribute((String) content[i], (String) content[++i]);
        return node;
    }

    @Test void stillsAndWebp() throws Exception {
        Path png = config.resolve("fondo.png");
        ImageIO.write(image(30, 20, Color.RED), "png", png.toFile());
        // The same 30x20 image is refused when the second argument is 16 and loaded when it is 64.
        assertThrows(IOException.class, () -> MediaImageCodec.readStill(png, 16));
        BufferedImage still = MediaImageCodec.readStill(png, 64);
        // The still comes back as TYPE_INT_ARGB, whatever the source type, with its width of 30
        // unchanged.
        assertEquals(BufferedImage.TYPE_INT_ARGB + "|30", still.getType() + "|" + still.getWidth());
        // WebP sin pérdida de 1 x 1 (no hay codificador WebP)
        byte[] webp = Base64.getDecoder().decode("UklGRhoAAABXRUJQVlA4TA0AAAAvAAAAEAcQERGIiP4HAA==");
        assertEquals(1, MediaImageCodec.decode(webp, 64, 5).get(0).image().getWidth());
        // Three bytes in no known format raise IOException rather than yield an empty list.
        assertThrows(IOException.class, () -> MediaImageCodec.decode(new byte[]{1, 2, 3}, 64, 5));
    }
}
