package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ProfileBundle {
    /**
     * One GiB cap used for the bundle file size, the summed declared sizes in preview, the running
     * total in export and the bytes actually streamed in stage.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;

    enum Category {
        PROFILE("Perfil y ajustes"), SCENES("Escenas"), IMAGES("GIF e imágenes"), BACKGROUNDS("Fondos"), PARTICLES("Partículas"),
        SOUNDS("Sonidos");
        final String label;
        Category(String label) { this.label = label; }
    }
    record Entry(String path, Category category, long bytes, boolean alreadyExists) {}
    /**
     * count tallies entries per category; existing tallies only asset entries whose target file is
     * already present under the asset root.
     */
    record Preview(String profileName, List<Entry> entries, long bytes, List<String> sceneNames) {
        long count(Category category) { return entries.stream().filter(e -> e.category() == category).count(); }
        long existing(Category category) { return entries.stream().filter(e -> e.category() == category && e.alreadyExists()).count(); }
    }

    /**
     * Callers pass only names accepted by validEntry, so any name other than the two JSON files
     * has three segments and index 1 is the asset directory, e.g. "assets/sounds/a.ogg" gives
     * SOUNDS.
     */
    private static Category category(String path) {
        if (path.equals("profile.json")) return Category.PROFILE;
        if (path.equals("scenes.json")) return Category.SCENES;
        return switch (path.split("/")[1]) {
            case "emotes" -> Category.IMAGES;
            case "backgrounds" -> Category.BACKGROUNDS;
            case "particles" -> Category.PARTICLES;
            case "sounds" -> Category.SOUNDS;
            default -> throw new IllegalArgumentException("Contenido de paquete inválido.");
        };
    }

    private static Path bundlePath(String name) throws IOException {
        // The pattern allows no separators or dots before ".zip", so the resolved path stays a
        // direct child of folder().
        if (name == null || !name.matches("[A-Za-z0-9_-]+\\.zip")) throw new IOException("Nombre de paquete inválido.");
        Path source = folder().resolve(name);
        // NOFOLLOW_LINKS makes a symbolic link count as not a regular file, so links are rejected.
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) > MAX_BYTES) {
            throw new IOException("Paquete inválido o mayor de 1 GB.");
        }
        return source;
    }

    static Preview preview(String name) throws IOException {
        // Uses the same asset root that exportBundle reads from and importBundle writes to.
        return preview(bundlePath(name), ConfigPaths.configDir().resolve("chats-flotantes-3d"));
    }

    static Preview preview(Path source, Path assetRoot) throws IOException {
        var entries = new ArrayList<Entry>();
        var names = new HashSet<String>();
        long total = 0;
        String profileName = null;
        List<String> sceneNames = List.of();
        try (ZipFile zip = new ZipFile(source.toFile())) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                String path = entry.getName();
                // The 1026 limit equals what export can produce: profile.json and scenes.json plus
                // 256 files in each of the four asset directories (2 + 4 × 256).
                if (entry.isDirectory() || !validEntry(path) || !names.add(path) || names.size() > 1026) {
                    throw new IOException("Contenido de paquete inválido.");
                }
                long size = entry.getSize(), limit = entryLimit(path);
                // Sizes come from the central directory; an unknown size of -1 is rejected, and
                // the short-circuit means total grows only for entries that passed their own
                // limit.
                if (size < 0 || size > limit || (total += size) > MAX_BYTES) throw new IOException("Paquete demasiado grande.");
                if (path.equals("profile.json")) {
                try (InputStream in = zip.getInputStream(entry)) {
                    // Reading one byte past the 128 KB limit detects an oversized stream even when
                    // the declared size understated it.
                    byte[] data = in.readNBytes(131073);
                    if (data.length > 131072) throw new IOException("El perfil supera 128 KB.");
                        String json = new String(data, StandardCharsets.UTF_8);
                    // Validates the profile against a throwaway config
                    ProfileExchange.importJson(new ModConfig(), json);
                        // Reached only after importJson accepted the JSON, so the "name" member is
                        // read from a profile that already passed validation.
                        profileName = JsonParser.parseString(json).getAsJsonObject().get("name").getAsString();
                }
            }
                if (path.equals("scenes.json")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // Same one-extra-byte check against the 4 MiB scenes limit.
                        byte[] data = in.readNBytes(4194305);
                        if (data.length > 4194304) throw new IOException("Archivo de escenas demasiado grande.");
                        sceneNames = SceneLibrary.previewJson(new String(data, StandardCharsets.UTF_8));
                    }
                }
                // Strips the seven-character "assets/" prefix, so "assets/emotes/x.gif" is checked
                // as <assetRoot>/emotes/x.gif.
                boolean exists = path.startsWith("assets/") && Files.exists(assetRoot.resolve(path.substring(7)), LinkOption.NOFOLLOW_LINKS);
                entries.add(new Entry(path, category(path), size, exists));
        }
        }
        if (profileName == null) throw new IOException("Falta profile.json.");
        return new Preview(profileName, List.copyOf(entries), total, sceneNames);
    }

    static Path folder() { return ProfileExchange.folder(); }

    static List<String> files() {
        // Applies the same name pattern as bundlePath and keeps the first 100 names in sorted
        // order; a listing failure yields an empty list.
        try (var stream = Files.list(folder())) {
            return stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).map(path -> path.getFileName().toString())
                    .filter(name -> name.matches("[A-Za-z0-9_-]+\\.zip")).sorted().limit(100).toList();
        } catch (IOException e) { return List.of(); }
    }

    static Path exportBundle(ModConfig config) throws IOException {
        Files.createDirectories(folder());
        String json = ProfileExchange.exportJson(config, config.activeProfile);
        // The millisecond timestamp yields names like "visual-1712.zip", which match the bundle
        // name pattern, so files() lists them and bundlePath accepts them.
        Path output = folder().resolve("visual-" + System.currentTimeMillis() + ".zip");
        // Writing to a temporary file in the same folder means no partial file ever appears under
        // the final name.
        Path temporary = Files.createTempFile(folder(), "bundle-", ".tmp");
        long bytes = json.getBytes(StandardCharsets.UTF_8).length;
        try {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
                zip.putNextEntry(new ZipEntry("profile.json"));
                zip.write(json.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                SceneLibrary scenes = SceneLibrary.load();
                if (!scenes.isEmpty()) {
                    byte[] data = scenes.exportJson().getBytes(StandardCharsets.UTF_8);
                    // Matches entryLimit for scenes.json, so an exported bundle passes its own
                    // import checks.
                    if (data.length > 4194304) throw new IOException("Archivo de escenas demasiado grande.");
                    zip.putNextEntry(new ZipEntry("scenes.json"));
                    zip.write(data);
                    zip.closeEntry();
                    bytes += data.length;
                }
                for (String dir : List.of("emotes", "backgrounds", "particles", "sounds")) {
                    var root = ConfigPaths.configDir().resolve("chats-flotantes-3d").resolve(dir);
                    if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue;
                    try (var files = Files.list(root)) {
                        // At most 256 regular files per directory, in sorted order; files failing
                        // validAsset or FileLimits.accepts are skipped rather than failing the
                        // export.
                        for (var file : files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).sorted().limit(256).toList()) {
                            String name = "assets/" + dir + "/" + file.getFileName();
                            if (!validAsset(name)) continue;
                            long size = Files.size(file);
                            if (!FileLimits.accepts(size)) continue;
                            bytes += size;
                            // Checked before the entry is written, so the running total never
                            // exceeds the cap inside the archive.
                            if (bytes > MAX_BYTES) throw new IOException("El paquete supera 1 GB.");
                            zip.putNextEntry(new ZipEntry(name));
                            Files.copy(file, zip);
                            zip.closeEntry();
                        }
                    }
                }
            }
            Files.move(temporary, output);
            return output;
        } finally {
            // After a successful move the temporary file is already gone, so this only removes
            // leftovers from a failed export.
            Files.deleteIfExists(temporary);
        }
    }

    private static boolean validAsset(String path) {
        // The -1 limit keeps trailing empty segments, so "assets/emotes/" splits into three parts
        // with an empty file name that the per-directory checks then judge.
        String[] parts = path.split("/", -1);
        if (parts.length != 3 || !parts[0].equals("assets") || parts[2].contains("..") || parts[2].contains(":") || parts[2].contains("\\") || parts[2].length() > 120) return false;
        return switch (parts[1]) {
            case "emotes" -> MediaSource.valid("local:" + parts[2]);
            case "backgrounds", "particles" -> !CustomEffects.fileName(parts[2], ".png").isEmpty();
            case "sounds" -> !LocalAudio.fileName(parts[2]).isEmpty();
            default -> false;
        };
    }
    private static boolean validEntry(String path) {
        return path.equals("profile.json") || path.equals("scenes.json") || validAsset(path);
    }
    private static long entryLimit(String path) {
        // Profile 128 KB, scenes 4 MiB, assets whatever FileLimits.bytes() returns.
        return path.equals("profile.json") ? 131072L : path.equals("scenes.json") ? 4194304L : FileLimits.bytes();
    }

    /**
     * Unlike preview, this reads local entries as a stream and counts bytes actually decompressed,
     * so limits hold regardless of declared sizes. Each entry goes to its own temporary file in
     * staging, and it is registered in contents before writing so the caller's cleanup also
     * removes partially written files.
     */
    static void stage(Path source, Path staging, Map<String, Path> contents) throws IOException {
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                String path = entry.getName();
                // Checking size >= 1026 before put caps staging at 1026 entries, the same as
                // preview.
                if (entry.isDirectory() || !validEntry(path) || contents.containsKey(path) || contents.size() >= 1026) throw new IOException("Contenido de paquete inválido.");
                long limit = entryLimit(path);
                Path temporary = Files.createTempFile(staging, "asset-", ".tmp");
                contents.put(path, temporary);
                try (var out = Files.newOutputStream(temporary)) {
                    long size = 0;
                    for (int n; (n = zip.read(buffer)) != -1; ) {
                        total += n;
                        size += n;
                        if (size > limit || total > MAX_BYTES) throw new IOException("Paquete demasiado grande.");
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    static Map<String, byte[]> readContents(Path source) throws IOException {
        // Staging sits beside the source file; the returned map keeps zip order, and all temporary
        // files are removed whether staging succeeds or fails.
        Path staging = Files.createTempDirectory(source.toAbsolutePath().getParent(), "zip-test-");
        var files = new LinkedHashMap<String, Path>();
        try {
            stage(source, staging, files);
            var result = new LinkedHashMap<String, byte[]>();
            for (var entry : files.entrySet()) result.put(entry.getKey(), Files.readAllBytes(entry.getValue()));
            return result;
        } finally {
            for (Path file : files.values()) Files.deleteIfExists(file);
            Files.deleteIfExists(staging);
        }
    }

    static String importBundle(ModConfig config, String name) throws IOException {
        return importBundle(config, name, EnumSet.allOf(Category.class));
    }

    static String importBundle(ModConfig config, String name, Set<Category> selected) throws IOException {
        if (selected == null || selected.isEmpty()) throw new IOException("Selecciona al menos una categoría.");
        Path source = bundlePath(name);
        Path staging = Files.createTempDirectory(folder(), "import-");
        var contents = new LinkedHashMap<String, Path>();
        try {
            stage(source, staging, contents);
            // Copying keeps the caller's set unchanged; retainAll then drops categories with no
            // entries in the bundle, so choosing only SOUNDS for a bundle without sounds ends in
            // the error below.
            selected = EnumSet.copyOf(selected);
            selected.retainAll(contents.keySet().stream().map(ProfileBundle::category).toList());
            if (selected.isEmpty()) throw new IOException("Selecciona al menos una categoría.");
            Path profile = contents.get("profile.json");
            if (profile == null) throw new IOException("Falta profile.json.");
            String json = Files.readString(profile, StandardCharsets.UTF_8);
            // The profile is validated against a throwaway config even when PROFILE is not
            // selected, so a bad profile stops any import before files are written.
            ProfileExchange.importJson(new ModConfig(), json);
            SceneLibrary mergedScenes = null;
            if (selected.contains(Category.SCENES) && contents.containsKey("scenes.json")) {
                // The merged library stays in memory and is saved only after the asset files are
                // copied.
                mergedScenes = SceneLibrary.load();
                mergedScenes.mergeJson(Files.readString(contents.get("scenes.json"), StandardCharsets.UTF_8));
            }
            if (selected.contains(Category.PROFILE)) {
                // The Gson round trip makes a deep copy, so a profile that fails to apply leaves
                // the live config untouched.
                ModConfig draft = new Gson().fromJson(new Gson().toJson(config), ModConfig.class);
                ProfileExchange.importJson(draft, json);
            }
            Path root = ConfigPaths.configDir().resolve("chats-flotantes-3d").toAbsolutePath().normalize();
            // All conflicts are found before the first copy, so a conflicting bundle aborts with
            // nothing written.
            Map<Path, Path> writes = selectedWrites(contents, root, selected);
            var created = new ArrayList<Path>();
            try {
                for (var entry : writes.entrySet()) {
                    Files.createDirectories(entry.getKey().getParent());
                    // Without REPLACE_EXISTING the copy fails if the target appeared after
                    // planning, which triggers the rollback below.
                    Files.copy(entry.getValue(), entry.getKey());
                    created.add(entry.getKey());
                }
                if (mergedScenes != null) mergedScenes.save();
                // The live config is changed only here, after assets and scenes are written.
                String imported = selected.contains(Category.PROFILE) ? ProfileExchange.importJson(config, json) : "Archivos importados";
                if (selected.contains(Category.PROFILE)) config.save();
                return imported;
            } catch (IOException | RuntimeException e) {
                // Only paths recorded in created are deleted, so files that existed beforehand are
                // kept.
                for (Path createdPath : created) Files.deleteIfExists(createdPath);
                throw e;
            }
        } finally {
            // Runs on success and failure, removing staged copies and then the now empty staging
            // directory.
            for (Path temporary : contents.values()) Files.deleteIfExists(temporary);
            Files.deleteIfExists(staging);
        }
    }

    /**
     * Maps each selected asset entry to its target under root, e.g. "assets/sounds/a.ogg" to
     * root/sounds/a.ogg. Targets outside root, or a root, parent or target that is a symbolic
     * link, are rejected. An existing regular file with identical bytes (mismatch returns -1) is
     * skipped, and any other existing file raises an error, so nothing is overwritten.
     */
    static Map<Path, Path> selectedWrites(Map<String, Path> contents, Path root, Set<Category> selected) throws IOException {
        root = root.toAbsolutePath().normalize();
        Map<Path, Path> writes = new LinkedHashMap<>();
        for (var entry : contents.entrySet()) {
            if (!entry.getKey().startsWith("assets/") || !selected.contains(category(entry.getKey()))) continue;
            Path target = root.resolve(entry.getKey().substring(7)).normalize();
            if (!target.startsWith(root) || Files.isSymbolicLink(root) || Files.isSymbolicLink(target.getParent()) || Files.isSymbolicLink(target)) {
                throw new IOException("Destino inválido.");
            }
            if (Files.exists(target)) {
                if (!Files.isRegularFile(target) || Files.mismatch(target, entry.getValue()) != -1) throw new IOException("Ya existe un archivo diferente: " + target.getFileName());
                continue;
            }
            writes.put(target, entry.getValue());
        }
        return writes;
    }
}
