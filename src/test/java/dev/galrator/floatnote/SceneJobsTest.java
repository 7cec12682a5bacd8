/*
 * Drives the game client through text commands passed to Game.run, exercising the scene library,
 * world editor, visual editor, profiles, ZIP bundles and full reset end to end. The tests share
 * one client, its ModConfig and the config directory, and each depends on what earlier ones left
 * behind, so @Order fixes the sequence: Cueva saved in test 2 comes back as "Cueva (2)" in test 5,
 * gato.png made in test 3 goes into the bundle in test 5, and the Noche profile from test 4 must
 * be gone after the reset in test 6. bridge() first writes a config enabling the local bridge on a
 * free port, which test 6 posts a chat message to.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.*;
import org.junit.jupiter.api.*;

// Escenas, editor en el mundo, editor visual, perfiles, paquetes ZIP y restablecimiento, como los usa el jugador.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SceneJobsTest {
    /**
     * Input sequences replayed to reach the scenes page and the profiles page from the F8 menu.
     */
    private static final String[] SCENES = {"key F8", "press ▶", "press ▶", "press 20. Estudio y escenas"};
    private static final String[] PROFILES = {"key F8", "press ▶", "press 12. Perfiles"};
    private static final Path ROOT = Game.CONFIG.resolve("chats-flotantes-3d");
    private static int port;

    @BeforeAll
    static void bridge() throws Exception {
        // Port 0 makes the OS pick a free port, which is read and then released for the bridge to
        // use.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"), "{\"localBridge\":true,\"bridgePort\":" + port + "}");
    }

    private static String run(String... lines) { return Game.run(lines); }
    private static ModConfig c() { return Game.client().config; }

    // Desplaza la página desde arriba hasta que el control se ve y lo pulsa; devuelve también el fotograma
    private static String press(String label) {
        // scroll 99 puts the page at the top, and each scroll -1 then moves one step down; after
        // 40 steps without the label the test fails.
        run("click 100 345", "scroll 99");
        for (int i = 0; i < 40; i++) {
            String out = run("press " + label);
            // "[screen] no hay" is the output when the label is not on screen.
            if (!out.contains("[screen] no hay")) return out + run("frame");
            run("scroll -1");
        }
        return fail("no aparece " + label);
    }

    // Estado del editor: "XYZ x y z · ×escala"
    private static String xyz(String... lines) {
        // Both the command output and a fresh frame can contain status lines, so only the last
        // match is kept; the result is null if none appears.
        Matcher m = Pattern.compile("XYZ [^\\n]+").matcher(run(lines) + run("frame"));
        String last = null;
        while (m.find()) last = m.group();
        return last;
    }
    /**
     * The x value is the second space-separated token of the status.
     */
    private static double x(String status) { return Double.parseDouble(status.split(" ")[1]); }

    @Test @Order(1)
    void worldEditorPreviewsSavesAndCancels() throws Exception {
        run("key F8", "press Probar en el mundo", "tick 3", "key Shift+L", "key F4");
        // Tamaño + raises the scale from ×1.00 to ×1.10; undo takes it back and redo must restore
        // the exact same status.
        String moved = xyz("press Subir", "press Girar ←", "press Tamaño +");
        assertTrue(moved.endsWith("×1.10"));
        assertTrue(xyz("press Deshacer").endsWith("×1.00"));
        assertEquals(moved, xyz("press Rehacer"));
        assertTrue(run("press Cuadrícula: alternar", "frame").contains("Cuadrícula: false"));
        run("press Alinear todos en Y", "press Aplicar cambios");
        var scene = SceneLibrary.load().active();
        assertEquals("Exploration", scene.name());
        // After aligning everything in Y, every saved pose shares one y value, and the 1.1 scale
        // was written to the scene library.
        assertEquals(1, scene.poses().values().stream().map(WorldEditor.Pose::y).distinct().count());
        assertTrue(scene.poses().values().stream().anyMatch(p -> Math.abs(p.scale() - 1.1) < 1e-6));
        String saved = xyz("key F4");
        // Changes that are cancelled must not persist: reopening the editor from the studio page
        // must show the status that was saved.
        run("press Bajar", "press Tamaño −", "press Cancelar cambios", "key F8", "press ▶", "press ▶", "press 22. Estudio interactivo");
        assertEquals(saved, xyz("press Editar paneles en el mundo"));
        run("press Cancelar cambios");
    }

    @Test @Order(2)
    void scenesSaveApplyCycleDeleteAndSurviveRestart() throws Exception {
        double x0 = x(xyz("key F4"));
        run("press Cancelar cambios");
        run(SCENES);
        // Saving before a name is typed is refused with an overlay message.
        assertTrue(press("Guardar escena actual").contains("[overlay] [Chats 3D] Nombre de escena inválido"));
        press("Nombre de la escena");
        run("type Cueva");
        press("Guardar escena actual");
        // After this move the panels of Cueva are expected to end at x0 + 10.
        run("press Guardar y cerrar", "pos 10.5 64 0.5");
        int kept = c().maxWindows;
        // Cueva was saved while maxWindows held kept; switching back to Cueva must overwrite this
        // 7 with kept.
        c().maxWindows = 7;
        run(SCENES);
        press("Usar escena: Talking");
        assertTrue(run("press Guardar y cerrar", "key N").contains("Escena: Cueva"));
        double mid = x(xyz("key F4"));
        run("press Cancelar cambios");
        // mid is read at once and end after waiting a second; mid < end - 0.5 shows the panels
        // glide rather than jump.
        double end = x(xyz("wait 1", "key F4"));
        run("press Cancelar cambios");
        assertEquals(x0 + 10, end, 0.01);
        assertTrue(mid < end - 0.5, "movimiento suave");
        assertEquals(kept, c().maxWindows);
        // Pressing N again wraps round from Cueva to Exploration.
        assertTrue(run("key N").contains("Escena: Exploration"));
        run(SCENES);
        // Mining is deleted right after, so the reloaded library lists only the three remaining
        // scenes.
        assertTrue(press("Siguiente escena").contains("Escena: Mining"));
        press("Eliminar escena activa");
        press("Abrir editor en el mundo");
        assertTrue(run("screen", "press Cancelar cambios").contains("[screen] Editor de escenas"));
        var restarted = SceneLibrary.load();
        assertEquals(List.of("Exploration", "Talking", "Cueva"), restarted.names());
        assertFalse(restarted.select("Cueva").poses().isEmpty());
    }

    @Test @Order(3)
    void visualEditorDragsResizesAlignsAndPreviews() throws Exception {
        Files.createDirectories(ROOT.resolve("emotes"));
        // Copies the bundled white texture in as an emote so that gato has media options for the
        // visual editor.
        Files.copy(SceneJobsTest.class.getResourceAsStream("/assets/floatnote/textures/gui/white.png"), ROOT.resolve("emotes/gato.png"));
        run("key F8", "press ▶", "press ▶", "press 17. Editor visual", "drag 300 200 500 150", "scroll 2",
                "press Editar: HUD", "drag 300 200 400 220", "scroll -2", "press Editar: MINA");
        // These values follow from the exact drag and scroll input above; changing the coordinates
        // changes them.
        assertArrayEquals(new double[] {0.725, 1.1, -0.15, 1.3}, new double[] {c().hudX, c().hudScale, c().mineSide, c().mineWidth}, 1e-9);
        press("Centrar");
        assertEquals(0.5, c().mediaOptions.get("gato").hudY);
        press("Alinear a la derecha");
        assertEquals(0.85, c().mediaOptions.get("gato").hudX);
        press("Destino: DEFAULT");
        run("press Destino: FLOATING");
        press("Probar posición");
        assertTrue(run("wait 1", "frame").contains("[hud] imagen floatnote:dynamic/"));
    }

    @Test @Order(4)
    void profilesSwitchCreateExportImportAndFolder() throws Exception {
        // The secret is set so that the exported profile can be checked not to contain it.
        c().streamerBotPassword = "clave-secreta";
        String before = c().activeProfile;
        assertTrue(run("key F6").contains("[overlay] [Chats 3D] Perfil: ") && !before.equals(c().activeProfile));
        run(PROFILES);
        press("Usar perfil: Jugando");
        assertEquals("Jugando", c().activeProfile);
        // Noche is created twice: the first attempt succeeds and the second reports the duplicate.
        for (int i = 0; i < 2; i++) {
            press("Nombre del nuevo perfil");
            run("type Noche");
            assertTrue(press("Crear perfil con ajustes actuales").contains(i == 0 ? "Perfil creado: Noche" : "Ya existe un perfil llamado Noche."));
        }
        Matcher file = Pattern.compile("Perfil exportado: (\\S+)").matcher(press("Exportar perfil activo"));
        assertTrue(file.find());
        assertFalse(Files.readString(ProfileExchange.folder().resolve(file.group(1))).contains("clave-secreta"));
        // Importing the exported Jugando while it still exists yields "Jugando (2)".
        assertTrue(press("Importar archivo como perfil nuevo").contains("Perfil importado: Jugando (2)"));
        assertTrue(c().profiles.containsKey("Jugando (2)") && ModConfig.load().profiles.containsKey("Noche"));
        assertTrue(press("Abrir carpeta de perfiles").contains("[clipboard] " + ProfileExchange.folder().toAbsolutePath().normalize()));
        run("press Guardar y cerrar");
    }

    @Test @Order(5)
    void bundleExportPreviewAndSelectiveImport() throws Exception {
        Path gato = ROOT.resolve("emotes/gato.png"), fondo = ROOT.resolve("backgrounds/fondo.png");
        Files.createDirectories(fondo.getParent());
        // Only the bytes of the background are compared later, so they need not form a valid
        // image.
        Files.write(fondo, new byte[] {1, 2, 3});
        byte[] image = Files.readAllBytes(gato);
        int profiles = c().profiles.size();
        run(PROFILES);
        assertTrue(press("Exportar perfil y archivos en ZIP").contains("[screen] visual-"));
        // After the export, gato is changed and fondo deleted, so the preview shows one conflict
        // and one missing file.
        Files.write(gato, new byte[] {9});
        Files.delete(fondo);
        press("12. Perfiles");
        press("Selecciona un paquete");
        press("Vista previa del paquete");
        String page = run("scroll 99");
        // Collects 25 frames while stepping down, so every line of the preview page is captured.
        for (int i = 0; i < 25; i++) page += run("frame", "scroll -1");
        assertTrue(page.contains("Perfil del paquete: Jugando") && page.contains("assets/emotes/gato.png · Ya existe localmente"));
        // The fondo line carries no status suffix, since that file no longer exists locally.
        assertTrue(page.contains("[screen] assets/backgrounds/fondo.png\n"));
        press("Activado");
        // A different local gato blocks the import as a whole: fondo is not written either.
        assertTrue(press("Importar selección").contains("Ya existe un archivo diferente: gato.png"));
        assertFalse(Files.exists(fondo));
        // Once gato holds the exported bytes again, the import succeeds and restores fondo.
        Files.write(gato, image);
        assertTrue(press("Importar selección").contains("Archivos importados"));
        run("press Guardar y cerrar");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(fondo));
        // The bundle brings files and the scene "Cueva (2)" but adds no profile.
        assertEquals(profiles, c().profiles.size());
        assertTrue(SceneLibrary.load().names().contains("Cueva (2)"));
    }

    @Test @Order(6)
    void fullResetKeepsBackupHistoryAndMemories() throws Exception {
        // Posted to the bridge before the reset; the history shown later must still contain it.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port)).POST(HttpRequest.BodyPublishers
                .ofString("{\"platform\":\"twitch\",\"user\":\"Ana\",\"text\":\"hola antes del reinicio\"}")).build(), HttpResponse.BodyHandlers.discarding());
        Path memories = Game.CONFIG.resolve("floatnote-memories.json");
        // Known content is written so that the reset can be checked to leave memories untouched.
        Files.writeString(memories, "{\"entries\":[]}");
        c().maxWindows = 30;
        run("key F8", "press ▶", "press 13. Diagn");
        press("Restablecer toda la configuración");
        Matcher copy = Pattern.compile("Copia: (reset-\\S+)").matcher(press("Confirmar restablecimiento completo"));
        assertTrue(copy.find());
        Path backup = Game.CONFIG.resolve("chats-flotantes-3d-backups").resolve(copy.group(1));
        // The backup holds the config as it was before the reset, with maxWindows 30, plus the
        // scenes file.
        assertTrue(Files.readString(backup.resolve("chats-flotantes-3d.json")).contains("\"maxWindows\": 30") && Files.exists(backup.resolve("chats-flotantes-3d/scenes.json")));
        // After the reset, the config on disk holds the default values.
        assertEquals(new ModConfig().maxWindows, ModConfig.load().maxWindows);
        assertFalse(c().profiles.containsKey("Noche"));
        assertEquals("{\"entries\":[]}", Files.readString(memories));
        press("Desactivado");
        assertTrue(c().highContrast);
        // ↺ undoes the high-contrast change made after the reset.
        run("press ↺");
        assertFalse(c().highContrast);
        assertTrue(run("press Guardar y cerrar", "key K", "frame").contains("hola antes del reinicio"));
        run("key K");
    }
}
