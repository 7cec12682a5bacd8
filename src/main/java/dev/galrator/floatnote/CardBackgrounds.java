/*
 * Turns PNG files from a dedicated config folder into registered Minecraft textures for card
 * backgrounds. files() lists candidate names, and aspectRatio() reads only image headers to size
 * cards. texture() decodes the pixels into a NativeImage, registers it, and caches the identifier
 * in an eight-slot least-recently-used map, releasing whatever it evicts. A separate single slot
 * holds one opacity-baked HUD variant at a time. Names that fail are remembered and not retried;
 * reload() releases all textures and clears these static caches.
 */
package dev.galrator.floatnote;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/** Carga los fondos PNG de las tarjetas como texturas dinámicas con una caché acotada. */
final class CardBackgrounds {
    /**
     * Largest accepted width or height in pixels, applied both to header checks and to decoded
     * images.
     */
    private static final int MAX_SIDE = 2048;
    /**
     * Access-ordered LinkedHashMap: get() moves an entry to the end, so iteration starts at the
     * least recently used name, which texture() evicts.
     */
    private static final Map<String, Identifier> TEXTURES = new LinkedHashMap<>(8, .75f, true);
    /**
     * Names that failed in either texture() variant. Both variants return null for them until
     * reload().
     */
    private static final Set<String> FAILED = new HashSet<>();
    private static Identifier hudTexture;
    private static String hudName = "";
    /**
     * The value -1 can never equal the alpha in the reuse check, which only sees 1..254, so an
     * empty slot is never reused.
     */
    private static int hudAlpha = -1;
    /**
     * Suffix that makes each registered identifier path unique. It is only ever incremented.
     */
    private static int serial;
    /**
     * Caches 0 as well as real ratios, so an invalid file is not reopened until reload().
     */
    private static final Map<String, Double> ASPECTS = new HashMap<>();

    /** Lee únicamente dimensiones del PNG validado; sin decodificar píxeles. */
    static double aspectRatio(String filename) {
        if (!validName(filename)) return 0;
        // Reads the width and height of the first image through an ImageReader without decoding
        // pixels, so 1024 x 512 gives 2.0. Symlinks, non-regular files, files above
        // FileLimits.bytes(), read errors, missing readers and out-of-range sides all give 0.
        return ASPECTS.computeIfAbsent(filename, name -> {
            try {
                Path path = folder().resolve(name);
                if (Files.isSymbolicLink(path) || !Files.isRegularFile(path)
                        || Files.size(path) > FileLimits.bytes()) return 0.0;
                try (FileImageInputStream input = new FileImageInputStream(path.toFile())) {
                    Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext()) return 0.0;
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(input);
                        int w = reader.getWidth(0), h = reader.getHeight(0);
                        return w > 0 && h > 0 && w <= MAX_SIDE && h <= MAX_SIDE ? (double) w / h : 0;
                    } finally {
                        reader.dispose();
                    }
                }
            } catch (IOException ex) {
                return 0.0;
            }
        });
    }

    private CardBackgrounds() {
    }

    /** Carpeta dedicada a los PNG opcionales de las tarjetas. */
    static Path folder() {
        return ConfigPaths.configDir().resolve("chats-flotantes-3d/backgrounds");
    }

    /** Enumera nombres válidos sin seguir enlaces ni inspeccionar subdirectorios. */
    static List<String> files() {
        try {
            // Creating the folder first lets a fresh setup list an empty directory instead of
            // failing.
            Files.createDirectories(folder());
            try (Stream<Path> paths = Files.list(folder())) {
                // Files.isRegularFile follows links, so the separate isSymbolicLink filter is what
                // excludes them. Names are sorted ignoring case, and only the first 64 are
                // returned.
                return paths.filter(Files::isRegularFile)
                        .filter(path -> !Files.isSymbolicLink(path))
                        .filter(path -> validName(path.getFileName().toString()))
                        .filter(path -> {
                            try {
                                return Files.size(path) <= FileLimits.bytes();
                            } catch (IOException ex) {
                                return false;
                            }
                        })
                        .map(path -> path.getFileName().toString())
                        .sorted(Comparator.comparing(s -> s.toLowerCase(Locale.ROOT)))
                        .limit(64)
                        .toList();
            }
        } catch (IOException ex) {
            FloatNoteClient.LOGGER.warn("No se pudo leer la carpeta de fondos PNG: {}", folder(), ex);
            return List.of();
        }
    }

    /** Devuelve la textura cacheada o la crea a partir del PNG. */
    static Identifier texture(String filename) {
        if (!validName(filename)) {
            return null;
        }
        // A hit also refreshes the entry's recency in the access-ordered map.
        Identifier cached = TEXTURES.get(filename);
        if (cached != null) {
            return cached;
        }
        if (FAILED.contains(filename)) {
            return null;
        }

        Path path = folder().resolve(filename);
        try {
            // The existence, link and size checks run before decoding, so oversized files are
            // never read.
            if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)
                    || Files.size(path) > FileLimits.bytes()) {
                throw new IOException("Archivo inexistente o mayor que el límite configurado");
            }
            BufferedImage source = readPng(path);
            NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), true);
            for (int y = 0; y < source.getHeight(); y++) {
                for (int x = 0; x < source.getWidth(); x++) {
                    // Copies the ARGB value that getRGB returns for each pixel through
                    // VersionCompat, one pixel at a time.
                    VersionCompat.setPixel(image, x, y, source.getRGB(x, y));
                }
            }
            Identifier id = Identifier.fromNamespaceAndPath("floatnote", "dynamic/card_background_" + serial++);
            DynamicTexture texture = VersionCompat.texture(image, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            TEXTURES.put(filename, id);
            // Once a ninth entry is inserted, the first entry in iteration order, the least
            // recently used, is removed and its texture released, leaving 8 registered.
            if (TEXTURES.size() > 8) {
                Iterator<Map.Entry<String, Identifier>> oldest = TEXTURES.entrySet().iterator();
                Identifier evicted = oldest.next().getValue();
                oldest.remove();
                Minecraft.getInstance().getTextureManager().release(evicted);
            }
            FloatNoteClient.LOGGER.info("Fondo PNG cargado: {} ({} x {})", filename, source.getWidth(), source.getHeight());
            return id;
        } catch (Exception ex) {
            // Any exception marks the name as failed, so later calls return null without touching
            // the disk.
            FAILED.add(filename);
            FloatNoteClient.LOGGER.warn("No se pudo cargar el fondo PNG: {}", filename, ex);
            return null;
        }
    }

    /** Variante con la opacidad aplicada al canal alfa de cada píxel.
        Se conserva aparte del cache normal para poder liberarla al atenuar o cambiar de fondo. */
    static Identifier texture(String filename, double opacity) {
        // Opacity is rounded into 0..255, and non-finite values count as 0. Zero releases the HUD
        // slot and returns null, 255 uses the shared unfaded cache, and only 1..254 builds a faded
        // copy.
        int alpha = Double.isFinite(opacity) ? Math.max(0, Math.min(255, (int) Math.round(opacity * 255))) : 0;
        if (!validName(filename) || alpha == 0) { releaseHud(); return null; }
        if (FAILED.contains(filename)) { releaseHud(); return null; }
        if (alpha == 255) { releaseHud(); return texture(filename); }
        // The single HUD slot is reused only for the same file and the same alpha; any change
        // releases it before a new one is built.
        if (hudTexture != null && filename.equals(hudName) && alpha == hudAlpha) return hudTexture;
        releaseHud();
        Path path = folder().resolve(filename);
        try {
            if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)
                    || Files.size(path) > FileLimits.bytes()) {
                throw new IOException("Archivo inexistente o mayor que el límite configurado");
            }
            BufferedImage source = readPng(path);
            NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), true);
            for (int y = 0; y < source.getHeight(); y++) for (int x = 0; x < source.getWidth(); x++) {
                int argb = source.getRGB(x, y);
                // Scales each pixel's alpha by alpha/255 with round-to-nearest and keeps RGB.
                // Opacity .5 gives alpha 128, so a pixel alpha of 100 becomes (100*128+127)/255 =
                // 50.
                int tintedAlpha = (((argb >>> 24) * alpha) + 127) / 255;
                VersionCompat.setPixel(image, x, y, (tintedAlpha << 24) | (argb & 0x00FFFFFF));
            }
            Identifier id = Identifier.fromNamespaceAndPath("floatnote", "dynamic/card_background_hud_" + serial++);
            Minecraft.getInstance().getTextureManager().register(id, VersionCompat.texture(image, false));
            hudTexture = id; hudName = filename; hudAlpha = alpha; return id;
        } catch (Exception ex) {
            // FAILED.add is true only the first time, so each failing name is logged once.
            if (FAILED.add(filename)) FloatNoteClient.LOGGER.warn("No se pudo cargar el fondo PNG del HUD: {}", filename, ex);
            return null;
        }
    }

    private static BufferedImage readPng(Path path) throws IOException {
        // Rechaza imágenes vacías o con algún lado mayor que MAX_SIDE.
        BufferedImage source = MediaImageCodec.readStill(path, MAX_SIDE);
        // Checks the decoded size here instead of relying on readStill alone to enforce it.
        if (source == null || source.getWidth() < 1 || source.getHeight() < 1
                || source.getWidth() > MAX_SIDE || source.getHeight() > MAX_SIDE) {
            throw new IOException("PNG inválido o mayor de 2048 x 2048");
        }
        return source;
    }

    /**
     * Resets the name and alpha as well, so the reuse check in texture(filename, opacity) cannot
     * return a released id.
     */
    private static void releaseHud() {
        if (hudTexture != null) Minecraft.getInstance().getTextureManager().release(hudTexture);
        hudTexture = null;
        hudName = "";
        hudAlpha = -1;
    }

    private static boolean validName(String filename) {
        // Accepts only names that CustomEffects.fileName leaves unchanged for the .png argument;
        // any name it would rewrite is rejected.
        return filename != null && !filename.isBlank()
                && filename.equals(CustomEffects.fileName(filename, ".png"));
    }

    /** Libera todas las texturas y vacía las cachés. */
    static void reload() {
        // Clearing FAILED and ASPECTS means files that failed or were already measured are read
        // again on their next use.
        releaseHud();
        for (Identifier id : new ArrayList<>(TEXTURES.values())) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        TEXTURES.clear();
        FAILED.clear();
        ASPECTS.clear();
    }
}
