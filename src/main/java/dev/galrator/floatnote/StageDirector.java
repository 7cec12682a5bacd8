/*
 * Stores timelines and stage components, plays timelines triggered by chat or by the panel, and
 * turns changes in game state into scene switches. Callers feed chat through accept and call tick
 * each frame with the current time and the player Context. tick returns the queued actions plus
 * the newly produced StageActions. The panel edits everything through action, which writes
 * timelines and components to stage-director.json, and snapshot reports the state back. Running
 * playback, cooldowns and context memory exist only in memory, and resetSession clears them.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Reproduce secuencias (timelines), mantiene los componentes del escenario y cambia de escena según el juego. */
final class StageDirector {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * StageTimeline.JSON converts panel and file data. GSON is used only to pretty-print the saved
     * file.
     */
    private static final Gson JSON = StageTimeline.JSON;

    /** Estado del jugador en este tick; null fuera de un mundo. */
    record Context(double health, double maxHealth, boolean underground, boolean inventoryOpen, String dimension, String advancement) {}

    /** Acción que ExpansionStudio reproduce: SCENE, MEDIA, TEXT, SOUND, PARTICLES o MEDIA_TRANSFORM. */
    record StageAction(String type, String value, JsonObject data) {}

    /** Una secuencia en reproducción; las pistas visibles se guardan por ID de pista. */
    private static final class Playing {
        final StageTimeline timeline;
        final String user;
        /**
         * Mutable so that a seek can move the playhead by shifting the start time.
         */
        long started;
        /**
         * Starts at -1 so that a track beginning at 0 s still counts as later than the previous
         * tick.
         */
        double last = -1;
        /**
         * Ids of tracks currently visible. Only these get removal actions.
         */
        final Set<String> shown = new HashSet<>();
        Playing(StageTimeline timeline, String user, long now) { this.timeline = timeline; this.user = user; started = now; }
        double seconds(long now) { return (now - started) / 1000.0; }
    }

    private final Path file;
    private StageOptions options = new StageOptions();
    private final Map<String, StageTimeline> timelines = new LinkedHashMap<>();
    private final Map<String, StageComponents.Component> components = new LinkedHashMap<>();
    /**
     * Keyed by timeline id, so each timeline has at most one playback, and starting it again
     * replaces the old one.
     */
    private final Map<String, Playing> playing = new LinkedHashMap<>();
    /**
     * Start time of the last playback of each timeline, used by accept for its cooldown check.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Time each context rule last fired, used for that rule's cooldown.
     */
    private final Map<String, Long> ruleFired = new HashMap<>();
    /**
     * Actions produced outside tick, such as clip removals on restart or stop and context tests,
     * which are delivered at the start of the next tick.
     */
    private final List<StageAction> pending = new ArrayList<>();
    private Context lastContext;

    StageDirector(Path directory) {
        file = directory.toAbsolutePath().normalize().resolve("stage-director.json");
        // Loads the saved timelines and components right away, falling back to the defaults.
        load();
    }

    void configure(StageOptions settings) {
        // Works on settings.copy() and clamps it, so later edits to the caller's object do not
        // apply until configure runs again.
        options = settings == null ? new StageOptions() : settings.copy();
        options.clamp();
    }

    void accept(ChatMessage message, long now) {
        if (message == null || !options.enabled || !options.timelinesEnabled) return;
        if (message.simulated() && !options.acceptSimulated) return;
        for (StageTimeline timeline : timelines.values()) {
            if (!timeline.matches(message)) continue;
            Long last = cooldowns.get(timeline.id);
            // Cooldown check. With a 10 s cooldown and the last start at 1000 ms, a match at 8000
            // ms is skipped and one at 11000 ms starts the timeline.
            if (last != null && now < last + (long) (timeline.cooldownSeconds * 1000.0)) continue;
            // A timeline that is already playing may restart even when the concurrency limit is
            // reached.
            if (!playing.containsKey(timeline.id) && playing.size() >= options.maxConcurrentTimelines) continue;
            // Every matching timeline starts, not just the first.
            start(timeline, message.user(), now);
        }
    }

    List<StageAction> tick(long now, Context context) {
        // Queued actions go out ahead of this tick's actions, in queue order.
        List<StageAction> out = new ArrayList<>(pending);
        pending.clear();
        // Disabling timelines stops every playback and emits the removals in this same tick.
        if (!options.enabled || !options.timelinesEnabled) stopAll(out);
        for (var iterator = playing.values().iterator(); iterator.hasNext(); ) {
            Playing play = iterator.next();
            double t = play.seconds(now);
            for (StageTimeline.Track track : play.timeline.tracks) advance(play, track, t, out);
            play.last = t;
            // A playback stays until its elapsed time reaches the duration, then its clips are
            // hidden and it is dropped.
            if (t < play.timeline.durationSeconds) continue;
            hide(play, out);
            iterator.remove();
        }
        // Context rules are checked on every tick, after playback, even when timelines are off.
        context(now, context, out);
        return out;
    }

    List<StageView> views(long now) {
        // Components are hidden entirely when the director or components are disabled.
        if (!options.enabled || !options.componentsEnabled) return List.of();
        return StageComponents.views(components.values(), now);
    }

    JsonObject snapshot(long now) {
        JsonObject out = new JsonObject();
        out.add("timelines", JSON.toJsonTree(timelines.values()));
        out.add("components", JSON.toJsonTree(components.values()));
        JsonArray active = new JsonArray();
        for (Playing play : playing.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", play.timeline.id);
            item.addProperty("name", play.timeline.name);
            // Elapsed time is clamped to between 0 and the duration for the panel.
            item.addProperty("seconds", Math.min(play.timeline.durationSeconds, Math.max(0, play.seconds(now))));
            item.addProperty("durationSeconds", play.timeline.durationSeconds);
            active.add(item);
        }
        out.add("playing", active);
        out.add("context", lastContext == null ? new JsonObject() : JSON.toJsonTree(lastContext));
        return out;
    }

    /** Acciones del panel: timeline.*, component.* y context.*. Los datos inválidos lanzan IllegalArgumentException. */
    String action(String type, JsonObject data, long now) {
        // A null payload is treated as empty, so lookups by key simply find nothing.
        if (data == null) data = new JsonObject();
        switch (type == null ? "" : type) {
            case "timeline.save" -> {
                StageTimeline timeline = timeline(data);
                // Saving over an existing id replaces it and does not count against the maximum.
                if (!timelines.containsKey(timeline.id) && timelines.size() >= StageTimeline.MAX_TIMELINES)
                    throw new IllegalArgumentException("Máximo de " + StageTimeline.MAX_TIMELINES + " secuencias");
                timelines.put(timeline.id, timeline);
                // save returns the success text, with an error suffix if the file write failed,
                // instead of throwing.
                return save("Secuencia guardada");
            }
            case "timeline.delete" -> {
                String id = text(data, "id");
                if (timelines.remove(id) == null) throw new IllegalArgumentException("Secuencia no encontrada");
                // stop queues removals for shown clips. The cooldown is dropped too, so a new
                // timeline with this id can start at once.
                stop(id); cooldowns.remove(id);
                return save("Secuencia eliminada");
            }
            case "timeline.play" -> { play(saved(data), now); return "Secuencia en reproducción"; }
            // A preview plays the panel's data without saving it, replacing any playback with the
            // same id.
            case "timeline.preview" -> { play(timeline(data), now); return "Vista previa en reproducción"; }
            case "timeline.seek" -> {
                StageTimeline timeline = saved(data);
                double seconds = number(data, "seconds");
                if (!Double.isFinite(seconds) || seconds < 0 || seconds > timeline.durationSeconds)
                    throw new IllegalArgumentException("Tiempo fuera de la secuencia");
                Playing play = playing.get(timeline.id);
                // Starts the saved timeline if it is not playing, or if a different instance with
                // this id is playing, for example a preview. Starting also resets its cooldown.
                if (play == null || play.timeline != timeline) play = play(timeline, now);
                // Hiding clears the shown set, so the next tick begins again every track that
                // covers the new time.
                hide(play, pending);
                // Moves the start back by the seek time. For example, seeking to 2.5 s at
                // now=10000 gives started=7500, so seconds(now) is 2.5.
                play.started = now - (long) (seconds * 1000.0);
                // Setting last to the seek time keeps tracks that ended before it from being
                // started by the short-track rule in advance.
                play.last = seconds;
                return String.format(Locale.ROOT, "Secuencia en %.2f s", seconds);
            }
            case "timeline.stop" -> {
                String id = text(data, "id");
                // A blank id stops every playback.
                if (id.isBlank()) stopAll(pending); else stop(id);
                return "Secuencias detenidas";
            }
            case "component.save" -> {
                StageComponents.Component component = component(data);
                if (!components.containsKey(component.id) && components.size() >= StageComponents.MAX_COMPONENTS)
                    throw new IllegalArgumentException("Máximo de " + StageComponents.MAX_COMPONENTS + " componentes");
                components.put(component.id, component);
                return save("Componente guardado");
            }
            case "component.delete" -> {
                if (components.remove(text(data, "id")) == null) throw new IllegalArgumentException("Componente no encontrado");
                return save("Componente eliminado");
            }
            case "component.countdown" -> {
                StageComponents.Component component = components.get(text(data, "id"));
                if (component == null) throw new IllegalArgumentException("Componente no encontrado");
                String operation = text(data, "operation");
                StageComponents.countdown(component, operation, now);
                // Any operation other than start or pause is reported as a reset.
                return save(switch (operation) {
                    case "start" -> "Cuenta atrás iniciada";
                    case "pause" -> "Cuenta atrás en pausa";
                    default -> "Cuenta atrás reiniciada";
                });
            }
            case "context.test" -> {
                String id = text(data, "id");
                StageOptions.ContextRule rule = options.contextRules.stream().filter(r -> r.id.equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Regla de contexto no encontrada"));
                if (rule.scene.isBlank()) throw new IllegalArgumentException("La regla no tiene escena");
                // Queued directly, so it bypasses the rule's cooldown and its ruleFired entry and
                // arrives with the next tick.
                pending.add(new StageAction("SCENE", rule.scene, new JsonObject()));
                return "Escena de contexto aplicada";
            }
            case "context.reset" -> {
                // With lastContext null, the next tick only records the context and fires no rule.
                ruleFired.clear(); lastContext = null;
                return "Reglas de contexto reiniciadas";
            }
            default -> throw new IllegalArgumentException("Acción de escenario desconocida");
        }
    }

    void resetSession() {
        // Playback is dropped without queuing removal actions for clips currently shown.
        playing.clear(); pending.clear(); cooldowns.clear(); ruleFired.clear();
        lastContext = null;
    }

    // Reproducción

    private Playing play(StageTimeline timeline, long now) {
        // Panel plays throw IllegalStateException, while accept simply skips the timeline in the
        // same cases.
        if (!options.enabled || !options.timelinesEnabled) throw new IllegalStateException("Secuencias desactivadas");
        if (!playing.containsKey(timeline.id) && playing.size() >= options.maxConcurrentTimelines)
            throw new IllegalStateException("Límite de secuencias simultáneas");
        // Panel plays replace {user} in text tracks with "Chat".
        return start(timeline, "Chat", now);
    }

    private Playing start(StageTimeline timeline, String user, long now) {
        Playing old = playing.get(timeline.id);
        // A restart first queues the removal of the old playback's clips, so the new clips do not
        // stack on top of them.
        if (old != null) hide(old, pending);
        Playing play = new Playing(timeline, user, now);
        playing.put(timeline.id, play);
        // Every start, including one from the panel, resets the chat cooldown.
        cooldowns.put(timeline.id, now);
        return play;
    }

    private void stop(String id) {
        Playing play = playing.remove(id);
        if (play != null) hide(play, pending);
    }

    private void stopAll(List<StageAction> out) {
        for (Playing play : playing.values()) hide(play, out);
        playing.clear();
    }

    /** Quita las pistas visibles de una secuencia (las escenas no se deshacen). */
    private void hide(Playing play, List<StageAction> out) {
        for (StageTimeline.Track track : play.timeline.tracks)
            if (play.shown.remove(track.id) && !track.type.equals("SCENE")) out.add(remove(clipId(play, track)));
    }

    /** Inicia, mueve por fotogramas clave o retira una pista según el tiempo t de la secuencia. */
    private void advance(Playing play, StageTimeline.Track track, double t, List<StageAction> out) {
        double start = track.startSeconds, end = start + track.durationSeconds;
        // A track is active on the half-open interval from start to end, so at t equal to end it
        // is already out.
        boolean inside = t >= start && t < end;
        if (!play.shown.contains(track.id)) {
            // Una pista muy corta que cae entera entre dos ticks se inicia igualmente
            if (!inside && !(play.last < start && t >= end)) return;
            out.add(begin(play, track, t));
            if (inside) play.shown.add(track.id);
            return;
        }
        if (!inside) {
            play.shown.remove(track.id);
            // Leaving a track's interval removes its clip, except for scene tracks.
            if (!track.type.equals("SCENE")) out.add(remove(clipId(play, track)));
            return;
        }
        // Scene and sound tracks only act when they begin and get no per-tick transform.
        if (track.type.equals("SCENE") || track.type.equals("SOUND")) return;
        // Media and text tracks get a MEDIA_TRANSFORM every tick, with the pose at the track's
        // local time.
        JsonObject data = StageTimeline.pose(track, t - start).json();
        data.addProperty("id", clipId(play, track));
        data.addProperty("mode", track.mode);
        out.add(new StageAction("MEDIA_TRANSFORM", "", data));
    }

    private StageAction begin(Playing play, StageTimeline.Track track, double t) {
        if (track.type.equals("SCENE")) return new StageAction("SCENE", track.value, new JsonObject());
        // Local time is clamped to 0 so a track begun late starts at its first pose.
        JsonObject data = StageTimeline.pose(track, Math.max(0, t - track.startSeconds)).json();
        data.addProperty("id", clipId(play, track));
        data.addProperty("mode", track.mode);
        // Remaining play time, at least 0.05 s. For example, a track from 2 to 5 s begun at t=2.5
        // gets 2.5 s.
        data.addProperty("durationSeconds", Math.max(.05, track.startSeconds + track.durationSeconds - t));
        // {user} is replaced only in text tracks.
        String value = track.type.equals("TEXT") ? track.value.replace("{user}", play.user) : track.value;
        return new StageAction(track.type, value, data);
    }

    private static StageAction remove(String id) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("remove", true);
        return new StageAction("MEDIA_TRANSFORM", "", data);
    }

    /**
     * Prefixing the timeline id keeps tracks with the same id in different timelines on separate
     * clips.
     */
    private static String clipId(Playing play, StageTimeline.Track track) { return play.timeline.id + ":" + track.id; }

    // Escenas por contexto: se disparan solo al cambiar el estado y respetan la espera de cada regla

    private void context(long now, Context context, List<StageAction> out) {
        Context previous = lastContext;
        lastContext = context;
        // A tick with a null context, or the first tick after one, only records the state. A rule
        // therefore needs two consecutive known states before it can fire.
        if (context == null || previous == null || !options.enabled || !options.contextEnabled) return;
        for (StageOptions.ContextRule rule : options.contextRules) {
            if (!rule.enabled || rule.scene.isBlank() || !changed(rule, previous, context)) continue;
            Long last = ruleFired.get(rule.id);
            // Each rule has its own cooldown, counted from the time it last fired.
            if (last != null && now < last + (long) (rule.cooldownSeconds * 1000.0)) continue;
            ruleFired.put(rule.id, now);
            out.add(new StageAction("SCENE", rule.scene, new JsonObject()));
        }
    }

    private boolean changed(StageOptions.ContextRule rule, Context before, Context now) {
        return switch (rule.event) {
            // Rules fire on the transition, so staying at low health does not fire again.
            case "LOW_HEALTH" -> !low(before) && low(now);
            case "UNDERGROUND" -> !before.underground() && now.underground();
            case "INVENTORY" -> !before.inventoryOpen() && now.inventoryOpen();
            // Fires when the dimension changes and the new one contains the rule's match text,
            // ignoring case. An empty match therefore accepts any new dimension.
            case "DIMENSION" -> !Objects.equals(before.dimension(), now.dimension()) && now.dimension() != null
                && now.dimension().toLowerCase(Locale.ROOT).contains(rule.match.toLowerCase(Locale.ROOT));
            // Fires for any non-blank advancement that differs from the one seen on the previous
            // tick.
            case "ADVANCEMENT" -> now.advancement() != null && !now.advancement().isBlank()
                && !now.advancement().equals(before.advancement());
            default -> false;
        };
    }

    private boolean low(Context context) {
        // Example: health 6 of 20 gives 0.3, which counts as low with a fraction of 0.3. A
        // maxHealth of 0 is never low.
        return context.maxHealth() > 0 && context.health() / context.maxHealth() <= options.lowHealthFraction;
    }

    // Datos del panel

    private StageTimeline saved(JsonObject data) {
        StageTimeline timeline = timelines.get(text(data, "id"));
        if (timeline == null) throw new IllegalArgumentException("Secuencia no encontrada");
        return timeline;
    }

    private static StageTimeline timeline(JsonObject data) {
        if (!data.has("timeline") || !data.get("timeline").isJsonObject()) throw new IllegalArgumentException("Falta la secuencia");
        StageTimeline timeline;
        // Gson format errors become IllegalArgumentException. validate may throw on its own for
        // invalid values.
        try { timeline = JSON.fromJson(data.get("timeline"), StageTimeline.class); }
        catch (JsonParseException error) { throw new IllegalArgumentException("Secuencia con formato inválido"); }
        timeline.validate();
        return timeline;
    }

    private static StageComponents.Component component(JsonObject data) {
        if (!data.has("component") || !data.get("component").isJsonObject()) throw new IllegalArgumentException("Falta el componente");
        StageComponents.Component component;
        try { component = JSON.fromJson(data.get("component"), StageComponents.Component.class); }
        catch (JsonParseException error) { throw new IllegalArgumentException("Componente con formato inválido"); }
        component.validate();
        return component;
    }

    private static String text(JsonObject data, String key) {
        // Missing or non-primitive values read as "".
        return data.has(key) && data.get(key).isJsonPrimitive() ? data.get(key).getAsString() : "";
    }

    private static double number(JsonObject data, String key) {
        // A missing key or a non-numeric value both end up as IllegalArgumentException.
        try { return data.get(key).getAsDouble(); } catch (Exception error) { throw new IllegalArgumentException("Falta el tiempo en segundos"); }
    }

    // Archivo stage-director.json

    private void load() {
        // Without a file the defaults are used, and they are written only on the first save.
        if (!Files.exists(file)) { defaults(); return; }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : list(root, "timelines")) {
                try {
                    StageTimeline timeline = JSON.fromJson(element, StageTimeline.class);
                    timeline.validate();
                    // Invalid entries are skipped one by one. For duplicate ids the first entry
                    // wins, and loading stops adding once MAX_TIMELINES is reached.
                    if (timelines.size() < StageTimeline.MAX_TIMELINES) timelines.putIfAbsent(timeline.id, timeline);
                } catch (RuntimeException ignored) {}
            }
            for (JsonElement element : list(root, "components")) {
                try {
                    StageComponents.Component component = JSON.fromJson(element, StageComponents.Component.class);
                    component.validate();
                    if (components.size() < StageComponents.MAX_COMPONENTS) components.putIfAbsent(component.id, component);
                } catch (RuntimeException ignored) {}
            }
        } catch (IOException | RuntimeException error) {
            // An unreadable file, or one that is not a JSON object, discards anything partly
            // loaded and falls back to the defaults.
            timelines.clear(); components.clear(); defaults();
        }
    }

    /** Primera ejecución: secuencia de bienvenida y una plantilla de cada componente, desactivadas en pantalla. */
    private void defaults() {
        StageTimeline example = StageTimeline.example();
        timelines.put(example.id, example);
        // Adds one component per type through StageComponents.example, each disabled so it does
        // not appear on screen.
        for (String type : List.of("SCOREBOARD", "COUNTDOWN", "CALENDAR", "ALBUM", "BOARD")) {
            StageComponents.Component component = StageComponents.example(type, type.toLowerCase(Locale.ROOT));
            component.enabled = false;
            components.put(component.id, component);
        }
    }

    private static JsonArray list(JsonObject root, String key) {
        // A missing or non-array key reads as an empty list, so the load loops simply do nothing.
        return root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
    }

    private String save(String done) {
        JsonObject root = new JsonObject();
        root.addProperty("version", 1);
        root.add("timelines", JSON.toJsonTree(timelines.values()));
        root.add("components", JSON.toJsonTree(components.values()));
        try {
            Files.createDirectories(file.getParent());
            // The document is written to a sibling .tmp file first and then moved over the real
            // file, replacing it.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(root), StandardCharsets.UTF_8);
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
            return done;
        } catch (IOException error) {
            // On failure, changes stay in memory only, and the error text is passed through
            // ChatMessage.clean with a limit of 120.
            return done + "; no se pudo guardar el archivo: " + ChatMessage.clean(String.valueOf(error.getMessage()), 120);
        }
    }
}
