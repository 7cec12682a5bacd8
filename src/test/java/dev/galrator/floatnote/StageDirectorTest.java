/*
 * Unit tests for StageDirector driven by explicit millisecond timestamps. Timelines are saved
 * through action(), chat goes in through accept(), and tick(now, context) returns the StageActions
 * due at that moment. Each director is built on a temporary folder with StageOptions, which
 * control simulated chat, concurrency and context rules. The last test shows that the folder keeps
 * state across directors.
 */
package dev.galrator.floatnote;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageDirectorTest {
    @TempDir Path dir;

    /**
     * JsonParser.parseString is lenient, so the compact single-quoted, unquoted-key JSON used
     * throughout parses.
     */
    private static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    /**
     * Builds a 4-second COMMAND timeline with one 2-second TEXT track whose x moves linearly from
     * 0 at 0 s to 1 at 2 s; cooldown is given in seconds.
     */
    private static JsonObject timeline(String id, String command, double cooldown) {
        return json("{timeline:{id:'" + id + "',name:'" + id + "',trigger:'COMMAND',command:'" + command + "',durationSeconds:4,cooldownSeconds:" + cooldown
            + ",tracks:[{id:'t',type:'TEXT',value:'Hola {user}',durationSeconds:2,keys:[{timeSeconds:0,x:0,easing:'LINEAR'},{timeSeconds:2,x:1}]}]}}");
    }

    private static StageDirector director(Path dir, StageOptions options) {
        // configure is called before first use, and tests call it again after changing the
        // options.
        StageDirector director = new StageDirector(dir);
        director.configure(options);
        return director;
    }

    private static List<String> types(List<StageDirector.StageAction> actions) {
        return actions.stream().map(StageDirector.StageAction::type).toList();
    }

    @Test void commandTriggerReplacesUserAndHonoursSimulated() {
        StageOptions options = new StageOptions();
        StageDirector director = director(dir, options);
        director.action("timeline.save", timeline("hola", "!hola", 1), 0);
        // Plain "hola" lacks the "!" prefix, and a simulated "!hola" is ignored by default, so the
        // first tick emits nothing.
        director.accept(new ChatMessage(Platform.KICK, "Ana", "hola"), 0);
        director.accept(new ChatMessage(Platform.KICK, "Ana", "!hola", true), 0);
        assertTrue(director.tick(0, null).isEmpty());
        // Spaces and case are ignored: " !HOLA " starts the timeline. {user} becomes Ana, and the
        // action id joins the timeline and track ids as "hola:t".
        director.accept(new ChatMessage(Platform.KICK, "Ana", " !HOLA "), 0);
        List<StageDirector.StageAction> out = director.tick(0, null);
        assertEquals(List.of("TEXT"), types(out));
        assertEquals("Hola Ana", out.get(0).value());
        assertEquals("hola:t", out.get(0).data().get("id").getAsString());
        options.acceptSimulated = true;
        director.configure(options);
        // With acceptSimulated on, the simulated message plays the timeline; at 5000 ms the 1 s
        // cooldown from time 0 has long passed.
        director.accept(new ChatMessage(Platform.KICK, "Bot", "!hola", true), 5_000);
        assertEquals("Hola Bot", director.tick(5_000, null).stream().filter(a -> a.type().equals("TEXT")).findFirst().orElseThrow().value());
    }

    @Test void cooldownAndConcurrentLimit() {
        StageOptions options = new StageOptions();
        options.maxConcurrentTimelines = 1;
        StageDirector director = director(dir, options);
        director.action("timeline.save", timeline("a", "!a", 10), 0);
        director.action("timeline.save", timeline("b", "!b", 10), 0);
        // Only one timeline may run at a time, so "!b" does not start it and a manual play of b
        // throws IllegalStateException.
        director.accept(new ChatMessage(Platform.KICK, "Ana", "!a"), 0);
        director.accept(new ChatMessage(Platform.KICK, "Ana", "!b"), 0);
        assertEquals(1, director.snapshot(0).getAsJsonArray("playing").size());
        assertThrows(IllegalStateException.class, () -> director.action("timeline.play", json("{id:'b'}"), 0));
        // By 5000 ms the 4 s run of a has ended, but its 10 s cooldown from time 0 blocks a repeat
        // until 10 000 ms.
        director.tick(5_000, null);
        director.accept(new ChatMessage(Platform.KICK, "Ana", "!a"), 5_000);
        assertFalse(types(director.tick(5_000, null)).contains("TEXT"));
        director.accept(new ChatMessage(Platform.KICK, "Ana", "!a"), 10_000);
        assertTrue(types(director.tick(10_000, null)).contains("TEXT"));
    }

    @Test void keyframesMoveAndClipIsRemovedAtEnd() {
        StageDirector director = director(dir, new StageOptions());
        director.action("timeline.save", timeline("m", "!m", 1), 0);
        director.action("timeline.play", json("{id:'m'}"), 0);
        // At 0 ms, x is the first key's value, 0. At 1000 ms, halfway between the keys at 0 s and
        // 2 s, linear easing gives 0.5, sent as a MEDIA_TRANSFORM update.
        assertEquals(0.0, director.tick(0, null).get(0).data().get("x").getAsDouble(), 1e-9);
        StageDirector.StageAction move = director.tick(1_000, null).get(0);
        assertEquals("MEDIA_TRANSFORM", move.type());
        assertEquals(0.5, move.data().get("x").getAsDouble(), 1e-9);
        // At 2 s the track's duration is over, so its action carries remove. By 4 s the whole
        // timeline has ended and nothing more is emitted.
        StageDirector.StageAction end = director.tick(2_000, null).get(0);
        assertTrue(end.data().get("remove").getAsBoolean());
        assertTrue(director.tick(4_000, null).isEmpty());
        assertEquals(0, director.snapshot(4_000).getAsJsonArray("playing").size());
    }

    @Test void invalidTimelineIsRefused() {
        StageDirector director = director(dir, new StageOptions());
        // A command without the "!" prefix and an empty body are both refused, and neither is
        // stored.
        assertThrows(IllegalArgumentException.class, () -> director.action("timeline.save", timeline("x", "hola", 1), 0));
        assertThrows(IllegalArgumentException.class, () -> director.action("timeline.save", json("{}"), 0));
        assertFalse(director.snapshot(0).get("timelines").toString().contains("\"id\":\"x\""));
    }

    @Test void countdownStartPauseReset() {
        StageDirector director = director(dir, new StageOptions());
        director.action("component.save", json("{component:{id:'cd',name:'Cuenta',type:'COUNTDOWN',durationSeconds:60,remainingMillis:60000}}"), 0);
        // Starting at 1000 ms and pausing at 11 000 ms leaves 60 000 − 10 000 = 50 000 ms; reset
        // restores the full 60 000 and stops the countdown.
        director.action("component.countdown", json("{id:'cd',operation:'start'}"), 1_000);
        director.action("component.countdown", json("{id:'cd',operation:'pause'}"), 11_000);
        assertEquals(50_000, countdown(director).get("remainingMillis").getAsLong());
        director.action("component.countdown", json("{id:'cd',operation:'reset'}"), 12_000);
        assertEquals(60_000, countdown(director).get("remainingMillis").getAsLong());
        assertFalse(countdown(director).get("running").getAsBoolean());
    }

    /**
     * Finds component cd in a snapshot and fails the test if it is missing.
     */
    private static JsonObject countdown(StageDirector director) {
        for (var element : director.snapshot(0).getAsJsonArray("components"))
            if (element.getAsJsonObject().get("id").getAsString().equals("cd")) return element.getAsJsonObject();
        throw new AssertionError("cd");
    }

    @Test void contextRulesFireOncePerChangeWithCooldown() {
        StageOptions options = new StageOptions();
        options.contextEnabled = true;
        // Only the UNDERGROUND and DIMENSION rules stay enabled, and the DIMENSION rule is set to
        // match "nether".
        options.contextRules.forEach(rule -> rule.enabled = rule.event.equals("UNDERGROUND") || rule.event.equals("DIMENSION"));
        options.contextRules.stream().filter(rule -> rule.event.equals("DIMENSION")).forEach(rule -> rule.match = "nether");
        StageDirector director = director(dir, options);
        assertTrue(director.tick(0, context(false, "minecraft:overworld")).isEmpty());
        // Going underground fires the rule's scene once; staying underground at 200 ms does not
        // repeat it.
        List<StageDirector.StageAction> out = director.tick(100, context(true, "minecraft:overworld"));
        assertEquals(1, out.size());
        assertEquals("Mining", out.get(0).value());
        assertTrue(director.tick(200, context(true, "minecraft:overworld")).isEmpty());
        // Leaving and re-entering at 300 and 400 ms is blocked by the rule's cooldown. By 21 000
        // ms the cooldown has expired, and re-entering fires again.
        director.tick(300, context(false, "minecraft:overworld"));
        assertTrue(director.tick(400, context(true, "minecraft:overworld")).isEmpty());
        director.tick(21_000, context(false, "minecraft:overworld"));
        assertEquals(1, director.tick(21_100, context(true, "minecraft:overworld")).size());
        // the_end does not match "nether", while the_nether applies the DIMENSION rule's scene,
        // Exploration.
        assertTrue(director.tick(21_200, context(true, "minecraft:the_end")).isEmpty());
        assertEquals("Exploration", director.tick(21_300, context(true, "minecraft:the_nether")).get(0).value());
    }

    private static StageDirector.Context context(boolean underground, String dimension) {
        // Only the underground flag and the dimension vary; the other fields are fixed for every
        // tick.
        return new StageDirector.Context(20, 20, underground, false, dimension, "");
    }

    @Test void stateSurvivesNewDirector() {
        StageDirector director = director(dir, new StageOptions());
        director.action("timeline.save", timeline("saved", "!guardado", 1), 0);
        director.action("component.save", json("{component:{id:'score',name:'Puntos',type:'SCOREBOARD'}}"), 0);
        // A second director on the same folder, built with fresh options, still lists the saved
        // timeline and component, so saving writes both to the folder.
        JsonObject snapshot = director(dir, new StageOptions()).snapshot(0);
        assertTrue(snapshot.get("timelines").toString().contains("!guardado"));
        assertTrue(snapshot.get("components").toString().contains("Puntos"));
    }
}
