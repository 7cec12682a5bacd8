/*
 * Exercises the community panel, studio games, history, currency and filters through the shared
 * client that Game.run drives. Chat is injected by calling the private receive method through
 * reflection, so no network is involved. Step arrays for common screens are combined with extra
 * steps by run. Helpers return either frame text or the adventure snapshot JSON. After each test,
 * tidy replaces the option groups and resets session, community and card state, so tests do not
 * depend on each other's leftovers.
 */
package dev.galrator.floatnote;

import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import static dev.galrator.floatnote.Platform.*;
import static org.junit.jupiter.api.Assertions.*;

// Comunidad, estudio, historial, monedas y filtros como los usa el jugador; el chat llega por receive().
class StudioJobsTest {
    static final String[] COMMUNITY = {"key F8", "press ▶", "press ▶", "press 21. Comunidad", "press Abrir panel de comunidad"};
    static final String[] STUDIO = {"key F8", "press ▶", "press ▶", "press 22. Estudio interactivo"};
    static final String DEL = "key BACKSPACE";
    /**
     * Opens the diagnostics log filtered by "~" and refreshes it, ready for reading
     * skipped-message counts.
     */
    static final String[] DIAG = {"key F8", "press ▶", "press 13. Diagn", "scroll -5", "press Buscar en diagnóstico", "type ~", "press Actualizar registro"};
    static { Game.run(); Game.client().config.studioRuntime.autoPerformance = false; }
    static ModConfig c() { return Game.client().config; }
    /**
     * Accepts single steps and step arrays in any mix and flattens them in order; any other
     * argument type fails the String cast.
     */
    static String run(Object... steps) { return Game.run(Stream.of(steps).flatMap(o -> o instanceof String[] a ? Stream.of(a) : Stream.of((String) o)).toArray(String[]::new)); }
    /**
     * Runs the steps inside the community panel, then saves, closes and returns one frame drawn
     * after a short wait.
     */
    static String community(String... steps) { return run(COMMUNITY, steps, "press Guardar y cerrar", "key ESCAPE", "wait 0.2", "frame"); }
    static JsonObject studio(String... steps) { run(STUDIO, steps, "tick 2", "key ESCAPE"); return adventure(); }
    static void seen(String out, String... parts) { for (String part : parts) assertTrue(out.contains(part), part); }
    static String frame() { return Game.run("wait 0.2", "frame"); }
    /**
     * Two ticks run before the snapshot so chat injected just before is reflected in it.
     */
    static JsonObject adventure() { Game.run("tick 2"); return Game.client().expansion.adventure.snapshot(); }
    static ChatMessage m(Platform p, String user, String text) { return new ChatMessage(p, user, text); }
    static void say(Platform p, String user, String text) { say(m(p, user, text)); }
    /**
     * Wraps any reflection failure, or an exception thrown by receive, in AssertionError so the
     * test fails with the cause.
     */
    static void say(ChatMessage m) {
        try { Method r = FloatNoteClient.class.getDeclaredMethod("receive", ChatMessage.class); r.setAccessible(true); r.invoke(Game.client(), m); } catch (Exception e) { throw new AssertionError(e); }
    }
    /**
     * Takes the last "emote_" texture id drawn in the second of two frames, cut at the next ')'.
     * It returns null when no such texture was drawn.
     */
    static String mascot() { String f = Game.run("wait 0.3", "frame", "wait 0.5", "frame"); int i = f.lastIndexOf("emote_"); return i < 0 ? null : f.substring(i, f.indexOf(')', i)); }

    /**
     * Fresh option objects and session resets undo anything a test changed on the shared client.
     */
    @AfterEach void tidy() {
        c().adventure = new AdventureOptions(); c().community = new CommunityOptions(); c().expansion = new ExpansionOptions(); c().extra = new AdvancedOptions(); c().currency = new CurrencyOptions();
        Minecraft.getInstance().gui.setScreen(null); Game.client().expansionAction("session.reset", null);
        StudioCommunity.instance().resetSession(); Game.client().remoteClearCards();
    }

    @Test void pollVotesOncePerViewerThenClosesAndHides() {
        community("press Pregunta", "type ¿Qué construimos?", "press Opciones separadas por |", "type Casa|Castillo|Granja", "press Iniciar votación");
        // Only a viewer's first vote counts. The first Twitch viewer's later vote for 1 is
        // ignored, the same name on Kick is another viewer, and option 9 does not exist. That
        // leaves 1 vote for Casa and 2 for Castillo out of 3.
        say(TWITCH, "Ana", "!vote 2"); say(TWITCH, "Ana", "!vote 1"); say(KICK, "Ana", "!voto 2"); say(YOUTUBE, "Caro", "!vote 1"); say(YOUTUBE, "Dani", "!vote 9");
        // The bar has 20 slots: 2/3 of 20 is 13.3, drawn as 13 bars and 7 dots.
        seen(frame(), "[world] 1. Casa · 1 (33%)", "[world] 2. Castillo · 2 (67%)", "[world] |||||||||||||·······");
        // A vote sent after closing must leave Granja at 0.
        community("press Cerrar votación"); say(TWITCH, "Eva", "!vote 3");
        seen(frame(), "Votación finalizada", "3. Granja · 0 (0%)");
        assertFalse(community("press Ocultar resultados").contains("Castillo"));
    }

    @Test void reactionsInWindowWithUserWait() {
        c().community.reactionWindowSeconds = 1;
        // The first viewer's second heart is ignored, so hearts count 2 from two viewers, and two
        // flames in one message count once. After the 1 s window the panel disappears.
        say(TWITCH, "Ana", "GG ❤"); say(TWITCH, "Ana", "❤ otra"); say(KICK, "Beto", "🔥🔥"); say(YOUTUBE, "Caro", "te quiero ❤");
        seen(frame(), "❤ × 2", "🔥 × 1");
        assertFalse(Game.run("wait 1.2", "frame").contains("Reacciones"));
    }

    @Test void galleryMascotFollowsMood() throws Exception {
        Path emotes = Files.createDirectories(Game.CONFIG.resolve("chats-flotantes-3d/emotes"));
        for (String name : List.of("quieta", "feliz", "dinero")) ImageIO.write(new BufferedImage(8, 8, 1), "gif", emotes.resolve(name + ".gif").toFile());
        // Enables the mascot and assigns one GIF each to idle, message and donation states, found
        // by name in the emotes folder.
        community("press >", "press >", "press Mascota: Desactivado", "press Imagen o GIF", "type quieta.gif", "press Animación de mensaje", "type feliz.gif", "press Animación de donación", "type dinero.gif");
        String idle = mascot(), happy;
        say(YOUTUBE, "Dani", "hola Jugador"); happy = mascot();
        say(m(TWITCH, "Eva", "¡Gracias!").withPriority(MessagePriority.DONATION));
        // Idle, mention and donation must each show a different texture, and none may be missing.
        assertEquals(3, Stream.of(idle, happy, mascot()).filter(id -> id != null).distinct().count());
    }

    @Test void collaborationPanelsAndPlacement() throws Exception {
        community("press <", "press Paneles de colaboradores: Desactivado");
        say(m(TWITCH, "Ana", "hola").withChannel("ana_tv")); say(m(KICK, "Beto", "qué tal").withChannel("beto_k"));
        seen(frame(), "Twitch · ana_tv", "Kick · beto_k", "Ana: hola");
        // Three backspaces clear the width field before 200 is typed. The destination button shows
        // its current value, so pressing "Destino: WORLD" switches to HUD, as the saved file
        // confirms.
        String together = community("press <", "press Vista conjunta: Desactivado", "press Posición y tamaño", "press Destino: WORLD", "press Ancho del panel", DEL, DEL, DEL, "type 200");
        seen(together, "[hud] Todos los canales", "[hud] [Twitch / ana_tv] Ana: hola");
        assertTrue(Files.readString(Game.CONFIG.resolve("chats-flotantes-3d.json")).matches("(?s).*\"collaboration\": \\{\\s*\"mode\": \"HUD\".*\"width\": 200,.*"));
    }

    @Test void raceBossMazeAndStop() {
        c().adventure.avatarsEnabled = true; studio("scroll -12", "press Carrera");
        say(TWITCH, "Ana", "!avatar robot"); say(TWITCH, "Ana", "!join"); say(KICK, "Beto", "!run"); say(KICK, "Beto", "!run"); say(TWITCH, "Caro", "!avatar dragón");
        JsonObject race = adventure();
        // Game name, avatars value and last status are joined into one string. The status is the
        // avatar hint, triggered by a request for an avatar name not in the list.
        assertEquals("race3Usa !avatar pixel/robot/creature", race.get("game").getAsString() + race.get("avatars") + race.get("lastStatus").getAsString());
        assertTrue(race.get("players").toString().contains("\"name\":\"Beto\",\"score\":1,"));
        studio("scroll -12", "press Jefe cooperativo"); say(TWITCH, "Ana", "!attack"); say(KICK, "Beto", "!run");
        assertEquals(99, adventure().get("bossHealth").getAsInt());
        studio("scroll -12", "press Laberinto"); say(TWITCH, "Ana", "!move down"); say(KICK, "Beto", "!move left");
        assertTrue(adventure().get("players").toString().contains("\"name\":\"Ana\",\"score\":1,\"x\":1,\"y\":2"));
        assertEquals("Partida detenida", studio("scroll -17", "press Detener juego").get("result").getAsString());
    }

    @Test void canvasUndoExportAndMissions() throws Exception {
        AdventureOptions o = c().adventure; o.canvasEnabled = o.missionsEnabled = true; o.missions = List.of(new AdventureOptions.Mission("pintores", "Pintores", "pixels", 1, "GOLD_THEME"));
        say(TWITCH, "Pia", "!pixel 1 2 #ff0000"); say(KICK, "Rafa", "!pixel 99 2 #ff0000");
        JsonObject painted = adventure();
        // Index 33 holds the cell painted at x 1, y 2, and -65536 is 0xFFFF0000 as a signed int.
        // The x of 99 lies outside the canvas and gives the status text. One painted pixel
        // satisfies the pixels mission set to 1, which unlocks GOLD_THEME.
        assertEquals("-65536Píxel fuera del lienzo[\"GOLD_THEME\"]", painted.getAsJsonObject("canvas").getAsJsonArray("pixels").get(33) + painted.get("lastStatus").getAsString() + painted.get("unlocks"));
        studio("scroll -17", "press Exportar lienzo PNG");
        // Takes the first file found in the export folder.
        Path png = Files.list(Game.CONFIG.resolve("chats-flotantes-3d/floatnote-canvas")).findFirst().orElseThrow();
        assertEquals(0xFFFF0000, ImageIO.read(png.toFile()).getRGB(1, 2));
        // Undo puts index 33 back to 0xFF162335, the value it now holds instead of red.
        assertEquals(0xFF162335, studio("scroll -17", "press Deshacer píxel").getAsJsonObject("canvas").getAsJsonArray("pixels").get(33).getAsInt());
    }

    @Test void simulatedActivitiesAndPlacement() {
        JsonObject demo = studio("scroll -12", "press Probar actividades (simulado)");
        assertEquals("true4", demo.get("demo") + "" + demo.getAsJsonArray("players").size());
        String panel = "emissive(floatnote:dynamic/studio_";
        assertTrue(frame().contains("[world] geometría entity_translucent_" + panel));
        // Pressing the WORLD button switches the studio panel to the HUD, so the panel texture
        // must appear as a HUD image and not as world geometry.
        String hud = run(STUDIO, "scroll -20", "press WORLD", "press Guardar y cerrar", "wait 0.2", "frame");
        assertTrue(hud.contains("[hud] imagen floatnote:dynamic/studio_") && !hud.contains(panel), hud);
        // Terminada la prueba, el chat real vuelve a contar para las misiones
        AdventureOptions o = c().adventure; o.missionsEnabled = true; o.missions = List.of(new AdventureOptions.Mission("charla", "Charla", "messages", 1, "GOLD_THEME"));
        studio("scroll -17", "press Detener juego"); say(TWITCH, "Ana", "hola");
        assertEquals("[\"GOLD_THEME\"]", adventure().get("unlocks").toString());
    }

    @Test void historyTabsReplayWallAndClear() throws Exception {
        Game.run("key K", "press Borrar historial", "key ESCAPE");
        for (int i = 1; i <= 12; i++) say(TWITCH, "Ana", "mensaje " + i);
        say(TIKTOK, "Beto", "hola desde tiktok");
        // Thirteen messages are stored, yet the first one is not drawn in the initial view.
        assertTrue(Game.run("key K", "frame").matches("(?s)(?!.*mensaje 1\n).*13 mensajes.*hola desde tiktok.*"));
        assertTrue(Game.run("press TikTok", "frame").matches("(?s)(?!.*mensaje 12).*\\[screen] 1 mensajes.*"));
        // Scrolling to the top and clicking the first row selects the oldest message so it can be
        // shown again.
        seen(Game.run("press Todas", "scroll 1000", "click 100 105", "frame", "press Volver a mostrar", "frame"), "[screen] mensaje 1\n", "Mensaje vuelto a mostrar");
        assertTrue(Game.run("press Guardar recuerdo", "press Ver muro", "frame").contains("[screen] Muro de recuerdos\n[screen] 1 mensajes"));
        Path wall = Game.CONFIG.resolve("floatnote-memories.json");
        assertTrue(Files.readString(wall).contains("\"text\": \"mensaje 1\""));
        Game.run("press Borrar muro", "press Borrar muro", "press Ver historial", "frame", "press Borrar historial");
        assertTrue(Game.run("frame").contains("[screen] 0 mensajes") && !Files.readString(wall).contains("\"text\""));
        assertTrue(Game.run("press Comunidad", "screen").contains("[screen] boton \"Iniciar votación\""));
    }

    @Test void currencyShapesDemoDonation() {
        String[] donate = {"key F8", "press 4. Pruebas", "scroll -3", "press Probar una donación ficticia ahora", "wait 0.3", "frame"};
        assertTrue(Game.run(donate).contains("Monto ficticio: $10.00 MXN. "));
        // Switching the regional format to US and enabling it drops the MXN suffix from the demo
        // donation amount.
        seen(run(STUDIO, "press 24. Monedas y voz", "press MXN", "press Formato regional", DEL, DEL, DEL, "type US", "press Activado", "press Guardar y cerrar", donate), "Monto ficticio: $10.00. ");
    }

    @Test void filtersAndDiagnostics() {
        c().extra.repeatSeconds = 30;
        Game.run("key F8", "press ◀", "press 25. Filtros", "press Usuarios silenciados", "type Troll", "press Palabras ocultas", "type spoiler", "scroll -6", "press Desactivado", "press Guardar y cerrar");
        // Six messages go through mute, hidden-word, toggled and repeat rules with a 30 s repeat
        // window, and diagnostics must count four as skipped.
        for (String t : List.of("Troll:hola", "Ana:es un Spoiler", "Ana:mis spoilers", "Ana:!comando", "Ana:bis", "Ana:bis")) say(FACEBOOK, t.split(":")[0], t.split(":")[1]);
        seen(run(DIAG, "scroll -5", "frame"), "omitidos 4 (último: Mensaje");
    }

    @Test void studioReplayEndToEnd() {
        c().community.mascotEnabled = true;
        seen(run(DIAG, "press Reproducir sesión de prueba", "wait 0.2", "frame"), "PRUEBA: ¿Qué construimos?", "3. Granja · 2 (33%)", "❤ × 6");
        assertEquals("DONATION", StudioCommunity.instance().mascot(System.currentTimeMillis(), c().community).mood());
    }

    // Reglas: un voto por espectador con la votación abierta; reacciones por segundo y espera por usuario
    @Test void voteAndReactionRules() throws Exception {
        StudioCommunity s = new StudioCommunity(Files.createTempDirectory("muro").resolve("m.json"));
        CommunityOptions o = new CommunityOptions(); o.reactionMaxPerSecond = 2;
        // Options that differ only in letter case count as duplicates, so the poll is refused.
        assertFalse(s.startPoll("¿Sí?", List.of("Sí", "sí"), 60, 0));
        assertTrue(s.startPoll("¿Sí?", List.of("Sí", "No"), 5, 0) && s.accept(m(TWITCH, "a", "!VOTO 1"), 1, o));
        // The same viewer in different case cannot vote again.
        assertFalse(s.accept(m(TWITCH, "A", "!vote 2"), 2, o) || s.vote(new ChatMessage(TWITCH, "b", "!vote 2", true), 3));
        // The poll was started at 0 with 5 s, so at 10 000 ms it is closed and the vote is
        // refused.
        assertTrue(!s.accept(m(TWITCH, "c", "!vote 2"), 10_000, o) && s.poll(10_000).closed());
        // With at most 2 reactions per second, three viewers at 20 000 ms count only 2. The first
        // viewer's repeat at 21 999 adds nothing, but at 22 000 ms, 2000 ms after their first, it
        // counts.
        for (String u : List.of("x", "y", "z")) s.accept(m(KICK, u, "❤"), 20_000, o);
        s.accept(m(KICK, "x", "❤"), 21_999, o);
        assertEquals(2, s.reactions(21_999, o).get(0).count());
        s.accept(m(KICK, "x", "❤"), 22_000, o);
        assertEquals(3, s.reactions(22_000, o).get(0).count());
    }
}
