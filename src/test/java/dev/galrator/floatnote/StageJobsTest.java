/*
 * Runs the stage director inside the game. Actions are queued on the client's expansion, chat
 * enters through the private receive method, and health, position, inventory and dimension are
 * changed through harness commands. Results are read from rendered frame output and from the
 * expansion's JSON snapshot. The tests share one game client, so the last test puts the player
 * back into a normal state at the end.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

// Director de escenario a través del juego: acciones del panel web (ExpansionStudio.enqueue), chat y contexto.
class StageJobsTest {
    /**
     * Opens F8, skips two groups of eight pages, opens page 22 and scrolls down to the stage
     * switches.
     */
    private static final String[] STUDIO_PAGE = {"key F8", "press ▶", "press ▶", "press 22. Estudio interactivo", "scroll -31"};

    /**
     * Queued actions run on a later tick, which is why tests run "tick" before reading
     * actionResults.
     */
    private static void studio(String type, String data) { Game.client().expansion.enqueue(type, JsonParser.parseString(data).getAsJsonObject()); }

    private static JsonObject stage() { return Game.client().expansion.snapshot().getAsJsonObject("stage"); }

    /**
     * split with limit -1 keeps trailing empty parts, so a match at the very end still counts:
     * "abab" split on "b" gives 3 parts, so the count is 2.
     */
    private static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    @Test void chatCommandPlaysTimeline() throws Exception {
        Files.createDirectories(ChatMedia.folder());
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", ChatMedia.folder().resolve("estrella.png").toFile());
        // The rendered page must show the timelines switch as Activado, and the config confirms it
        // right after.
        assertTrue(Game.run(STUDIO_PAGE[0], STUDIO_PAGE[1], STUDIO_PAGE[2], STUDIO_PAGE[3], STUDIO_PAGE[4], "screen", "press Guardar y cerrar").contains("boton \"Activado\""));
        assertTrue(Game.client().config.stage.timelinesEnabled);
        // Fiesta lasts 3 s. It has a text moving from x 0.1 to 0.9 over 2.4 s, a sound at 0.3 s,
        // particles and a world image at 0.8 s, and the Talking scene at 2.2 s.
        studio("timeline.save", "{_requestId:'bien',timeline:{id:'fiesta',name:'Fiesta',trigger:'COMMAND',command:'!fiesta',durationSeconds:3,tracks:["
            + "{id:'saludo',type:'TEXT',value:'Hola {user}',durationSeconds:2.4,keys:[{timeSeconds:0,x:0.1,easing:'LINEAR'},{timeSeconds:2.4,x:0.9}]},"
            + "{id:'ruido',type:'SOUND',value:'minecraft:entity.player.levelup',startSeconds:0.3,durationSeconds:0.5},"
            + "{id:'chispas',type:'PARTICLES',value:'minecraft:flame',mode:'WORLD',startSeconds:0.8,durationSeconds:0.5},"
            + "{id:'foto',type:'MEDIA',value:'estrella.png',mode:'WORLD',startSeconds:0.8,durationSeconds:1.2},"
            + "{id:'escena',type:'SCENE',value:'Talking',startSeconds:2.2}]}}");
        // A command without "!" is invalid, so this second save fails; actionResults keep queue
        // order, giving [true, false].
        studio("timeline.save", "{_requestId:'mala',timeline:{id:'mala',name:'Mala',trigger:'COMMAND',command:'fiesta'}}");
        Game.run("tick");
        assertEquals("[true, false]", Game.client().expansion.snapshot().getAsJsonArray("actionResults").asList().stream()
            .map(r -> r.getAsJsonObject().get("ok").getAsBoolean()).toList().toString());
        Method receive = FloatNoteClient.class.getDeclaredMethod("receive", ChatMessage.class);
        receive.setAccessible(true);
        receive.invoke(Game.client(), new ChatMessage(Platform.TWITCH, "Ana", "!fiesta"));
        StringBuilder out = new StringBuilder();
        // Sixteen frames 0.2 s apart cover 3.2 s, just past the 3 s timeline.
        for (int i = 0; i < 16; i++) out.append(Game.run("wait 0.2", "frame"));
        String shown = out.toString();
        assertTrue(shown.contains("[sound] minecraft:entity.player.levelup"), shown);
        assertTrue(shown.contains("[particles] minecraft:flame"));
        assertTrue(shown.contains("[world] geometría entity_translucent_emissive(floatnote:dynamic/studio_"));
        // The scene track applies Talking exactly once.
        assertEquals(1, count(shown, "[overlay] [Chats 3D] Escena: Talking"));
        List<Integer> xs = new ArrayList<>();
        // Collects the HUD x position of each studio image; the moving text must end further right
        // than it started.
        for (Matcher m = Pattern.compile("\\[hud\\] imagen floatnote:dynamic/studio_\\d+ (\\d+),").matcher(shown); m.find(); ) xs.add(Integer.parseInt(m.group(1)));
        assertTrue(xs.size() >= 2 && xs.get(0) < xs.get(xs.size() - 1), xs.toString());
        // Once the timeline has ended, its textures are gone and nothing is left playing.
        assertFalse(Game.run("frame").contains("dynamic/studio_"));
        assertEquals(0, stage().getAsJsonArray("playing").size());
    }

    @Test void componentsShowAndCountdownRuns() {
        Game.run("tick");
        studio("component.save", "{component:{id:'marcador',name:'Marcador',type:'SCOREBOARD',entries:[{id:'azul',label:'Azul',value:3}]}}");
        studio("component.save", "{component:{id:'reloj',name:'Reloj',type:'COUNTDOWN',durationSeconds:60,remainingMillis:60000}}");
        studio("component.countdown", "{id:'reloj',operation:'start'}");
        // Both components, the scoreboard and the countdown, are drawn in the world.
        assertEquals(2, count(Game.run("wait 0.6", "frame"), "[world] geometría entity_translucent_emissive(floatnote:dynamic/studio_"));
        studio("component.countdown", "{id:'reloj',operation:'pause'}");
        Game.run("wait 0.4");
        JsonObject paused = clock();
        assertFalse(paused.get("running").getAsBoolean());
        // Pausing stops the clock: remaining time is below 60 000 after running and is unchanged
        // 0.4 s later.
        assertTrue(paused.get("remainingMillis").getAsLong() < 60_000);
        Game.run("wait 0.4");
        assertEquals(paused.get("remainingMillis"), clock().get("remainingMillis"));
        studio("component.countdown", "{id:'reloj',operation:'reset'}");
        Game.run("wait 0.4");
        assertEquals(60_000, clock().get("remainingMillis").getAsLong());
        JsonObject stage = stage();
        for (String key : List.of("timelines", "playing", "context", "options")) assertTrue(stage.has(key), key);
        // The scoreboard entry's label appears in the snapshot's views.
        assertTrue(Game.client().expansion.snapshot().get("views").toString().contains("Azul"));
        studio("component.delete", "{id:'marcador'}");
        studio("component.delete", "{id:'reloj'}");
        // Deleting both components removes their textures.
        assertFalse(Game.run("wait 0.4", "frame").contains("dynamic/studio_"));
    }

    private static JsonObject clock() {
        for (JsonElement c : stage().getAsJsonArray("components")) if (c.getAsJsonObject().get("id").getAsString().equals("reloj")) return c.getAsJsonObject();
        throw new AssertionError("reloj");
    }

    // Las escenas se guardan antes de activar las reglas: aplicarlas no debe apagar ni cambiar las reglas
    @Test void gameContextAppliesScenes() {
        List<String> lines = new ArrayList<>(List.of("key F8", "press ▶", "press ▶", "press 20. Estudio y escenas"));
        // Each name is typed in and saved as a scene, so the rules below have scenes to apply.
        for (String name : List.of("Peligro", "Cueva", "Mochila", "Nether"))
            lines.addAll(List.of("scroll -3", "press Nombre de la escena", "type " + name, "press Guardar escena actual"));
        lines.addAll(List.of("press Guardar y cerrar", "tick"));
        Game.run(lines.toArray(String[]::new));
        // Pressing the Desactivado switch turns context rules on.
        Game.run(STUDIO_PAGE[0], STUDIO_PAGE[1], STUDIO_PAGE[2], STUDIO_PAGE[3], STUDIO_PAGE[4], "press Desactivado", "press Guardar y cerrar");
        assertTrue(Game.client().config.stage.contextEnabled);
        // Replaces the whole rule list: low health with a 1 s cooldown, underground, inventory
        // open, and the nether dimension.
        studio("options.save", "{section:'stage',values:{contextRules:[{id:'vida',event:'LOW_HEALTH',scene:'Peligro',enabled:true,cooldownSeconds:1},"
            + "{id:'cueva',event:'UNDERGROUND',scene:'Cueva',enabled:true},{id:'mochila',event:'INVENTORY',scene:'Mochila',enabled:true},"
            + "{id:'nether',event:'DIMENSION',scene:'Nether',match:'nether',enabled:true}]}}");
        Game.run("tick");
        // Dropping to 3 health fires once and does not fire again while health stays low. The
        // immediate second drop falls inside the 1 s cooldown, and the drop after waiting 1.1 s
        // fires, so the count is 2.
        String low = Game.run("health 3", "tick 3", "health 20", "tick", "health 3", "tick", "health 20", "wait 1.1", "health 3", "tick");
        assertEquals(2, count(low, "Escena: Peligro"), low);
        // At y 40 the player counts as underground, and five ticks there still produce a single
        // Cueva.
        assertEquals(1, count(Game.run("pos 0.5 40 0.5", "tick 5"), "Escena: Cueva"));
        assertEquals(1, count(Game.run("key E", "tick 5", "key ESCAPE"), "Escena: Mochila"));
        // The End matches no rule, the nether fires once, and the default Exploration scene must
        // not appear.
        String nether = Game.run("dimension minecraft:the_end", "tick", "dimension minecraft:the_nether", "tick 5", "wait 0.4");
        assertEquals(1, count(nether, "Escena: Nether"), nether);
        assertFalse(nether.contains("Escena: Exploration"));
        assertEquals("minecraft:the_nether", stage().getAsJsonObject("context").get("dimension").getAsString());
        // Restores health, surface position and the overworld for the other tests that share this
        // game.
        Game.run("health 20", "pos 0.5 64 0.5", "dimension minecraft:overworld", "tick");
    }
}
