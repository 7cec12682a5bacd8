/*
 * Stores, exports and imports visual profiles as JSON files in a profiles folder under the config
 * directory. create and importJson add entries to config.profiles under a validated name.
 * exportJson serializes either the live settings, for the active profile, or a stored profile,
 * adding the profile name as a top-level property, and exportProfile writes that JSON to a new
 * timestamped file. importProfile reads a file back after checking its name pattern, file type and
 * size. importJson rejects any JSON that cannot be applied to a fresh ModConfig and then stores
 * the profile under a name made unique.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;

/** Un perfil visual como archivo JSON; los canales y contraseñas quedan fuera. */
final class ProfileExchange {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 131072 bytes is the 128 KB cap quoted in the import error message.
     */
    private static final long MAX_BYTES = 131_072L;
    /**
     * Only ASCII letters, digits, hyphen and underscore are allowed before .json, so a matching
     * name resolves to a file directly inside folder().
     */
    private static final String FILE_PATTERN = "[A-Za-z0-9_-]+\\.json";

    private ProfileExchange() {}

    static Path folder() { return ConfigPaths.configDir().resolve("chats-flotantes-3d/profiles"); }

    /** Hasta 40 caracteres, sin controles ni / \ :; se admiten acentos y espacios. */
    static boolean validName(String name) {
        // The 40 limit uses String.length, which counts UTF-16 units, while the check below walks
        // code points.
        if (name == null || name.isBlank() || name.length() > 40) return false;
        return name.codePoints().noneMatch(c -> Character.isISOControl(c) || c == '/' || c == '\\' || c == ':');
    }

    static String create(ModConfig config, String name) {
        String clean = name == null ? "" : name.strip();
        if (!validName(clean)) throw new IllegalArgumentException(invalidName());
        if (config.profiles.containsKey(clean)) throw new IllegalArgumentException("Ya existe un perfil llamado " + clean + ".");
        // The current settings are captured into the new profile, and the config is saved right
        // away.
        config.profiles.put(clean, VisualProfile.from(config));
        config.save();
        return clean;
    }

    /** Solo ajustes visuales: VisualProfile no guarda conexiones, sesiones ni contraseñas. */
    static String exportJson(ModConfig config, String profileName) {
        // For the active profile, the current live settings are exported instead of the stored
        // copy.
        VisualProfile profile = profileName != null && profileName.equals(config.activeProfile)
                ? VisualProfile.from(config) : config.profiles.get(profileName);
        if (profile == null) throw new IllegalArgumentException("Perfil no encontrado: " + profileName);
        JsonObject root = new JsonObject();
        root.addProperty("name", profileName);
        GSON.toJsonTree(profile).getAsJsonObject().entrySet().forEach(e -> root.add(e.getKey(), e.getValue()));
        return GSON.toJson(root);
    }

    static Path exportProfile(ModConfig config, String profileName) throws IOException {
        String json = exportJson(config, profileName);
        Files.createDirectories(folder());
        // The millisecond timestamp keeps file names distinct, and CREATE_NEW makes the write fail
        // rather than overwrite an existing file.
        Path target = folder().resolve(safeName(profileName) + "-" + System.currentTimeMillis() + ".json");
        Files.writeString(target, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        return target;
    }

    static List<String> availableExports() {
        // A missing folder makes Files.list throw IOException, which yields an empty list. Only
        // regular files that are not links and match FILE_PATTERN are kept, sorted and capped at
        // 100.
        try (var stream = Files.list(folder())) {
            return stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)).map(path -> path.getFileName().toString())
                    .filter(name -> name.matches(FILE_PATTERN)).sorted().limit(100).toList();
        } catch (IOException e) { return List.of(); }
    }

    static String importProfile(ModConfig config, String fileName) throws IOException {
        if (fileName == null || !fileName.matches(FILE_PATTERN)) throw new IOException("Nombre de archivo de perfil inválido.");
        Path source = folder().resolve(fileName);
        // The size is checked before reading, so a file over the cap is never loaded.
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) || Files.size(source) > MAX_BYTES) {
            throw new IOException("Perfil inválido o mayor de 128 KB.");
        }
        // importJson does not save anything; the save happens here, after the import has
        // succeeded.
        String name = importJson(config, Files.readString(source, StandardCharsets.UTF_8));
        config.save();
        return name;
    }

    /** Añade el perfil como perfil nuevo; si el nombre existe recibe un sufijo. */
    static String importJson(ModConfig config, String json) throws IOException {
        VisualProfile profile;
        String name;
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement element = root.get("name");
            // A missing or non-primitive name becomes an empty string, which validName rejects
            // below.
            name = element != null && element.isJsonPrimitive() ? element.getAsString().strip() : "";
            profile = GSON.fromJson(root, VisualProfile.class);
            // Debe poder aplicarse sin errores
            profile.copy().apply(new ModConfig());
        } catch (RuntimeException ex) {
            // Parse errors, a root that is not an object, a null profile, and failures while
            // applying all surface as the same IOException.
            throw new IOException("Perfil inválido.", ex);
        }
        if (!validName(name)) throw new IOException(invalidName());
        // The name is made unique only after validation, so any suffixed name is built from a
        // valid base.
        name = unique(name, config.profiles.keySet());
        config.profiles.put(name, profile);
        return name;
    }

    /** Nombre libre: añade " (2)", " (3)"… sin pasar de 40 caracteres. */
    static String unique(String name, Collection<String> taken) {
        if (!taken.contains(name)) return name;
        // Example: with Perfil and Perfil (2) taken, n = 2 collides and n = 3 returns Perfil (3).
        // A 40-character base is cut to 36 characters before " (3)" is added, so the result stays
        // within 40.
        for (int n = 2; ; n++) {
            String suffix = " (" + n + ")";
            String candidate = name.substring(0, Math.min(name.length(), 40 - suffix.length())).strip() + suffix;
            if (!taken.contains(candidate)) return candidate;
        }
    }

    private static String invalidName() {
        return "Nombre inválido: usa hasta 40 caracteres, sin / \\ : ni caracteres de control.";
    }

    // Nombre de archivo ASCII: quita acentos y cambia el resto por guiones
    private static String safeName(String name) {
        // NFKD splits an accented letter into its base letter plus combining marks, and \p{M}
        // removes the marks, so á becomes a.
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
        // Each run of other characters becomes a single hyphen, and hyphens at either end are
        // trimmed: Mi perfil! becomes Mi-perfil.
        String safe = ascii.replaceAll("[^A-Za-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        // A name made only of symbols leaves nothing, so perfil is used instead; the result is
        // capped at 40 characters.
        return safe.isEmpty() ? "perfil" : safe.substring(0, Math.min(40, safe.length()));
    }
}
