/*
 * Loads PNG particle textures, from bundled resources or from files in the config particles
 * folder, recolours and shrinks them into registered dynamic textures, spawns short-lived
 * particles around an impact point, and draws them as quads that face the camera. spawn and
 * preview both go through loadTexture, which caches one texture per name and colour setting.
 * render reads the shared particle list each frame to age, move, fade and drop particles. Cache
 * eviction skips textures that live particles still use, and reload or close releases every
 * texture and empties both collections. Folder listing and sound playback are static helpers.
 */
package dev.galrator.floatnote;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class CustomEffects implements AutoCloseable {
    static void stopSounds() { LocalAudio.stop(); }
    /**
     * One live particle: start position, velocity in world units per second, birth time in epoch
     * milliseconds, lifetime in milliseconds, and gravity already scaled for the quadratic drop in
     * render.
     */
    private record Particle(
        Vec3 position, Vec3 velocity, Identifier texture, long born, long lifetimeMillis, float size,
        float opacity, float glow, double gravity
    ) {}
    record ParticleSettings(
        double brightness, double saturation, double hue, double opacity, double glow, double size, double lifetime,
        double speed, double expansion, double gravity, ParticleDispersion dispersion
    ) {}

    /**
     * Kept in spawn order, so the oldest particles come off the front when the cap of 256 is
     * passed.
     */
    private final List<Particle> particles = new ArrayList<>();
    /**
     * Keyed by name plus colour settings; insertion order lets eviction drop the oldest unused
     * entry first.
     */
    private final Map<String, Identifier> textures = new LinkedHashMap<>();
    /**
     * Goes up for each texture built and is never reset, not even by reload, so each registered id
     * is new.
     */
    private int serial;

    /**
     * For example, Platform.TWITCH gives builtin:twitch, which bundledPath maps to twitch.png
     * under the particles resource folder.
     */
    static String bundledName(Platform platform) { return "builtin:" + platform.name().toLowerCase(Locale.ROOT); }

    /**
     * Maps reserved particle names to classpath resource paths; null means the name is looked up
     * as a user file instead.
     */
    private static String bundledPath(String name) {
        if (FeaturedStreamer.WHITE_CROW_PARTICLE.equals(name)) return "/assets/floatnote/textures/particles/whitecrow89z.png";
        if (FeaturedStreamer.CROW_PLUMA_PARTICLE.equals(name)) return "/assets/floatnote/textures/particles/crow_pluma.png";
        if (FeaturedStreamer.CHIIBRITA_PARTICLE.equals(name)) return "/assets/floatnote/textures/particles/chiibrita.png";
        if (FeaturedStreamer.MULTIMEX_PARTICLE.equals(name)) {
            return "/assets/floatnote/textures/particles/eclipse_lunar_naraja.png";
        }
        if (FeaturedStreamer.PANFLINA_PARTICLE.equals(name)) return "/assets/floatnote/textures/particles/panflina.png";
        if (FeaturedStreamer.TECNIKERO_PARTICLE.equals(name)) return "/assets/floatnote/textures/particles/tecnikero.png";
        for (Platform platform : Platform.values()) {
            if (bundledName(platform).equals(name)) {
                return "/assets/floatnote/textures/particles/" + platform.name().toLowerCase(Locale.ROOT) + ".png";
            }
        }
        return null;
    }

    static Path particleFolder() { return ConfigPaths.configDir().resolve("chats-flotantes-3d/particles"); }

    static Path soundFolder() { return ConfigPaths.configDir().resolve("chats-flotantes-3d/sounds"); }

    /**
     * Returns the trimmed name when it is a plain file name ending in the given lowercase suffix.
     * It returns an empty string for null, blank, longer than 160 characters, . or .., a slash,
     * backslash or control character, or another extension. For example, " Chat.PNG " with ".png"
     * gives "Chat.PNG".
     */
    static String fileName(String name, String suffix) {
        if (name == null) return "";
        String trimmed = name.trim();
        if (trimmed.isEmpty() || trimmed.length() > 160 ||
            trimmed.equals(".") || trimmed.equals("..") ||
            trimmed.indexOf('/') >= 0 || trimmed.indexOf('\\') >= 0 ||
            trimmed.chars().anyMatch(Character::isISOControl) ||
            !trimmed.toLowerCase(Locale.ROOT).endsWith(suffix)) return "";
        return trimmed;
    }

    private static Path validFile(Path folder, String name, String suffix) {
        // Requiring equality with the cleaned name also rejects names with leading or trailing
        // spaces.
        if (!name.equals(fileName(name, suffix))) return null;
        Path path = folder.resolve(name);
        try {
            // Symbolic links and files above FileLimits.bytes() are refused, and an I/O error
            // while checking counts as not found.
            return Files.isRegularFile(path) && !Files.isSymbolicLink(path) &&
                Files.size(path) <= FileLimits.bytes() ? path : null;
        } catch (IOException ex) { return null; }
    }

    static List<String> particleFiles() { return availableFiles(particleFolder(), ".png"); }

    /**
     * Each suffix is listed separately, each capped at 256. The lists are then merged, sorted
     * again without regard to case and cut to 256 names in total.
     */
    static List<String> soundFiles() {
        ArrayList<String> files = new ArrayList<>(availableFiles(soundFolder(), ".wav"));
        files.addAll(availableFiles(soundFolder(), ".mp3"));
        files.sort(String.CASE_INSENSITIVE_ORDER);
        return files.stream().limit(256L).toList();
    }

    private static List<String> availableFiles(Path folder, String suffix) {
        try {
            // Creating the folder first means a fresh install yields an empty list instead of an
            // error.
            Files.createDirectories(folder);
            try (Stream<Path> files = Files.list(folder)) {
                return files.filter(Files::isRegularFile).filter(path -> !Files.isSymbolicLink(path))
                    .filter(path -> !fileName(path.getFileName().toString(), suffix).isBlank())
                    .filter(path -> {
                        // A file whose size cannot be read is left out rather than failing the
                        // whole listing.
                        try { return Files.size(path) <= FileLimits.bytes(); }
                        catch (IOException ex) { return false; }
                    }).map(path -> path.getFileName().toString())
                    .sorted(Comparator.comparing(String::toLowerCase)).limit(256L).toList();
            }
        } catch (IOException ex) {
            FloatNoteClient.LOGGER.warn("No se pudo leer la carpeta de efectos personalizados: {}", folder, ex);
            return List.of();
        }
    }

    /**
     * Returns false and adds nothing when the texture cannot be loaded. All particles from one
     * call share the texture and birth time. The dispersion gives each index an offset and a
     * direction, and the direction is scaled by speed. Lifetime seconds become milliseconds, so
     * 1.5 gives 1500, and gravity is quartered before render applies it.
     */
    boolean spawn(String name, Vec3 impact, int count, ParticleSettings settings) {
        Identifier texture = loadTexture(name, settings);
        if (texture == null) return false;
        long now = System.currentTimeMillis();
        var random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            var sample = settings.dispersion.sample(i, count, random, settings.expansion);
            particles.add(new Particle(
                impact.add(sample.x(), sample.y(), sample.z()),
                new Vec3(sample.vx(), sample.vy(), sample.vz()).scale(settings.speed),
                texture, now, Math.round(settings.lifetime * 1000.0),
                (float) settings.size, (float) settings.opacity, (float) settings.glow, 0.25 * settings.gravity
            ));
        }
        while (particles.size() > 256) particles.remove(0);
        return true;
    }

    /**
     * Builds the sample texture from the Twitch particle file, or from the bundled Twitch image
     * when no file is set and bundled particles are on. Returns null when neither applies or
     * loading fails.
     */
    Identifier preview(ModConfig config) {
        String name = config.particleFile(Platform.TWITCH);
        if (name.isBlank() && config.bundledParticles) name = bundledName(Platform.TWITCH);
        return loadTexture(name, config.particleSettings());
    }

    private Identifier loadTexture(String name, ParticleSettings settings) {
        if (name == null || name.isBlank()) return null;
        // Colour values are rounded to three decimals in the key. Brightness 1.0, saturation 1.0
        // and hue 0 give name|1.000|1.000|0.000, so tiny slider changes reuse the same texture.
        String cacheKey = String.format(Locale.ROOT, "%s|%.3f|%.3f|%.3f", name, settings.brightness,
            settings.saturation, settings.hue);
        Identifier cached = textures.get(cacheKey);
        if (cached != null) return cached;
        String bundled = bundledPath(name);
        // Only names that are not reserved are looked up on disk, with the same name and size
        // checks as the folder listings.
        Path path = bundled == null ? validFile(particleFolder(), name, ".png") : null;
        if (bundled == null && path == null) {
            FloatNoteClient.LOGGER.warn("No se encontró la partícula PNG o supera el límite configurado: {}", name);
            return null;
        }
        try (InputStream stream = bundled == null
                ? Files.newInputStream(path) : CustomEffects.class.getResourceAsStream(bundled)) {
            if (stream == null) throw new IOException("No se encontró el recurso " + bundled);
            // User files are decoded from their path by MediaImageCodec with a 4096 limit, while
            // bundled resources are read from the open stream.
            BufferedImage source = bundled == null ? MediaImageCodec.readStill(path, 4096) : ImageIO.read(stream);
            if (source == null || source.getWidth() < 1 || source.getHeight() < 1 ||
                    source.getWidth() > 4096 || source.getHeight() > 4096) {
                FloatNoteClient.LOGGER.warn("PNG de partícula no válido (máximo 4096 x 4096): {}", name);
                return null;
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // Only bundled images have their transparent border trimmed and squared; user images
            // keep their own framing.
            BufferedImage trimmed = bundled == null ? source : trimTransparentPadding(source);
            // The longer side is brought down to at most 128 pixels and never enlarged. For
            // example, 512 x 256 scales by 0.25 to 128 x 64, while 100 x 50 keeps its size and
            // skips the redraw.
            double scale = Math.min(1.0, 128.0 / Math.max(trimmed.getWidth(), trimmed.getHeight()));
            int outputWidth = Math.max(1, (int) Math.round(trimmed.getWidth() * scale));
            int outputHeight = Math.max(1, (int) Math.round(trimmed.getHeight() * scale));
            BufferedImage image = trimmed;
            if (outputWidth != trimmed.getWidth() || outputHeight != trimmed.getHeight()) {
                image = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = image.createGraphics();
                try {
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(trimmed, 0, 0, outputWidth, outputHeight, null);
                } finally { graphics.dispose(); }
            }
            // Every pixel goes through adjustColor, so each colour setting needs its own texture,
            // which is why the colour values are part of the cache key.
            NativeImage dynamicImage = new NativeImage(outputWidth, outputHeight, true);
            for (int y = 0; y < outputHeight; y++) {
                for (int x = 0; x < outputWidth; x++) {
                    VersionCompat.setPixel(
                        dynamicImage, x, y,
                        adjustColor(image.getRGB(x, y), settings.brightness, settings.saturation, settings.hue)
                    );
                }
            }
            Identifier id = Identifier.fromNamespaceAndPath("floatnote", "dynamic/particle_" + serial++);
            DynamicTexture texture = VersionCompat.texture(dynamicImage, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            textures.put(cacheKey, id);
            // Past 64 entries, at most one entry is released per load: the oldest one that is
            // neither the texture just added nor used by a live particle. If all are in use,
            // nothing is removed and the cache stays above 64.
            if (textures.size() > 64) {
                Iterator<Map.Entry<String, Identifier>> iterator = textures.entrySet().iterator();
                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    if (entry.getKey().equals(cacheKey) || particles.stream()
                            .anyMatch(particle -> particle.texture.equals(entry.getValue()))) continue;
                    Minecraft.getInstance().getTextureManager().release(entry.getValue());
                    iterator.remove();
                    break;
                }
            }
            FloatNoteClient.LOGGER.info("Partícula PNG cargada: {} ({} x {} -> {} x {})",
                name, sourceWidth, sourceHeight, outputWidth, outputHeight);
            return id;
        } catch (Exception ex) {
            FloatNoteClient.LOGGER.warn("No se pudo cargar la partícula PNG: {}", name, ex);
            return null;
        }
    }

    /**
     * Finds the bounding box of pixels with alpha 8 or more and pads it; a fully transparent image
     * is returned unchanged.
     */
    static BufferedImage trimTransparentPadding(BufferedImage source) {
        int left = source.getWidth(), top = source.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                if ((source.getRGB(x, y) >>> 24) < 8) continue;
                left = Math.min(left, x); top = Math.min(top, y);
                right = Math.max(right, x); bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return source;
        // A non-square source has its content copied, centred, onto a new square canvas no larger
        // than the longer source side. For example, 200 x 100 with 50 x 20 content gets padding 8,
        // a 58 x 58 canvas and offsets 4 and 19.
        if (source.getWidth() != source.getHeight()) {
            int width = right - left + 1, height = bottom - top + 1;
            int padding = Math.max(8, (int) Math.round(Math.max(width, height) * 0.12));
            int canvas = Math.min(Math.max(source.getWidth(), source.getHeight()), Math.max(width, height) + padding);
            BufferedImage square = new BufferedImage(canvas, canvas, BufferedImage.TYPE_INT_ARGB);
            int offsetX = (canvas - width) / 2, offsetY = (canvas - height) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    square.setRGB(offsetX + x, offsetY + y, source.getRGB(left + x, top + y));
                }
            }
            return square;
        }
        // A square source is cropped, not copied. Content spanning x 30 to 69 and y 40 to 59 in a
        // 100 x 100 image gives content 40 and padding max(8, 5) = 8. That makes a 48-pixel square
        // at 26, 26, clamped so it stays inside the image.
        int content = Math.max(right - left + 1, bottom - top + 1);
        int padding = Math.max(8, (int) Math.round(content * 0.12));
        int square = Math.min(Math.min(source.getWidth(), source.getHeight()), content + padding);
        left = (int) Math.max(0, Math.min(source.getWidth() - square, ((left + right + 1 - square) / 2L)));
        top = (int) Math.max(0, Math.min(source.getHeight() - square, ((top + bottom + 1 - square) / 2L)));
        return source.getSubimage(left, top, square, square);
    }

    /**
     * Shifts hue by degrees and scales saturation and brightness in HSB space, clamping both to 0
     * to 1. Brightness above 1 also raises alpha by 45 percent of the excess, so brightness 2.0
     * turns alpha 100 into 145. Fully transparent pixels stay transparent.
     */
    static int adjustColor(int color, double brightness, double saturation, double hue) {
        int a = color >>> 24 & 0xff;
        if (brightness > 1.0 && a > 0) {
            a = Math.min(0xff, (int) Math.round(a * (1.0 + (brightness - 1.0) * 0.45)));
        }
        int r = color >>> 16 & 0xff, g = color >>> 8 & 0xff, b = color & 0xff;
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        // Wraps the shifted hue into 0 to 1: 0.9 plus 60 degrees gives 0.0667, and 0.1 minus 90
        // degrees gives -0.15, which the next line corrects to 0.85.
        float adjustedHue = (float) ((hsb[0] + hue / 360.0) % 1.0);
        if (adjustedHue < 0) adjustedHue += 1;
        float adjustedSaturation = (float) Math.max(0, Math.min(1, hsb[1] * saturation));
        float adjustedBrightness = (float) Math.max(0, Math.min(1, hsb[2] * brightness));
        return a << 24 | Color.HSBtoRGB(adjustedHue, adjustedSaturation, adjustedBrightness) & 0xffffff;
    }

    void clear() { particles.clear(); }

    boolean hasParticles() { return !particles.isEmpty(); }

    void render(PoseStack matrices, Camera camera, SubmitNodeCollector collector, long now) {
        // Expired particles are removed before drawing; a particle lives while its age is at most
        // its lifetime.
        particles.removeIf(particle -> now - particle.born > particle.lifetimeMillis);
        if (particles.isEmpty()) return;
        for (Particle particle : particles) {
            double age = Math.max(0.0, (now - particle.born) / 1000.0);
            // Position is start plus velocity times age, minus gravity times age squared, with age
            // in seconds.
            Vec3 position = particle.position.add(particle.velocity.scale(age))
                .add(0.0, -particle.gravity * age * age, 0.0);
            Vec3 cameraPos = VersionCompat.cameraPos(camera);
            // Particles more than 64 blocks from the camera stay alive but are not drawn.
            if (cameraPos.distanceToSqr(position) > 64.0 * 64.0) continue;
            matrices.pushPose();
            matrices.translate(position.x - cameraPos.x, position.y - cameraPos.y, position.z - cameraPos.z);
            // Rotating by the camera orientation makes each quad face the viewer.
            matrices.rotate(camera.rotation());
            // Size grows by half per second of age, so a particle is twice as large at two
            // seconds.
            float size = (float) (particle.size * (1.0 + age * 0.5));
            double life = (double) (now - particle.born) / particle.lifetimeMillis;
            // Stays fully opaque for the first 55 percent of life, then fades linearly to zero; at
            // 77.5 percent, fade is 0.5.
            double fade = 1.0 - Math.max(0.0, life - 0.55) / 0.45;
            int alpha = Math.max(0, Math.min(255, (int) (255.0f * particle.opacity * fade)));
            collector.submitCustomGeometry(matrices, VersionCompat.emissive(particle.texture),
                (pose, vertices) -> {
                    Matrix4f matrix = pose.pose();
                    if (particle.glow > 0 && !ShaderCompatibility.active()) {
                        // Glow is capped at 2 and adds a quarter of the alpha per unit, so alpha
                        // 200 with glow 1 gives 50. Two larger quads drawn slightly behind form
                        // the halo, and they are skipped when ShaderCompatibility.active() is
                        // true.
                        int glowAlpha = Math.min(255, Math.round(alpha * Math.min(2f, particle.glow) * 0.25f));
                        quad(vertices, matrix, size * 1.32f, -0.002f, glowAlpha);
                        quad(vertices, matrix, size * 1.14f, -0.001f, glowAlpha);
                    }
                    quad(vertices, matrix, size, 0f, alpha);
                });
            matrices.popPose();
        }
    }

    /**
     * Corners go counter-clockwise from bottom left, with v = 1 at the bottom so the image stays
     * upright.
     */
    private static void quad(VertexConsumer vertices, Matrix4f matrix, float size, float z, int alpha) {
        vertex(vertices, matrix, -size, -size, z, 0f, 1f, alpha);
        vertex(vertices, matrix, size, -size, z, 1f, 1f, alpha);
        vertex(vertices, matrix, size, size, z, 1f, 0f, alpha);
        vertex(vertices, matrix, -size, size, z, 0f, 0f, alpha);
    }
    private static void vertex(VertexConsumer vertices, Matrix4f matrix, float x, float y, float z, float u, float v, int alpha) {
        // The normal is the quad's facing direction after the pose transform. Light 0xF000F0 is
        // full block and sky light, so particles ignore world lighting.
        Vector3f normal = matrix.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();
        vertices.addVertex(matrix, x, y, z).setColor(255, 255, 255, alpha).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
            .setNormal(normal.x, normal.y, normal.z);
    }

    static boolean playWav(String name, double volume) { return LocalAudio.play(name, volume); }

    @Override
    public void close() { reload(); }

    /**
     * Empties the particle list before releasing every cached texture, so no live particle keeps a
     * released id.
     */
    void reload() {
        clear();
        for (Identifier texture : textures.values()) Minecraft.getInstance().getTextureManager().release(texture);
        textures.clear();
    }
}
