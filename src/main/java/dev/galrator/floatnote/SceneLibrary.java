/*
 * Keeps an ordered list of named scenes plus the name of the active one. Each scene is a
 * VisualProfile together with poses keyed by element id. load reads a JSON document with version,
 * active and scenes fields and keeps only valid scenes with unique names. capture, delete, select
 * and next change the list and the active name in memory only; save must be called to write them.
 * Imports go through mergeJson, which renames clashing names, while previewJson only lists the
 * names a document holds.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Escenas guardadas: ajustes visuales y posiciones relativas de tarjetas y paneles. */
final class SceneLibrary {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Una escena: ajustes de perfil y posiciones por id (`panel|…`, `mine`, `media|local:…`, `card|<slot>`). */
    record Scene(String name, VisualProfile settings, Map<String, WorldEditor.Pose> poses) {
        /**
         * Drops entries whose id or pose is null and copies the rest into an insertion-ordered
         * unmodifiable map. Later changes to the caller's map therefore do not reach the scene,
         * and null poses become an empty map.
         */
        Scene {
            Map<String, WorldEditor.Pose> copy = new LinkedHashMap<>();
            if (poses != null) poses.forEach((id, pose) -> { if (id != null && pose != null) copy.put(id, pose); });
            poses = Collections.unmodifiableMap(copy);
        }

        // Una escena es colocación y aspecto: las reglas del director (config.stage) quedan como están
        void apply(ModConfig config) { StageOptions stage = config.stage; settings.apply(config); config.stage = stage; }
    }

    private final Path file;
    private final List<Scene> scenes = new ArrayList<>();
    /**
     * An empty string means no scene is active.
     */
    private String active = "";

    SceneLibrary(Path file) { this.file = file; }

    static Path file() { return ConfigPaths.configDir().resolve("chats-flotantes-3d/scenes.json"); }

    static SceneLibrary load() throws IOException {
        SceneLibrary library = new SceneLibrary(file());
        // A missing file yields an empty library. Starter scenes come only from a separate
        // defaults call.
        if (!Files.exists(library.file)) return library;
        JsonObject root = parse(Files.readString(library.file, StandardCharsets.UTF_8));
        for (Scene scene : read(root)) library.add(scene);
        JsonElement active = root.get("active");
        // The stored active name is restored only if it names a scene that was actually loaded.
        if (active != null && active.isJsonPrimitive() && library.find(active.getAsString()) != null) library.active = active.getAsString();
        return library;
    }

    void save() throws IOException {
        Files.createDirectories(file.getParent());
        // Documento completo en un temporal hermano y reemplazo atómico donde se pueda
        Path temp = Files.createTempFile(file.getParent(), "scenes-", ".tmp");
        try {
            Files.writeString(temp, exportJson(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp file no longer exists, so this only removes it when
            // the write or the move failed.
            Files.deleteIfExists(temp);
        }
    }

    String exportJson() {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.addProperty("active", active);
        // Each scene record is written with its name, settings and poses fields.
        root.add("scenes", GSON.toJsonTree(scenes));
        return GSON.toJson(root);
    }

    /** Añade las escenas de otro archivo; los nombres repetidos reciben un sufijo. */
    void mergeJson(String json) throws IOException {
        // names() is recomputed for every imported scene, so a suffix from ProfileExchange.unique
        // also avoids names added earlier in the same merge.
        for (Scene scene : read(parse(json))) add(new Scene(ProfileExchange.unique(scene.name(), names()), scene.settings(), scene.poses()));
    }

    static List<String> previewJson(String json) throws IOException {
        // Parses and validates exactly like load but changes nothing. A bad document throws
        // IOException.
        return read(parse(json)).stream().map(Scene::name).toList();
    }

    /** Escenas iniciales que usan las reglas de contexto de StageOptions. */
    void defaults(ModConfig config) {
        // Runs only on an empty library, so saved scenes are never overwritten.
        if (!scenes.isEmpty()) return;
        // All three scenes start from the current config and differ only in mine mode, display
        // mode and face-player. None of them has poses.
        VisualProfile exploration = VisualProfile.from(config);
        exploration.mineMode = false;
        exploration.displayMode = "WORLD";
        VisualProfile mining = VisualProfile.from(config);
        mining.mineMode = true;
        mining.displayMode = "WORLD";
        VisualProfile talking = VisualProfile.from(config);
        talking.mineMode = false;
        talking.displayMode = "BOTH";
        talking.facePlayer = true;
        add(new Scene("Exploration", exploration, Map.of()));
        add(new Scene("Mining", mining, Map.of()));
        add(new Scene("Talking", talking, Map.of()));
        active = "Exploration";
    }

    Scene active() { return find(active); }
    /**
     * Returns "" both when nothing is active and when the active name no longer matches a scene.
     */
    String activeName() { return active() == null ? "" : active; }
    List<String> names() { return scenes.stream().map(Scene::name).toList(); }
    boolean isEmpty() { return scenes.isEmpty(); }

    /** Guarda los ajustes actuales y las posiciones como escena activa; reemplaza la escena del mismo nombre. */
    Scene capture(String name, ModConfig config, Map<String, WorldEditor.Pose> poses) {
        String clean = name == null ? "" : name.strip();
        // The name is stripped before validation, so "  Base  " is stored as "Base".
        if (!ProfileExchange.validName(clean)) throw new IllegalArgumentException("Nombre de escena inválido: hasta 40 caracteres, sin / \\ : ni caracteres de control.");
        Scene scene = new Scene(clean, VisualProfile.from(config), poses);
        Scene old = find(clean);
        if (old == null) scenes.add(scene);
        else scenes.set(scenes.indexOf(old), scene);
        active = clean;
        return scene;
    }

    boolean delete(String name) {
        Scene scene = find(name);
        if (scene == null) return false;
        scenes.remove(scene);
        // Deleting the active scene leaves no scene active.
        if (scene.name().equals(active)) active = "";
        return true;
    }

    /** Escena siguiente a la activa, en orden circular. */
    Scene next() {
        if (scenes.isEmpty()) return null;
        // When no scene is active, indexOf gives -1, so the first scene is chosen. With 3 scenes
        // and the active one at index 2, (2+1)%3 wraps to 0.
        return scenes.get((scenes.indexOf(active()) + 1) % scenes.size());
    }

    Scene select(String name) {
        Scene scene = find(name);
        // An unknown name leaves the active scene unchanged and returns null.
        if (scene != null) active = scene.name();
        return scene;
    }

    private Scene find(String name) {
        // Names match exactly, case included.
        for (Scene scene : scenes) if (scene.name().equals(name)) return scene;
        return null;
    }

    private void add(Scene scene) { if (find(scene.name()) == null) scenes.add(scene); }

    private static JsonObject parse(String json) throws IOException {
        try {
            // A syntax error, or JSON that is not an object, becomes an IOException.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("Archivo de escenas inválido.", ex);
        }
    }

    /** Escenas válidas del documento: nombre correcto, ajustes presentes y sin nombres repetidos. */
    private static List<Scene> read(JsonObject root) throws IOException {
        JsonElement list = root.get("scenes");
        // A document without a scenes array is rejected as a whole.
        if (list == null || !list.isJsonArray()) throw new IOException("Archivo de escenas inválido.");
        List<Scene> result = new ArrayList<>();
        try {
            for (JsonElement element : (JsonArray) list) {
                // Entries that are not objects become null and are skipped.
                Scene scene = element.isJsonObject() ? GSON.fromJson(element, Scene.class) : null;
                if (scene == null || scene.settings() == null || scene.name() == null || !ProfileExchange.validName(scene.name().strip())) continue;
                String name = scene.name().strip();
                // The first scene with a given stripped name wins. It is rebuilt so that the
                // compact constructor cleans its poses.
                if (result.stream().noneMatch(s -> s.name().equals(name))) result.add(new Scene(name, scene.settings(), scene.poses()));
            }
        } catch (RuntimeException ex) {
            // A Gson conversion failure on any entry makes the whole document invalid.
            throw new IOException("Archivo de escenas inválido.", ex);
        }
        return result;
    }
}
