/*
 * Runs the studio side of the client. Once per game tick it drains the remote actions and chat
 * messages queued by other callers, feeds them to the adventure and stage modules, and keeps
 * short-lived timeline clips. It then turns stage views, clips and the current video frame into
 * image-backed panels stored in the owner's media frames. Actions reach the queue through enqueue
 * and accept but are applied only inside tick, so gateway callbacks never change clips, sounds or
 * panels directly. Every 300 ms tick also rebuilds a JSON snapshot of status, configuration and
 * module state, which the gateway reads as a copy. Save actions merge partial JSON into option
 * objects, persist them and call configure again so every module picks up the new values.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

/** Coordinates the studio modules and converts their rendered views into expansion panels. */
final class ExpansionStudio implements AutoCloseable {
    /**
     * One shared Gson instance does all tree conversions here: merging options, serialising the
     * snapshot and parsing peer views.
     */
    private static final Gson JSON = new Gson();

    /**
     * One panel ready to draw: key is the layout key used for placement lookups, source names the
     * media frame holding its pixels (empty for editor-only entries), and width is in world units.
     * For community panels width comes from pixel width divided by 150, so 300 px gives 2.0.
     */
    record Panel(String key, String title, String source, ExpansionOptions.Placement placement, double width, boolean follow) {}

    /**
     * A timeline item created by a stage action and kept until its expiry time passes. Type
     * selects how render draws it: MEDIA, TEXT or PARTICLES become panels, while SOUND only holds
     * a stop callback in the sounds map.
     */
    private static final class Clip {
        String id;
        String type;
        String value;
        JsonObject transform;
        long born;
        long expires;
        Clip(String id, String type, String value, JsonObject data, long now) {
            this.id = id;
            this.type = type;
            this.value = value;
            // The action data is deep-copied so later edits to the caller's object cannot move or
            // fade a clip already on screen.
            transform = data.deepCopy();
            born = now;
            // Duration is given in seconds and stored as an absolute expiry in milliseconds. For
            // example, durationSeconds 2.5 at now=1000 gives expires=3500, and a missing or
            // non-finite value falls back to 5 seconds.
            expires = now + (long) (number(data, "durationSeconds", 5.0) * 1000.0);
        }
    }

    private final FloatNoteClient owner;
    /**
     * Studio-only settings (video, voice, intelligence, integration) are loaded once here; the
     * rest of the configuration lives in owner.config.
     */
    final StudioSettings settings = StudioSettings.load();
    final AdventureStudio adventure = new AdventureStudio(ConfigPaths.configDir().resolve("chats-flotantes-3d"));
    final StageDirector director = new StageDirector(ConfigPaths.configDir().resolve("chats-flotantes-3d"));
    final StudioGateway gateway = new StudioGateway();
    final CognitiveStudio intelligence = new CognitiveStudio();
    private final TimelineImages images = new TimelineImages();
    final VideoStudio video = new VideoStudio(ChatMedia.folder());
    /**
     * Revision of the last video frame uploaded to the media store. The value -1 means nothing is
     * uploaded, so the next non-null frame is always pushed.
     */
    private long videoRevision = -1;
    /**
     * Remote actions wait here until tick applies them. enqueue rejects new ones once 128 are
     * waiting.
     */
    private final ConcurrentLinkedQueue<StudioGateway.GatewayAction> actions = new ConcurrentLinkedQueue<>();
    /**
     * Chat messages waiting for tick; accept silently drops new ones once 512 are waiting.
     */
    private final ConcurrentLinkedQueue<ChatMessage> messages = new ConcurrentLinkedQueue<>();
    /**
     * Insertion-ordered, so clips are drawn as panels in the order they were first added.
     */
    private final Map<String, Clip> clips = new LinkedHashMap<>();
    /**
     * Content hash of the last rasterised image for each media source key, used to skip repainting
     * unchanged views.
     */
    private final Map<String, Integer> rasterHashes = new HashMap<>();
    /**
     * Stop callbacks for playing sounds, keyed by clip id; running one ends that sound.
     */
    private final Map<String, Runnable> sounds = new HashMap<>();
    /**
     * Volatile because the gateway reads it through the supplier given in configure, while publish
     * swaps in a whole new object.
     */
    private volatile JsonObject snapshot = new JsonObject();
    private JsonObject actionResult = new JsonObject();
    /**
     * Bounded history of the last 32 request results, published so a client can match replies to
     * its _requestId values.
     */
    private final ArrayDeque<JsonObject> actionResults = new ArrayDeque<>();
    /**
     * Time after which publish rebuilds the settings schema; configure and device actions set it
     * to 0 to force an immediate rebuild.
     */
    private long nextSettingsSnapshot;
    private JsonObject settingsSnapshot = new JsonObject();
    private List<Panel> panels = List.of();
    private List<StageView> peerViews = List.of();
    /**
     * Peer views from sync.receive are drawn only until this time.
     */
    private long peerUntil;
    private long nextFrame;
    private long nextSnapshot;
    private String lastScene = "";
    private String status = "Ready";
    private boolean presentationActive;

    ExpansionStudio(FloatNoteClient owner) {
        this.owner = owner;
        // configure runs in the constructor so the modules and the gateway are wired before the
        // first tick.
        configure();
    }

    /**
     * Pushes the current options into every module and reconnects the gateway. It runs after each
     * save, so it must stay safe to call repeatedly.
     */
    void configure() {
        // Settings are clamped before they are handed out, so modules never see out-of-range
        // values.
        settings.clamp();
        adventure.configure(owner.config.adventure);
        director.configure(owner.config.stage);
        intelligence.configure(settings.intelligence);
        video.configure(settings.video);
        video.gainSupplier(() -> StudioAudio.gain("MEDIA"));
        StudioAudio.configureVoice(settings.voice);
        MoneyPresentation.configure(owner.config.currency);
        gateway.historySupplier(() -> owner.history().snapshot());
        // The gateway gets a copy of the snapshot on each read and routes incoming actions through
        // enqueue, so a full queue raises RejectedExecutionException back to the gateway caller.
        gateway.configure(settings.integration, () -> snapshot.deepCopy(), action -> enqueue(action.type(), action.data()));
        // Forces publish to rebuild the settings schema on its next run, because the options may
        // have changed.
        nextSettingsSnapshot = 0L;
    }

    void enqueue(String type, JsonObject data) {
        // Caps the backlog at 128; the size check and offer are separate steps, so under
        // concurrent callers the bound is approximate.
        if (actions.size() >= 128) throw new RejectedExecutionException("studio queue full");
        // A null payload becomes an empty object, and any other payload is deep-copied, so action
        // handlers can read keys without null checks and cannot see later edits by the sender.
        actions.offer(new StudioGateway.GatewayAction(type, data == null ? new JsonObject() : data.deepCopy()));
    }

    void accept(ChatMessage message) {
        if (messages.size() < 512) messages.offer(message);
    }

    JsonObject snapshot() {
        // Callers get a deep copy, so they cannot mutate the published state.
        return snapshot.deepCopy();
    }

    String status() {
        return status;
    }

    List<Panel> panels() {
        return panels;
    }

    Map<String, String> urls() {
        return gateway.urls();
    }

    /**
     * Saves both configuration stores and then re-applies them. Any failure is reported only
     * through status, with the exception's simple class name, and is not rethrown.
     */
    void persist() {
        try {
            owner.config.clamp();
            owner.config.save();
            settings.save();
            configure();
            status = "Guardado";
        } catch (Exception exception) {
            status = "No se pudo guardar: " + exception.getClass().getSimpleName();
        }
    }

    /**
     * Main per-frame step. Here `now` is a millisecond clock and context describes the current
     * world; a null context means no world, and then only queued actions and the snapshot are
     * processed.
     */
    void tick(long now, StageDirector.Context context) {
        MoneyPresentation.configure(owner.config.currency);
        boolean activeNow = !owner.emergency && owner.config.enabled && context != null;
        // Resets only on the transition from active to inactive, so an inactive presentation is
        // not cleared on every tick.
        if (!activeNow && presentationActive) reset();
        presentationActive = activeNow;
        // At most 32 actions are applied per tick; the rest stay queued for later ticks, which
        // bounds the time spent per frame.
        for (int n = 0; n < 32; n++) {
            StudioGateway.GatewayAction action = actions.poll();
            if (action == null) break;
            boolean ok = true;
            try {
                // Status is set to the success text before the action runs, so a handler can
                // overwrite it with a more specific message, and a thrown exception replaces it.
                status = UiText.tr("Acción aplicada");
                action(action.type(), action.data(), now);
            } catch (Exception exception) {
                ok = false;
                // IllegalStateException marks actions that need an active world or a free editor,
                // and it gets a hint message. Any other exception, such as a bad argument, a bad
                // JSON shape or a Base64 decode error, gets the generic rejection text.
                status = UiText.tr(exception instanceof IllegalStateException
                    ? "Activa el mod y entra en un mundo; libera espacio o termina la edición para reproducir."
                    : "Acción rechazada: revisa los valores y archivos seleccionados.");
            }
            // Only actions carrying _requestId produce a result record. Clearing nextSnapshot
            // makes the result visible in the snapshot published at the end of this same tick.
            if (action.data().has("_requestId")) {
                actionResult = new JsonObject();
                actionResult.addProperty("id", text(action.data(), "_requestId"));
                actionResult.addProperty("type", action.type());
                actionResult.addProperty("ok", ok);
                actionResult.addProperty("status", status);
                actionResults.addLast(actionResult.deepCopy());
                while (actionResults.size() > 32) actionResults.removeFirst();
                nextSnapshot = 0L;
            }
        }
        // When disabled, in emergency mode or outside a world, pending chat is discarded and
        // panels are freed, but the snapshot keeps publishing so remote controls still show state.
        if (owner.emergency || !owner.config.enabled || context == null) {
            if (presentationActive) reset();
            presentationActive = false;
            messages.clear();
            clearPanels();
            if (now >= nextSnapshot) { nextSnapshot = now + 300L; publish(now); }
            return;
        }
        // Options are pushed again on every active tick because actions applied above may have
        // replaced owner.config sections.
        adventure.configure(owner.config.adventure);
        director.configure(owner.config.stage);
        // Up to 128 chat messages per tick go to the adventure module, the stage director and the
        // gateway, in that order.
        for (int n = 0; n < 128; n++) {
            ChatMessage message = messages.poll();
            if (message == null) break;
            adventure.accept(message, now);
            director.accept(message, now);
            gateway.shareChat(message);
        }
        adventure.tick(now);
        // The director returns stage actions for this tick; each may change the scene, add clips
        // or start sounds before expired clips are pruned below.
        for (StageDirector.StageAction action : director.tick(now, context)) stageAction(action, now);
        // Removes each clip whose expiry has passed and stops its sound in the same step, so no
        // sound outlives its clip.
        clips.entrySet().removeIf(entry -> {
            if (entry.getValue().expires > now) return false;
            stopSound(entry.getKey());
            return true;
        });

        String current = owner.studioSceneName();
        // The gateway is told about a scene change only once per change, not on every tick.
        if (!current.equals(lastScene)) {
            lastScene = current;
            gateway.sceneChanged(current);
        }
        // Panels are redrawn at most every 66 ms and not at all while the in-game panel editor is
        // open, so the editor's panels are not replaced under it.
        if (now >= nextFrame && !owner.studioEditorActive()) { nextFrame = now + 66L; render(now); }
        if (now >= nextSnapshot) { nextSnapshot = now + 300L; publish(now); }
    }

    /**
     * Applies one director action. SCENE and MEDIA_TRANSFORM act on existing state and return
     * early; other types may start a sound or world particles and are then kept as a clip.
     */
    private void stageAction(StageDirector.StageAction action, long now) {
        JsonObject data = action.data();
        String id = text(data, "id");
        if (action.type().equals("SCENE")) {
            owner.studioApplyScene(action.value());
            return;
        }
        if (action.type().equals("MEDIA_TRANSFORM")) {
            // A transform with remove=true deletes the clip and stops its sound. Without it, the
            // clip's stored transform is replaced with a copy of the new data.
            if (flag(data, "remove")) { clips.remove(id); stopSound(id); }
            else {
                Clip clip = clips.get(id);
                if (clip != null) {
                    clip.transform = data.deepCopy();
                    // World-mode particle clips spawn 2 particles per transform update, compared
                    // with 12 when first created below.
                    if (clip.type.equals("PARTICLES") && text(data, "mode").equals("WORLD")) owner.expansionParticles(clip.value, data, 2);
                }
            }
            return;
        }
        // A sound starts only while fewer than 32 clips exist or when it reuses an existing id.
        // Any earlier sound with the same id is stopped first, so only one sound plays per id.
        if (action.type().equals("SOUND") && (clips.size() < 32 || clips.containsKey(id))) {
            stopSound(id);
            Runnable sound = owner.expansionSound(action.value(), number(data, "volume", 1.0));
            if (sound != null) sounds.put(id, sound);
        }
        if (action.type().equals("PARTICLES") && text(data, "mode").equals("WORLD")) owner.expansionParticles(action.value(), data, 12);
        // New clips are stored only while fewer than 32 exist. When an id is already present and
        // the cap is not reached, the entry is replaced with a fresh Clip, which restarts its age
        // and expiry.
        if (clips.size() < 32) clips.put(id, new Clip(id, action.type(), action.value(), data, now));
    }

    private void stopSound(String id) {
        Runnable sound = sounds.remove(id);
        if (sound != null) sound.run();
    }

    /**
     * Builds the panel list from stage views first, then clips, then the video frame, stopping at
     * maxPanels. Afterwards it drops media frames whose source was not used in this pass.
     */
    private void render(long now) {
        List<Panel> result = new ArrayList<>();
        Set<String> keep = new HashSet<>();
        Set<String> localImages = new HashSet<>();
        // Peer views received through sync.receive are appended only while their 15-second window
        // lasts.
        List<StageView> views = new ArrayList<>(adventure.views(now));
        views.addAll(director.views(now));
        if (now < peerUntil) views.addAll(peerViews);
        int index = 0;
        for (StageView view : views) {
            if (result.size() >= owner.config.expansion.maxPanels) break;
            // The index grows for every view, including ones placed OFF, so default placements
            // stay tied to each view's position in the list.
            ExpansionOptions.Placement place = owner.config.expansion.placement(view.key(), index++);
            if (place.mode.equals("OFF")) continue;
            String source = source(view.key());
            keep.add(source);
            BufferedImage background = null;
            if (!view.image().isBlank()) {
                String image = localSource(view.image());
                localImages.add(image);
                // Local images are asked for the frame at the absolute time, so views with
                // animated backgrounds advance with the clock.
                background = images.frame(image, now);
            }
            // The hash covers the view, the background frame and the translated avatar label, so a
            // change in any of them forces a repaint. A missing frame in the media store is
            // repainted even when the hash matches.
            int hash = Objects.hash(view, background, UiText.tr("Avatares"));
            if (!Objects.equals(rasterHashes.get(source), hash) || !owner.media.hasFrame(source)) {
                owner.media.putFrame(source, StageRasterizer.paint(view, background, UiText::tr));
                rasterHashes.put(source, hash);
            }
            result.add(new Panel(view.key(), view.title(), source, place, owner.config.expansion.width, owner.config.expansion.follows(view.key(), owner.config.expansion.follow)));
        }
        for (Clip clip : clips.values()) {
            // Sounds and world-mode particles have no panel because they play in the game itself;
            // clips are also skipped once maxPanels is reached.
            if (clip.type.equals("SOUND") || (clip.type.equals("PARTICLES") && text(clip.transform, "mode").equals("WORLD")) || result.size() >= owner.config.expansion.maxPanels) continue;
            BufferedImage image = null;
            // MEDIA frames use time since the clip was born, so playback starts at the beginning.
            // TEXT width is 7 px per character, clamped to 160..720: 30 characters give 210, 10
            // give 160 and 200 give 720.
            if (clip.type.equals("MEDIA")) { String local = localSource(clip.value); localImages.add(local); image = images.frame(local, now - clip.born); }
            else if (clip.type.equals("TEXT")) image = StageRasterizer.paint(new StageView(clip.id, "", Math.max(160, Math.min(720, clip.value.length() * 7)), 56, List.of(), List.of(new StageView.Label(clip.value, 8, 14, 0xffffffff, 1.4f)), ""), null);
            else if (clip.type.equals("PARTICLES")) {
                List<StageView.Rect> points = new ArrayList<>();
                // Particles spread outward over time: at t=2 s, point 0 (angle 0) sits at
                // x=160+2*35=230 and y=80+0+2*2*3=92, with the t*t term pulling all points
                // downward.
                double t = (now - clip.born) / 1000.0;
                for (int i = 0; i < 32; i++) {
                    double a = i * 2.3999;
                    float x = (float) (160 + Math.cos(a) * t * 35);
                    float y = (float) (80 + Math.sin(a) * t * 25 + t * t * 3);
                    // Hue steps through the colour wheel by point index, so 32 points give 32
                    // evenly spaced hues.
                    points.add(new StageView.Rect(x, y, 4, 4, 0xff000000 | Color.HSBtoRGB(i / 32f, 0.8f, 1f)));
                }
                image = StageRasterizer.paint(new StageView(clip.id, "", 320, 180, points, List.of(), ""), null);
            }
            if (image == null) continue;
            JsonObject d = clip.transform;
            // Opacity defaults to 1 and rotation to 0 when the transform omits them.
            image = StageRasterizer.transform(image, number(d, "opacity", 1.0), number(d, "rotation", 0.0));
            String src = source("timeline:" + clip.id); owner.media.putFrame(src, image); keep.add(src);
            // The default placement comes from the clip transform; a saved placement for the same
            // timeline key in the expansion config replaces it entirely.
            ExpansionOptions.Placement p = new ExpansionOptions.Placement(); p.mode = text(d, "mode"); p.x = number(d, "x", .4); p.y = number(d, "y", .4); p.side = number(d, "x", 0); p.up = number(d, "y", 0); p.distance = number(d, "z", 3); p.scale = number(d, "scale", 1); p.clamp();
            String panelKey = "timeline:" + clip.id;
            p = owner.config.expansion.panels.getOrDefault(panelKey, p);
            if (!p.mode.equals("OFF")) result.add(new Panel(panelKey, "Timeline", src, p, owner.config.expansion.width, owner.config.expansion.follows(panelKey, owner.config.expansion.follow)));
        }
        renderVideo(result, keep, now);
        // Raster hashes and frames for sources not drawn this pass are dropped, so a view that
        // disappears frees its image.
        for (String key : new ArrayList<>(rasterHashes.keySet())) if (!keep.contains(key)) { owner.media.dropFrame(key); rasterHashes.remove(key); }
        for (Panel old : panels) if (!keep.contains(old.source())) owner.media.dropFrame(old.source());
        // Hands the timeline image cache the set of local sources used this pass.
        images.retain(localImages);
        // An immutable copy is published, so panels() callers cannot change the list.
        panels = List.copyOf(result);
    }

    /**
     * Adds the video panel when the player has a frame, uploading the image only when its revision
     * changes or the stored frame is missing.
     */
    private void renderVideo(List<Panel> result, Set<String> keep, long now) {
        VideoStudio.Frame frame = video.frame();
        String key = source("video");
        // With no frame, the stored image is dropped and the revision reset, so the next frame is
        // uploaded even if its revision number repeats.
        if (frame.image() == null) { owner.media.dropFrame(key); videoRevision = -1; return; }
        if (frame.revision() != videoRevision || !owner.media.hasFrame(key)) {
            owner.media.putFrame(key, frame.image());
            videoRevision = frame.revision();
        }
        keep.add(key);
        VideoOptions option = settings.video;
        ExpansionOptions.Placement p = new ExpansionOptions.Placement();
        p.mode = option.mode; p.x = option.x; p.y = option.y; p.side = option.side; p.up = option.up; p.distance = option.distance; p.scale = option.scale;
        // A saved placement under the key video overrides the video options.
        p = owner.config.expansion.panels.getOrDefault("video", p);
        if (!p.mode.equals("OFF")) result.add(new Panel("video", "Video", key, p, owner.config.expansion.width, owner.config.expansion.follows("video", owner.config.expansion.follow)));
    }

    /**
     * Collects every panel the layout editor may show, in insertion order: community panels, stage
     * views, the video panel, any other saved placements, then currently rendered panels. These
     * entries have no source because they describe layout only.
     */
    private LinkedHashMap<String, Panel> editablePanels(long now) {
        LinkedHashMap<String, Panel> result = new LinkedHashMap<>();
        for (StudioPanels.Panel community : StudioPanels.collect(owner.config, now)) {
            // A saved placement for the key takes priority over the community panel's own
            // placement.
            ExpansionOptions.Placement place = owner.config.expansion.panels.getOrDefault(community.key(), StudioPanels.placement(community.place()));
            result.put(community.key(), new Panel(community.key(), community.title(), "", place,
                community.place().width / 150.0, owner.config.expansion.follows(community.key(), owner.config.expansion.follow)));
        }
        List<StageView> views = new ArrayList<>(adventure.views(now));
        views.addAll(director.views(now));
        if (now < peerUntil) views.addAll(peerViews);
        int index = 0;
        for (StageView view : views) {
            ExpansionOptions.Placement p = owner.config.expansion.placement(view.key(), index++);
            // Uses put, so a stage view with the same key as a community panel replaces that
            // entry.
            result.put(view.key(), new Panel(view.key(), view.title(), "", p, owner.config.expansion.width,
                owner.config.expansion.follows(view.key(), owner.config.expansion.follow)));
        }
        VideoOptions v = settings.video;
        ExpansionOptions.Placement p = new ExpansionOptions.Placement();
        p.mode = v.mode; p.x = v.x; p.y = v.y; p.side = v.side; p.up = v.up; p.distance = v.distance; p.scale = v.scale;
        p = owner.config.expansion.panels.getOrDefault("video", p);
        result.put("video", new Panel("video", "Video", "", p, owner.config.expansion.width,
            owner.config.expansion.follows("video", owner.config.expansion.follow)));
        // Saved placements with no live panel still appear, using the community width when one
        // exists, for example 300 px as 2.0, or else the global expansion width.
        for (Map.Entry<String, ExpansionOptions.Placement> entry : owner.config.expansion.panels.entrySet()) {
            int communityWidth = StudioPanels.width(owner.config.community, entry.getKey());
            result.putIfAbsent(entry.getKey(), new Panel(entry.getKey(), entry.getKey(), "", entry.getValue(),
                communityWidth > 0 ? communityWidth / 150.0 : owner.config.expansion.width,
                owner.config.expansion.follows(entry.getKey(), owner.config.expansion.follow)));
        }
        // putIfAbsent keeps the entries already built above and only adds rendered panels that no
        // other source listed, such as timeline clips.
        for (Panel active : panels) result.putIfAbsent(active.key(), active);
        return result;
    }

    /**
     * Resolution order is the community panel placement, then the editable panel list, then the
     * default placement for index 0.
     */
    ExpansionOptions.Placement panelPlacement(String key) {
        ExpansionOptions.Placement community = StudioPanels.placement(owner.config, key, System.currentTimeMillis());
        if (community != null) return community;
        Panel panel = editablePanels(System.currentTimeMillis()).get(key);
        return panel == null ? owner.config.expansion.placement(key, 0) : panel.placement();
    }

    /**
     * Builds the editor rows: each placement serialised as JSON plus key, translated title, active
     * flag, follow and width.
     */
    private JsonArray panelLayout(long now) {
        JsonArray result = new JsonArray();
        Set<String> active = new HashSet<>();
        for (Panel p : panels) active.add(p.key());
        // Community panels count as active only while a presentation is running and their mode is
        // not OFF.
        if (presentationActive) for (StudioPanels.Panel community : StudioPanels.collect(owner.config, now)) {
            if (!community.place().mode.equals("OFF")) active.add(community.key());
        }
        for (Panel p : editablePanels(now).values()) {
            JsonObject row = JSON.toJsonTree(p.placement()).getAsJsonObject();
            row.addProperty("key", p.key()); row.addProperty("title", UiText.tr(p.title()));
            row.addProperty("active", active.contains(p.key())); row.addProperty("follow", p.follow()); row.addProperty("width", p.width());
            result.add(row);
        }
        return result;
    }

    /**
     * Handles panel.bring, panel.reset and panel.save from the remote editor. Each changes
     * owner.config.expansion.panels, saves, notifies the owner and clears both timers so the
     * result is rendered and published on the next tick.
     */
    private void panelAction(String type, JsonObject data, long now) {
        // While the in-game editor is open, the request is refused through status only. No
        // exception is thrown, so the request result still reports ok.
        if (owner.studioEditorActive()) {
            status = UiText.tr("Editando paneles: guarda o cancela los cambios antes de usar el editor del navegador.");
            return;
        }
        String key = text(data, "key");
        Panel current = editablePanels(now).get(key);
        // The key must name an existing editable panel, be non-blank, be at most 120 characters
        // and contain no control characters; otherwise the action is rejected.
        if (current == null || key.isBlank() || key.length() > 120 || key.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("panel");
        }
        if (type.equals("panel.bring")) {
            if (owner.studioPanelBring(key)) {
                status = UiText.tr("Panel colocado frente al jugador");
            } else {
                // The placement is copied through a JSON round trip so centring it does not change
                // the object held by current.
                ExpansionOptions.Placement p = JSON.fromJson(JSON.toJsonTree(current.placement()), ExpansionOptions.Placement.class);
                p.side = 0; p.up = 0; p.distance = 3.0; p.x = .5; p.y = .5;
                // An OFF panel becomes a WORLD panel so bringing it forward makes it visible.
                if (p.mode.equals("OFF")) p.mode = "WORLD";
                owner.config.expansion.panels.put(key, p);
                owner.config.save();
                owner.studioPanelPlacementChanged(key);
                // The message depends on the previous mode, because a HUD panel is centred on
                // screen rather than placed in front of the player.
                status = UiText.tr(current.placement().mode.equals("HUD") ? "Panel centrado en el HUD" : "Panel preparado para aparecer al frente");
            }
            nextFrame = 0L; nextSnapshot = 0L; return;
        }
        if (type.equals("panel.reset")) {
            owner.config.expansion.panels.remove(key); owner.config.save(); owner.studioPanelPlacementChanged(key); status = UiText.tr("Panel restablecido");
        } else {
            // Only keys the placement already has are merged. A JSON null for follow clears the
            // override so the global follow setting applies.
            ExpansionOptions.Placement p = merge(current.placement(), data, ExpansionOptions.Placement.class);
            if (data.has("follow")) p.follow = data.get("follow").isJsonNull() ? null : data.get("follow").getAsBoolean();
            p.clamp();
            ExpansionOptions.Placement previous = current.placement();
            // Only side, up and distance count as a geometry change; scale or mode edits are
            // reported to the owner without it.
            boolean geometryChanged = Double.compare(p.side, previous.side) != 0 || Double.compare(p.up, previous.up) != 0
                || Double.compare(p.distance, previous.distance) != 0;
            owner.config.expansion.panels.put(key, p);
            owner.config.clamp();
            owner.config.save();
            owner.studioPanelPlacementChanged(key, geometryChanged);
            status = UiText.tr("Configuración de panel guardada");
        }
        nextFrame = 0L; nextSnapshot = 0L;
    }

    /**
     * Rebuilds the whole snapshot in a local object and assigns it at the end, so readers never
     * see a half-built state.
     */
    private void publish(long now) {
        JsonObject out = new JsonObject(); out.addProperty("status", status); out.addProperty("emergency", owner.emergency); out.addProperty("scene", owner.studioSceneName()); out.add("scenes", JSON.toJsonTree(owner.studioSceneNames()));
        // Only the last 50 history entries are published; a list of 30 sends all 30.
        List<ChatHistory.Entry> history = owner.expansionHistory(); out.add("messages", JSON.toJsonTree(history.subList(Math.max(0, history.size() - 50), history.size())));
        JsonObject device = new JsonObject(); JsonObject currentConfig = JSON.toJsonTree(owner.config).getAsJsonObject();
        // Device fields are read from the serialised config, so they use its JSON names and
        // values.
        for (String key : List.of("enabled", "displayMode", "mineMode", "follow", "facePlayer", "testMode", "activeProfile")) device.add(key, currentConfig.get(key));
        device.addProperty("worldReady", owner.remoteWorldReady()); device.addProperty("emergency", owner.emergency); out.add("device", device);
        // The settings schema is rebuilt at most every 1500 ms, and each snapshot gets a copy so
        // the cached schema stays unchanged.
        out.add("profiles", JSON.toJsonTree(owner.config.profiles.keySet())); if (now >= nextSettingsSnapshot) { settingsSnapshot = RemoteControls.schema(owner.config); nextSettingsSnapshot = now + 1500L; } out.add("settings", settingsSnapshot.deepCopy()); out.add("mediaOptions", JSON.toJsonTree(owner.config.mediaOptions)); out.add("audioFiles", JSON.toJsonTree(RemoteControls.files("sounds"))); JsonObject h = new JsonObject(); h.addProperty("retained", owner.history().size()); h.addProperty("capacity", 0); out.add("history", h); out.add("actionResult", actionResult.deepCopy()); out.add("actionResults", JSON.toJsonTree(actionResults));
        JsonObject a = adventure.snapshot(); a.add("options", JSON.toJsonTree(owner.config.adventure)); out.add("adventure", a);
        JsonObject stage = director.snapshot(now); stage.add("options", JSON.toJsonTree(owner.config.stage)); out.add("stage", stage);
        // Peer views are not included here; only local adventure and director views are published.
        List<StageView> views = new ArrayList<>(adventure.views(now)); views.addAll(director.views(now)); out.add("views", JSON.toJsonTree(views)); out.add("panelLayout", panelLayout(now)); out.addProperty("panelEditorActive", owner.studioEditorActive()); out.add("expansion", JSON.toJsonTree(owner.config.expansion));
        out.add("media", JSON.toJsonTree(MediaCatalog.list())); out.add("integrations", gateway.status()); JsonObject cognition = intelligence.snapshot(); cognition.add("options", settings.publicIntelligence()); out.add("intelligence", cognition); out.add("video", video.snapshot()); out.add("money", JSON.toJsonTree(owner.config.currency)); JsonObject voice = new JsonObject(); voice.add("options", JSON.toJsonTree(settings.voice)); voice.add("systemVoices", JSON.toJsonTree(FreeVoiceNarrator.windowsVoices())); voice.add("models", JSON.toJsonTree(FreeVoiceNarrator.catalog())); voice.addProperty("status", FreeVoiceNarrator.status()); out.add("voice", voice); out.add("activeMedia", owner.expansionActiveMedia(now));
        out.add("poll", JSON.toJsonTree(StudioCommunity.instance().poll(now)));
        snapshot = out;
    }

    /**
     * Dispatches one action by type. Branch order matters: emergency toggles, device, panel,
     * options, integration and voice-draft actions run before the emergency check, so they still
     * work in emergency mode.
     */
    private void action(String type, JsonObject data, long now) throws Exception {
        if (type.equals("studio.emergency")) { owner.toggleEmergency(); return; }
        if (type.startsWith("device.") || type.equals("profile.select") || type.equals("settings.save") || type.equals("history.replay") || type.equals("media.save")) { deviceAction(type, data, now); return; }
        if (Set.of("panel.save", "panel.bring", "panel.reset").contains(type)) { panelAction(type, data, now); return; }
        if (type.equals("options.save")) {
            // options.save replaces one config section with a merge of the sent values; an unknown
            // section is rejected before anything changes.
            JsonObject values = data.getAsJsonObject("values"); String section = text(data, "section");
            switch (section) {
                case "adventure" -> owner.config.adventure = merge(owner.config.adventure, values, AdventureOptions.class);
                case "stage" -> owner.config.stage = merge(owner.config.stage, values, StageOptions.class);
                case "expansion" -> owner.config.expansion = merge(owner.config.expansion, values, ExpansionOptions.class);
                default -> throw new IllegalArgumentException("section");
            }
            persist(); return;
        }
        if (type.equals("integrations.save")) { settings.integration = merge(settings.integration, data, IntegrationOptions.class); persist(); return; }
        if (type.equals("intelligence.save")) { settings.intelligence = merge(settings.intelligence, data, CognitiveOptions.class); persist(); return; }
        if (type.equals("studio.save")) { persist(); return; }
        if (type.equals("voice.cancel") || type.equals("voice.discard")) { intelligence.cancel(); return; }
        if (type.equals("voice.draft")) { intelligence.draft(text(data, "text")); return; }
        // An unparseable destination is rejected; a blank draft is ignored without error. After
        // sending, the draft is cleared.
        if (type.equals("voice.send")) { ChatDestination target = ChatDestination.parse(text(data, "destination")); if (target == null) throw new IllegalArgumentException("destination"); String draft = text(data, "text"); if (!draft.isBlank()) { owner.sendOutgoing(target, draft); intelligence.draft(""); } return; }
        // From here on every action needs emergency mode off; IllegalStateException makes tick
        // show the world hint.
        if (owner.emergency) throw new IllegalStateException("emergency");
        if (!presentationActive || !owner.config.enabled) {
            // Playback actions also need an active presentation and an enabled mod.
            if (Set.of("timeline.play", "timeline.preview", "timeline.seek", "media.play", "video.play", "video.prepare", "video.resume", "video.next", "studio.demo", "demo").contains(type)) throw new IllegalStateException("world");
        }
        switch (type) {
            case "voice.start" -> intelligence.voiceToggle();
            case "voice.stop" -> intelligence.finishVoice();
            case "voice.audio" -> intelligence.transcribe(Base64.getDecoder().decode(text(data, "base64")), text(data, "mimeType"));
            case "intelligence.questions" -> intelligence.inspectQuestions(owner.expansionHistory());
            case "intelligence.summary" -> intelligence.ask("summary", owner.expansionHistory(), "");
            case "intelligence.translate" -> intelligence.ask("translate", owner.expansionHistory(), text(data, "text"));
            case "scene.select" -> owner.studioApplyScene(text(data, "name"));
            case "scene.next" -> owner.studioNextScene();
            case "media.play" -> {
                String name = text(data, "name");
                // The name may match a catalog entry's name or file, and the entry must report no
                // problem; the owner can still refuse to queue it.
                if (MediaCatalog.list().stream().noneMatch(item -> (item.name().equals(name) || item.file().equals(name)) && item.problem().isBlank())) throw new IllegalArgumentException("media");
                if (!owner.previewCommandMedia(name)) throw new IllegalArgumentException("media unavailable");
                status = UiText.tr("Multimedia en cola para reproducir");
            }
            case "studio.demo" -> {
                adventure.action("demo", data);
                owner.replayStudioTest();
            }
            case "intelligence.dismiss" -> intelligence.dismissQuestion(text(data, "text"));
            case "intelligence.restore" -> intelligence.restoreQuestions();
            case "poll.start" -> {
                List<String> choices = new ArrayList<>();
                if (data.has("choices")) for (JsonElement choice : data.getAsJsonArray("choices")) choices.add(choice.getAsString());
                // The poll duration defaults to 60 seconds; the value is cast to int, so fractions
                // are dropped.
                StudioCommunity.instance().startPoll(text(data, "question"), choices, (int) number(data, "seconds", 60), now);
            }
            case "poll.stop" -> StudioCommunity.instance().closePoll();
            case "sync.command" -> {
                Platform platform = Platform.parse(text(data, "platform"));
                if (platform != null) {
                    // A synced command is fed to the adventure module and counted as a poll vote;
                    // an unknown platform is ignored without error.
                    ChatMessage command = new ChatMessage(platform, text(data, "user"), text(data, "text")).withChannel(text(data, "channel"));
                    adventure.accept(command, now);
                    StudioCommunity.instance().vote(command, now);
                }
            }
            case "sync.receive" -> {
                List<StageView> received = new ArrayList<>();
                if (data.has("views")) for (JsonElement element : data.getAsJsonArray("views")) {
                    // At most 12 peer views are kept, and views over 4096 rects or 128 labels are
                    // skipped. Keys get a peer: prefix and background images are removed before
                    // storing.
                    if (received.size() == 12) break;
                    StageView view = JSON.fromJson(element, StageView.class);
                    if (view.rects().size() > 4096 || view.labels().size() > 128) continue;
                    received.add(new StageView("peer:" + view.key(), view.title(), view.width(), view.height(), view.rects(), view.labels(), ""));
                }
                // Each sync.receive replaces all peer views and restarts their 15-second display
                // window.
                peerViews = List.copyOf(received); peerUntil = now + 15_000L;
            }
            default -> {
                // Timeline, component and context actions go to the director, while game, canvas,
                // mission, demo and session actions go to the adventure module. Each module
                // returns the new status text, and the config is saved afterwards.
                if (type.startsWith("timeline.") || type.startsWith("component.") || type.startsWith("context.")) { status = director.action(type, data, now); owner.config.save(); }
                else if (type.startsWith("game.") || type.startsWith("canvas.") || type.startsWith("mission.") || type.equals("demo") || type.equals("session.reset")) { status = adventure.action(type, data); owner.config.save(); }
                else additionalAction(type, data, now);
            }
        }
    }

    /**
     * Applies device, profile, settings, media option and history actions. Everything except
     * history replay and the two card actions ends with the shared clamp, save and reconfigure
     * step at the bottom.
     */
    private void deviceAction(String type, JsonObject data, long now) {
        // History replay is the only device action allowed while the in-game editor is open.
        if (owner.studioEditorActive() && !type.equals("history.replay")) throw new IllegalStateException("editor");
        switch (type) {
            case "history.replay" -> {
                // The id must be a JSON number that is a positive whole value: 5.0 passes, 5.5
                // reads as 5 and fails the equality check, and 0 or negatives fail.
                if (!data.has("id") || !data.get("id").isJsonPrimitive() || !data.get("id").getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException("id");
                long id = data.get("id").getAsLong();
                if (id <= 0 || data.get("id").getAsDouble() != id) throw new IllegalArgumentException("id");
                if (!owner.replayHistory(id)) throw new IllegalStateException("replay");
                status = UiText.tr("Mensaje mostrado de nuevo; no se ha enviado al chat."); return;
            }
            case "device.clear" -> { owner.remoteClearCards(); status = UiText.tr("Tarjetas visibles y cola limpiadas; historial conservado."); return; }
            case "device.reset" -> { owner.remoteResetCards(); status = UiText.tr("Posiciones restablecidas"); return; }
            case "profile.select" -> {
                String name = text(data, "name");
                if (!owner.config.profiles.containsKey(name)) throw new IllegalArgumentException("profile");
                owner.config.switchProfile(name);
            }
            case "settings.save" -> { JsonObject values = data.getAsJsonObject("values"); RemoteControls.apply(owner.config, values); owner.remoteSettingsChanged(values.keySet()); }
            // Media options can be saved only for names present in the catalog; the new option is
            // built from the existing one and the sent values.
            case "media.save" -> { String name = text(data, "name"); if (MediaCatalog.list().stream().noneMatch(item -> item.name().equals(name))) throw new IllegalArgumentException("media"); owner.config.mediaOptions.put(name, RemoteControls.mediaOption(owner.config.mediaOptions.get(name), data.getAsJsonObject("values"))); }
            default -> {
                String key = switch (type) {
                    // Each device.* type maps to one config key; unknown types throw, which the
                    // caller reports as a rejected action.
                    case "device.enabled" -> "enabled"; case "device.mode" -> "displayMode"; case "device.mine" -> "mineMode"; case "device.follow" -> "follow"; case "device.facePlayer" -> "facePlayer"; case "device.demo" -> "testMode"; default -> throw new IllegalArgumentException("device");
                };
                JsonObject values = new JsonObject();
                // displayMode reads its value from the mode field and every other key from
                // enabled, so device.follow with enabled=true sets follow to true.
                values.add(key, data.get(key.equals("displayMode") ? "mode" : "enabled"));
                RemoteControls.apply(owner.config, values);
            }
        }
        // Clearing both timers makes the next tick publish a fresh snapshot with a rebuilt
        // settings schema.
        owner.config.clamp(); owner.config.save(); configure(); status = UiText.tr("Configuración guardada"); nextSnapshot = 0L; nextSettingsSnapshot = 0L;
    }

    /**
     * Handles video, money and voice settings plus media stop; other video.* types go to the video
     * module, and anything else is rejected.
     */
    private void additionalAction(String type, JsonObject data, long now) throws Exception {
        switch (type) {
            case "video.save" -> { settings.video = merge(settings.video, data, VideoOptions.class); persist(); }
            case "money.save" -> { owner.config.currency = merge(owner.config.currency, data, CurrencyOptions.class); persist(); }
            case "voice.save" -> { settings.voice = merge(settings.voice, data, FreeVoiceOptions.class); persist(); }
            case "voice.refresh" -> FreeVoiceNarrator.refreshWindowsVoices();
            case "voice.test" -> StudioAudio.narrate(text(data, "text").isBlank() ? UiText.tr("Hola, esta es una prueba de voz.") : text(data, "text"));
            // Stops all media at once: the director timeline, owner media, video, clips and every
            // sound callback, before the sound map is cleared.
            case "media.stop" -> { director.action("timeline.stop", new JsonObject(), now); owner.expansionStopMedia(); video.stop(); clips.clear(); sounds.values().forEach(Runnable::run); sounds.clear(); }
            default -> {
                if (type.startsWith("video.")) status = video.action(type, data); else throw new IllegalArgumentException("Unknown action");
            }
        }
    }

    /**
     * Returns a new object: the original is serialised, each sent key that already exists is
     * overlaid, and the result is deserialised. Unknown keys are ignored, and a null change set is
     * rejected.
     */
    private static <T> T merge(T original, JsonObject changes, Class<T> type) {
        JsonObject out = JSON.toJsonTree(original).getAsJsonObject();
        if (changes == null) throw new IllegalArgumentException();
        for (Map.Entry<String, JsonElement> entry : changes.entrySet()) if (out.has(entry.getKey())) {
            boolean secret = Set.of("obsPassword", "syncSecret", "apiKey", "speechKey").contains(entry.getKey());
            // A blank string for one of these four keys is skipped, so an empty form field keeps
            // the stored value instead of erasing it.
            if (secret && entry.getValue().isJsonPrimitive() && entry.getValue().getAsString().isBlank()) continue;
            out.add(entry.getKey(), entry.getValue());
        }
        return JSON.fromJson(out, type);
    }

    /**
     * Frees the media frames of the current panels and forgets raster hashes, so the next render
     * repaints everything.
     */
    private void clearPanels() { for (Panel panel : panels) owner.media.dropFrame(panel.source()); panels = List.of(); rasterHashes.clear(); }
    /**
     * Stops video and sounds, clears queued chat, clips, peer views and module sessions, and frees
     * panels; queued actions are kept.
     */
    void reset() { presentationActive = false; video.stop(); messages.clear(); adventure.resetSession(); director.resetSession(); clips.clear(); sounds.values().forEach(Runnable::run); sounds.clear(); peerViews = List.of(); peerUntil = 0; intelligence.cancel(); clearPanels(); }
    /**
     * Resets first so sounds and frames are released before the gateway and modules are closed.
     */
    @Override public void close() { reset(); gateway.close(); intelligence.close(); images.close(); video.close(); }
    /**
     * Maps a panel key to a media frame name from its hash in base 36, so the same key always
     * reuses the same frame.
     */
    private static String source(String key) { return "studio:" + Integer.toUnsignedString(key.hashCode(), 36) + ".png"; }
    /**
     * Adds the local: prefix only when missing, so a.png and local:a.png name the same image.
     */
    private static String localSource(String value) { return value.startsWith("local:") ? value : "local:" + value; }
    /**
     * Returns an empty string when the key is missing or holds an object, array or null.
     */
    static String text(JsonObject values, String key) { return values.has(key) && values.get(key).isJsonPrimitive() ? values.get(key).getAsString() : ""; }
    /**
     * Returns the fallback when the key is missing, non-numeric, NaN or infinite.
     */
    static double number(JsonObject values, String key, double fallback) { try { double value = values.get(key).getAsDouble(); return Double.isFinite(value) ? value : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * Returns false when the key is missing or cannot be read as a boolean.
     */
    static boolean flag(JsonObject values, String key) { try { return values.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
}
