/*
 * Exercises the scene library, single-profile exchange and profile bundles against real files on
 * disk. Each test gets its own temporary config folder and a clamped ModConfig, then checks name
 * validation, save and load round trips, merging and import refusals. When a name clashes, the
 * code adds the lowest free " (2)", " (3)" suffix and never replaces the existing entry.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenesProfilesTest {
    @TempDir Path dir;

    /**
     * Runs before every test, so each test has its own config directory; the round trips below
     * save and reload through it.
     */
    @BeforeEach
    void configDir() { System.setProperty("floatnote.configDir", dir.toString()); }

    /**
     * Returns a fresh default ModConfig after clamp(); tests call it again whenever they need an
     * untouched config, such as the apply target in sceneRoundTrip.
     */
    private static ModConfig config() { ModConfig c = new ModConfig(); c.clamp(); return c; }

    @Test
    void nameRules() {
        for (String ok : List.of("Jugando", "Construyendo", "Directo intenso", "Canción ñandú")) assertTrue(ProfileExchange.validName(ok), ok);
        // The accepted list shows that spaces and accented letters are allowed. Null, empty and
        // blank strings are rejected, as are slash, backslash, colon and tab, and a 41-character
        // name is too long.
        for (String bad : Arrays.asList(null, "", "   ", "a/b", "a\\b", "a:b", "a\tb", "x".repeat(41))) assertFalse(ProfileExchange.validName(bad), String.valueOf(bad));
        SceneLibrary scenes = new SceneLibrary(SceneLibrary.file());
        // capture and create enforce the same rule by throwing IllegalArgumentException instead of
        // returning a flag.
        assertThrows(IllegalArgumentException.class, () -> scenes.capture("mala/escena", config(), Map.of()));
        assertThrows(IllegalArgumentException.class, () -> ProfileExchange.create(config(), "x".repeat(41)));
    }

    @Test
    void sceneRoundTrip() throws IOException {
        ModConfig c = config();
        SceneLibrary scenes = new SceneLibrary(SceneLibrary.file());
        // defaults seeds three scenes and makes the first one active.
        scenes.defaults(c);
        assertEquals(List.of("Exploration", "Mining", "Talking"), scenes.names());
        assertEquals("Exploration", scenes.activeName());
        c.maxWindows = 30;
        WorldEditor.Pose pose = new WorldEditor.Pose(1, 2, 3, 0.5, 0.1, 1.5, true);
        // The name is trimmed and the scene is appended last and made active. It stores the
        // current config (maxWindows 30) and the given pose map.
        scenes.capture(" Cueva ", c, Map.of("mine", pose));
        scenes.save();
        SceneLibrary loaded = SceneLibrary.load();
        assertEquals("Cueva", loaded.activeName());
        assertEquals(List.of("Exploration", "Mining", "Talking", "Cueva"), loaded.names());
        assertEquals(pose, loaded.active().poses().get("mine"));
        // next() wraps around: the active scene, Cueva, is last of four, so the next one is
        // Exploration.
        assertEquals("Exploration", loaded.next().name());
        assertEquals("Mining", loaded.select("Mining").name());
        assertEquals("Talking", loaded.next().name());
        // An unknown name returns null instead of throwing.
        assertNull(loaded.select("Nada"));
        ModConfig target = config();
        loaded.select("Cueva").apply(target);
        assertEquals(30, target.maxWindows);
        // Deleting the active scene leaves no active name, and deleting the same name again
        // reports false.
        assertTrue(loaded.delete("Cueva"));
        assertFalse(loaded.delete("Cueva"));
        assertEquals("", loaded.activeName());
        loaded.save();
        assertEquals(3, SceneLibrary.load().names().size());
    }

    @Test
    void mergeRenamesAndPreview() throws IOException {
        SceneLibrary a = new SceneLibrary(SceneLibrary.file()), b = new SceneLibrary(dir.resolve("b.json"));
        a.defaults(config());
        b.capture("Mining", config(), Map.of());
        b.capture("Nueva", config(), Map.of());
        assertEquals(List.of("Mining", "Nueva"), SceneLibrary.previewJson(b.exportJson()));
        // Merging twice shows the suffix rule. The first merge adds Mining (2) and keeps Nueva;
        // the second finds both names taken and adds Mining (3) and Nueva (2). The active scene
        // does not change.
        a.mergeJson(b.exportJson());
        a.mergeJson(b.exportJson());
        assertEquals(List.of("Exploration", "Mining", "Talking", "Mining (2)", "Nueva", "Mining (3)", "Nueva (2)"), a.names());
        assertEquals("Exploration", a.activeName());
        assertThrows(IOException.class, () -> SceneLibrary.previewJson("{no es json"));
        // Valid JSON of the wrong shape is rejected too, not only text that fails to parse.
        assertThrows(IOException.class, () -> a.mergeJson("[]"));
    }

    @Test
    void profileExchange() throws IOException {
        ModConfig c = config();
        c.streamerBotPassword = "clave-secreta";
        c.socialStreamSession = "sesion-privada";
        String json = ProfileExchange.exportJson(c, c.activeProfile);
        // The password and session values must not appear in the export, while the profile name
        // must.
        assertFalse(json.contains("clave-secreta") || json.contains("sesion-privada"));
        assertTrue(json.contains("\"name\": \"Jugando\""));
        // Importing back into the config it came from clashes with Jugando, so the profile is
        // stored as Jugando (2) and that name is returned.
        assertEquals("Jugando (2)", ProfileExchange.importJson(c, json));
        assertEquals("Mío", ProfileExchange.create(c, " Mío "));
        assertThrows(IllegalArgumentException.class, () -> ProfileExchange.create(c, "Mío"));
        // exportProfile writes a file that availableExports lists by its bare file name, and
        // importProfile accepts that same bare name.
        Path file = ProfileExchange.exportProfile(c, "Mío");
        assertTrue(ProfileExchange.availableExports().contains(file.getFileName().toString()));
        assertEquals("Mío (2)", ProfileExchange.importProfile(c, file.getFileName().toString()));
        // The import is persisted, because a fresh ModConfig.load() sees it.
        assertTrue(ModConfig.load().profiles.containsKey("Mío (2)"));
        // A relative name that climbs out of the export folder is refused with IOException, as is
        // JSON whose name breaks the naming rule.
        assertThrows(IOException.class, () -> ProfileExchange.importProfile(c, "../x.json"));
        assertThrows(IOException.class, () -> ProfileExchange.importJson(c, "{\"name\":\"a:b\"}"));
        // This JSON has a valid name but about 140 000 characters of padding, and importing it by
        // name must still fail.
        Files.writeString(ProfileExchange.folder().resolve("grande.json"), "{\"name\":\"x\",\"t\":\"" + "a".repeat(140_000) + "\"}");
        assertThrows(IOException.class, () -> ProfileExchange.importProfile(c, "grande.json"));
    }

    @Test
    void bundleNeverOverwrites() throws IOException {
        ModConfig c = config();
        SceneLibrary scenes = new SceneLibrary(SceneLibrary.file());
        scenes.defaults(c);
        scenes.save();
        // The background goes in a backgrounds folder beside the particle folder; the preview
        // below then counts it as an existing file in BACKGROUNDS.
        Path background = CustomEffects.particleFolder().resolveSibling("backgrounds").resolve("fondo.png");
        Files.createDirectories(background.getParent());
        Files.write(background, new byte[] {1, 2, 3});
        String zip = ProfileBundle.exportBundle(c).getFileName().toString();
        // preview reads the archive without importing it and reports the profile name, the scene
        // names and how many of its files already exist locally.
        ProfileBundle.Preview preview = ProfileBundle.preview(zip);
        assertEquals("Jugando", preview.profileName());
        assertEquals(List.of("Exploration", "Mining", "Talking"), preview.sceneNames());
        assertEquals(1, preview.existing(ProfileBundle.Category.BACKGROUNDS));
        // Changing the local bytes makes the bundle's copy differ, so the import must fail instead
        // of overwriting. The failure leaves both the file and the saved scene list untouched.
        Files.write(background, new byte[] {9});
        IOException ex = assertThrows(IOException.class, () -> ProfileBundle.importBundle(c, zip));
        assertTrue(ex.getMessage().startsWith("Ya existe un archivo diferente"));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(background));
        assertEquals(3, SceneLibrary.load().names().size());
        // With identical bytes restored, the import goes through and adds " (2)" to the profile
        // and to every clashing scene.
        Files.write(background, new byte[] {1, 2, 3});
        assertEquals("Jugando (2)", ProfileBundle.importBundle(c, zip));
        assertEquals(List.of("Exploration", "Mining", "Talking", "Exploration (2)", "Mining (2)", "Talking (2)"), SceneLibrary.load().names());
    }
}
