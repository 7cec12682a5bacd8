/*
 * Drives the running client end to end through Game.run scripts made of key presses, button
 * presses, waits and frames, then checks the text each script returns and the settings file on
 * disk. One startup in the BeforeAll hook writes a config that turns on the local HTTP bridge on a
 * free port, grab physics and a one-second hit animation. Every test shares that client, the port
 * and the startup text. Chat reaches the game through post, which sends JSON to the bridge, and
 * several tests press F12 twice or look back to 0 0 to reset pause and view state.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Arranque, ajustes F8, pruebas, teclas, comandos y ratón tal como los ve el jugador en el lanzador.
class StartJobsTest {
    /**
     * Page titles in the order the settings list numbers them. Button labels such as "4. Pruebas"
     * are built from the index, and the header is expected as "4/26  Pruebas", so the hard-coded
     * 26 must match this array's length.
     */
    private static final String[] PAGES = {"Conectar canal", "Ventanas 3D", "Plataformas", "Pruebas", "Golpes y efectos", "Social Stream: guía",
        "Conexiones avanzadas", "Animaciones", "Texto y emotes", "Enviar chat", "Prioridades y cola", "Perfiles", "Diagnóstico y accesibilidad", "HUD",
        "GIF e imágenes", "Galería", "Editor visual", "Control y narración", "Reglas y plataformas", "Estudio y escenas", "Comunidad",
        "Estudio interactivo", "Control local y OBS", "Monedas y voz", "Filtros", "Agradecimientos"};
    private static int port;
    private static String start;

    // Configuración escrita antes de arrancar: puente local (mensajes reales), físicas al soltar y golpe de 1 s
    @BeforeAll static void startGame() throws Exception {
        // Binding port 0 makes the OS pick a free port. The socket closes at once so the bridge
        // can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The file must exist before Game.run starts the client, because the hit timing, grab
        // physics and bridge port that later tests rely on come only from it.
        Files.writeString(Game.CONFIG.resolve("chats-flotantes-3d.json"),
            "{\"localBridge\": true, \"bridgePort\": " + port + ", \"grabPhysics\": true, \"hitAnimationSeconds\": 1.0}");
        start = Game.run("config");
    }

    /**
     * Parses the file on every call, so assertions see what the mod persisted rather than what it
     * holds in memory.
     */
    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(Game.CONFIG.resolve("chats-flotantes-3d.json"))).getAsJsonObject();
    }

    /**
     * The text is pasted into the JSON without escaping, so callers must not pass quotes or
     * backslashes. The reply body is asserted so that a message the bridge rejects fails right
     * here.
     */
    private static void post(String text) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"platform\":\"twitch\",\"user\":\"Ana\",\"text\":\"" + text + "\"}")).build();
        assertEquals("Mensaje recibido", HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test void modStartsFromTheConfigFolder() throws Exception {
        assertTrue(start.contains("[launcher] listo: 15 teclas, comandos /fn /floatnote"), start);
        assertTrue(start.contains("[config] " + Game.CONFIG));
        // The listening line must carry the port picked in startGame, which shows that the config
        // written before startup was read.
        assertTrue(Game.run("key F8", "frame", "key ESCAPE").contains("Puente local escuchando en http://127.0.0.1:" + port));
        assertTrue(Game.run("key F9").contains("[overlay] [Chats 3D] Seguir: sí"));
        assertTrue(saved().get("follow").getAsBoolean());
        // A second F9 turns following off again, because the first press showed it was off before.
        Game.run("key F9");
        // Un archivo de ajustes roto (sin la llave final) no se pisa con los valores por defecto al cargarlo
        var file = Game.CONFIG.resolve("chats-flotantes-3d.json"); String good = Files.readString(file), broken = good.substring(0, good.lastIndexOf('}'));
        // The file is cut just before its last closing brace, so it no longer parses, and load
        // must leave those bytes untouched.
        Files.writeString(file, broken); ModConfig.load();
        assertEquals(broken, Files.readString(file));
        Files.writeString(file, good);
    }

    @Test void everySettingsPageOpensAndEscSaves() throws Exception {
        List<String> lines = new ArrayList<>(List.of("key F8"));
        for (int i = 0; i < PAGES.length; i++) {
            // The list shows eight entries per page. The script presses the next-page arrow before
            // indices 8, 16 and 24, which are entries 9, 17 and 25.
            if (i > 0 && i % 8 == 0) lines.add("press ▶");
            lines.addAll(List.of("press " + (i + 1) + ". " + PAGES[i], "screen"));
        }
        String shown = Game.run(lines.toArray(String[]::new));
        for (int i = 0; i < PAGES.length; i++) assertTrue(shown.contains("boton \"" + (i + 1) + "/26  " + PAGES[i] + "\""), PAGES[i]);
        assertFalse(shown.contains("no hay"), shown);
        // AvPág baja hasta el intervalo; ESC guarda el cambio
        Game.run("press >", "press 4. Pruebas", "key PAGEDOWN", "slide 5.00 0");
        assertEquals(5.0, saved().get("testIntervalSeconds").getAsDouble());
        assertTrue(Game.run("key ESCAPE", "screen").contains("[screen] ninguna"));
        assertEquals(0.25, saved().get("testIntervalSeconds").getAsDouble());
    }

    @Test void testsPageFillsWorldAndHud() {
        // Two F12 presses switch the emergency pause on and off, so the scenario starts unpaused
        // whatever an earlier test did.
        Game.run("key F12", "key F12");
        String shown = Game.run("key F8", "press 4. Pruebas", "key PAGEDOWN", "press Probar una donación ficticia ahora", "wait 0.5", "frame");
        assertTrue(shown.contains("[world] [DONACIÓN DE PRUEBA] Monto ficticio: $10.00 MXN."), shown);
        shown = Game.run("key F12", "key F12", "key F8", "press ▶", "press 11. Prioridades y cola", "scroll -100", "press Probar los cuatro tipos", "wait 1", "frame");
        for (String kind : new String[]{"mención", "mod", "destacado", "apoyo"}) assertTrue(shown.contains("[world] Ejemplo de " + kind), kind);
        shown = Game.run("key F8", "press 2. Ventanas 3D", "press Tarjetas 3D + HUD", "press Probar en el mundo", "wait 1", "frame");
        assertTrue(shown.contains("[world] [PRUEBA] ") && shown.contains("[hud] ") && shown.contains(" · [PRUEBA] "), shown);
        Game.run("key F8", "press 2. Ventanas 3D", "press Tarjetas 3D", "key ESCAPE", "key F12", "key F12");
        assertTrue(Game.run("key F7").contains("Modo de prueba: sí"));
        assertTrue(Game.run("wait 1", "frame").contains("[world] [PRUEBA] "));
        assertTrue(Game.run("key F7").contains("Modo de prueba: no"));
    }

    @Test void historyPauseAndKeys() throws Exception {
        Game.run("key F12", "key F12");
        post("Hola desde el puente");
        assertTrue(Game.run("wait 0.5", "key K", "frame").contains("[screen] Hola desde el puente"));
        assertTrue(Game.run("key K", "screen").contains("[screen] ninguna"));
        assertTrue(Game.run("key F12").contains("Pausa de emergencia activada (F12)."));
        post("En pausa");
        // While paused, a bridged message must not reach the world. The check after unpausing
        // shows it was dropped, not held back.
        assertFalse(Game.run("wait 0.5", "frame").contains("[world]"));
        assertTrue(Game.run("key F12").contains("Pausa de emergencia desactivada."));
        assertFalse(Game.run("wait 0.5", "frame").contains("En pausa"));
        // F10 and M are each pressed twice to flip a setting and flip it back. The three F6
        // presses must show three different profile names in turn.
        String shown = Game.run("key F10", "key F10", "key M", "wait 0.5", "frame", "key M", "key F6", "key F6", "key F6");
        for (String said : new String[]{"Atacar ventanas: no", "Atacar ventanas: sí", "Modo mina activado.", "[world] Mini chat", "Modo normal activado.",
            "Perfil: Construyendo", "Perfil: Directo intenso", "Perfil: Jugando"}) assertTrue(shown.contains(said), said);
        post("Hola");
        // La primera tarjeta (hueco 0) queda a la izquierda: 2,39 bloques hacia +X a 3,3 de distancia (≈ 36°)
        shown = Game.run("wait 0.5", "look -36 0", "key J", "key P", "key L", "key R", "look 0 0");
        for (String said : new String[]{"Panel sigue la mirada.", "Tarjeta colocada y fijada.", "Duración normal restaurada.",
            "Tarjeta devuelta a su posición inicial."}) assertTrue(shown.contains(said), said);
    }

    // Con el motor de voz por defecto (NATIVE) una mención se lee con el narrador de Minecraft; F12 lo calla
    @Test void mentionIsNarratedAndF12ClearsIt() throws Exception {
        String[] page = {"key F8", "press ▶", "press ▶", "press 18. Control y narración", "scroll -30"};
        Game.run(page);
        // Buttons are matched by their current label, and each press moves the narration setting
        // on, so presses must follow its cycle order.
        Game.run("press Narración: OFF", "key ESCAPE", "key F12", "key F12");
        post("hola Jugador");
        assertTrue(Game.run("wait 0.5").contains("[narrator] Ana: hola Jugador volumen=1.00"));
        // Splitting with limit -1 keeps empty trailing parts, so 3 parts means exactly two clear
        // lines. For example, "a[narrator] clear b[narrator] clear" splits into "a", " b" and "".
        assertEquals(3, Game.run("key F12").split("\\[narrator\\] clear", -1).length); // el del juego y el de la voz
        Game.run("key F12");
        Game.run(page);
        Game.run("press Narración: IMPORTANT", "press Narración: ALL", "key ESCAPE");
    }

    // Salir del mundo y entrar en otro vacía tarjetas y HUD; lo que llega después se muestra
    @Test void leavingAndJoiningAWorldStartsClean() throws Exception {
        Game.run("key F12", "key F12");
        post("antes de salir");
        assertTrue(Game.run("wait 0.5", "frame").contains("[world] antes de salir"));
        assertFalse(Game.run("leave", "join", "wait 0.5", "frame").contains("[world]"));
        post("en el mundo nuevo");
        assertTrue(Game.run("wait 0.5", "frame").contains("[world] en el mundo nuevo"));
    }

    @Test void fnCommandsAnswer() {
        assertTrue(Game.run("chat /fn").contains("[overlay] [Chats 3D] /fn <kick|youtube|tiktok|facebook|twitch|all> <mensaje>; /fn mode <destino|off>"));
        assertTrue(Game.run("chat /floatnote mode").contains("[overlay] [Chats 3D] Chat normal: Minecraft."));
    }

    @Test void mouseHitsTurnsResizesAndThrowsCards() throws Exception {
        Game.run("key F12", "key F12");
        post("Hola");
        // At normal size, aiming 18° left misses the card, so the click must not be taken by the
        // mod.
        assertFalse(Game.run("wait 0.5", "look -18 0", "click 320 180 left").contains("lo tomó"));
        // De canto (Ctrl + rueda, 90°) el golpe no la alcanza; al doble de tamaño (Alt + rueda) sí desde 18° más allá
        assertTrue(Game.run("look -36 0", "hold Ctrl", "scroll 9").contains("rueda 9.0: la tomó el mod"));
        assertFalse(Game.run("click 320 180 left", "scroll -9", "release Ctrl").contains("botón 1"));
        // With Alt held, ten wheel steps enlarge the card, so the same 18° aim that missed before
        // now hits it.
        String shown = Game.run("hold Alt", "scroll 10", "release Alt", "look -18 0", "click 320 180 left", "frame");
        for (String seen : new String[]{"[sound] minecraft:block.amethyst_block.hit", "botón 1 pulsado: lo tomó el mod", "[world] Hola",
            "(floatnote:dynamic/particle_"}) assertTrue(shown.contains(seen), seen);
        // Startup set hitAnimationSeconds to 1.0, so 1.2 s after the hit the card must be gone
        // from the world.
        assertFalse(Game.run("wait 1.2", "frame", "look 0 0").contains("[world] Hola"));
        post("Vuela");
        // With Alt held and grabPhysics on, a right-button drag takes the card and throws it. One
        // second later a click at the old aim takes nothing, yet the card is still drawn.
        shown = Game.run("wait 0.5", "look -36 0", "hold Alt", "drag 320 180 520 180 right", "release Alt", "wait 1", "look -36 0", "click 320 180 left", "frame");
        assertTrue(shown.contains("botón 3 pulsado: lo tomó el mod") && shown.contains("botón 3 soltado: lo tomó el mod"), shown);
        assertFalse(shown.contains("botón 1"));
        assertTrue(shown.contains("[world] Vuela"));
        Game.run("look 0 0");
    }
}
