/*
 * Runs the client side of a chat overlay for the game. It turns incoming chat messages and media
 * commands into floating 3D cards, a rolling mini-chat panel, HUD feed entries and media overlays.
 * Source clients call receive or receiveSocialStream, which filter each message and push it onto
 * concurrent queues. tick() then drains those queues on the client thread, handles key presses,
 * mode and world changes, card physics and studio panels, and spawns at most one world card per
 * call. render() draws every Window each frame from the pose computed by visual(). The static
 * mouse hooks, the world editor and the scene library all read and rewrite the same per-window
 * placement fields.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FloatNoteClient {
    /**
     * Logger shared by the package; it is created under its own display name rather than this
     * class name.
     */
    static final Logger LOGGER = LogManager.getLogger("ChatsFlotantes3D");

    /**
     * Set by onInitializeClient. The static entry points advancementReceived, onMouseButton and
     * onMouseScroll check it for null, so they do nothing until initialization has run.
     */
    public static FloatNoteClient INSTANCE;
    ModConfig config;
    ChatMedia media;
    ExpansionStudio expansion;
    private long advancementCount;
    private CustomEffects customEffects;
    private StreamerBotClient streamerBot;
    private SocialStreamClient socialStream;
    /**
     * Mutable state of one displayed card, media window, mini-chat panel or studio panel.
     * visualCenter picks the position in this order: grabbed, then anchor, then viewLocked, then
     * mine, then follow or worldCenter. Studio and expansion panels set both studioKey and mine,
     * so every check that reads mine also covers them. slot, worldCenter, followDirection, born
     * and lifetime are fixed at construction.
     */
    private static final class Window {
        /**
         * message is not final because the mini-chat panel and studio panels swap in freshly built
         * content on every refresh.
         */
        ChatMessage message; final int slot; final Vec3 worldCenter; final Vec3 followDirection; final CardMotion motion;
        /**
         * reservedWidth and reservedHeight are the padded footprint that addWindow projects to
         * keep new cards from overlapping this one. width, height and textScale may be recomputed
         * later for panels and media windows.
         */
        final CardOrientation initialOrientation; float width; float textScale; final float reservedWidth; final float reservedHeight; float height; TextCardLayout.Layout layout;
        /**
         * born and lifetime are in milliseconds. A media window is identified by its source
         * together with born, and drawText uses both to spread text pages over the card's life.
         */
        final long born; final long lifetime;
        /**
         * A non-null anchor overrides view-lock and spawn positioning. previousAnchor and
         * physicsTickAt let visualCenter interpolate between 50 ms physics steps. lastGrabAt is
         * the frame time that throw velocity is derived from, and lastKickAt enforces the kick
         * cooldown.
         */
        Vec3 anchor; Vec3 previousAnchor; Vec3 velocity; int bounceCount; long physicsTickAt; long lastGrabAt; long lastKickAt;
        /**
         * fall drives the tumbling orientation after a throw or kick. The view* offsets are only
         * read while viewLocked is true: distance along the look vector, side along the horizontal
         * right vector, and up as a plain world-Y offset.
         */
        FallingCardMotion fall; boolean viewLocked; double viewSide; double viewUp; double viewDistance;
        double yawOffset; double pitchOffset; double sizeMultiplier = 1.0; boolean grabbed;
        boolean mine;
        /**
         * Non-null for media windows, and also for studio panels that show media; it holds the
         * source string passed to media.texture.
         */
        String commandMediaSource;
        /**
         * Null for ordinary cards. Expansion panels use the form "stage:<key>", while built-in
         * studio panels use their key as is.
         */
        String studioKey;
        String studioPlacement = "";
        /**
         * stageSide/Up/Distance mirror the panel's configured placement offsets. stageAnchor is
         * the origin and basis captured in applyStudioPose, so later placement edits can move a
         * fixed panel within the same frame. stageFollowPending marks a follow request that could
         * not yet be converted to view offsets; studioTick retries it.
         */
        StageAnchor stageAnchor; boolean stageFollow; boolean stageFollowPending; double stageSide; double stageUp; double stageDistance;
        CardOrientation placedOrientation;
        /**
         * How far ahead of the eye a grabbed card is held. The grab and scroll handlers keep it
         * within 0.75 to 12 blocks.
         */
        double grabDistance;

        Window(ChatMessage message, int slot, Vec3 worldCenter, Vec3 followDirection, CardMotion motion, CardOrientation initialOrientation, float width, float height, float textScale, TextCardLayout.Layout layout, long born, long lifetime, float reservedWidth, float reservedHeight) {
            this.message = message; this.slot = slot; this.worldCenter = worldCenter; this.followDirection = followDirection; this.motion = motion; this.initialOrientation = initialOrientation;
            this.width = width; this.height = height; this.textScale = textScale; this.layout = layout; this.born = born; this.lifetime = lifetime;
            this.reservedWidth = reservedWidth; this.reservedHeight = reservedHeight;
        }
    }

    /**
     * Output of visual(): the center after the motion offset is applied, the final facing, and the
     * motion sample (opacity, scale, offsets) for one instant.
     */
    private record Visual(Vec3 center, CardOrientation orientation, CardMotion.Pose pose) {}

    /**
     * Increments a counter that tick passes to StageDirector.Context as text. While the counter is
     * zero it is passed as an empty string.
     */
    public static void advancementReceived() { if (INSTANCE != null) INSTANCE.advancementCount++; }
    List<ChatHistory.Entry> expansionHistory() { return history.recent(2000); }
    boolean remoteWorldReady() { Minecraft client = Minecraft.getInstance(); return client.player != null && client.level != null; }
    /**
     * Removes only windows that have neither a studio key nor a media source. That means chat
     * cards and the mini-chat panel go, while studio panels and media windows stay. It also
     * empties every message queue and feed, so nothing queued earlier reappears.
     */
    void remoteClearCards() { windows.removeIf(w -> w.studioKey == null && w.commandMediaSource == null); pending.clear(); visualQueue.clear(); hudFeed.clear(); mineFeed.clear(); lastMoved = null; }
    /**
     * Returns every non-studio window to its spawn-time positioning by clearing anchor, physics,
     * view-lock, rotation offsets, scale and placed orientation. It also unpins the motion so the
     * normal lifetime applies again.
     */
    void remoteResetCards() { for (Window target : windows) if (target.studioKey == null) { target.anchor = null; target.previousAnchor = null; target.velocity = null; target.fall = null; target.grabbed = false; target.viewLocked = false; target.viewSide = target.viewUp = target.viewDistance = target.yawOffset = target.pitchOffset = 0.0; target.sizeMultiplier = 1.0; target.placedOrientation = null; target.motion.setPinned(false); } lastMoved = null; }
    /**
     * These keys feed the mini-chat panel's position, which is only computed when the panel is
     * created. refreshMinePanel updates an existing panel's content in place, so the panel is
     * dropped here and tick rebuilds it at the new spot.
     */
    void remoteSettingsChanged(Set<String> keys) {
        if (keys.contains("mineSide") || keys.contains("mineHeight") || keys.contains("distance"))
            windows.removeIf(w -> w.mine && w.studioKey == null);
    }
    /**
     * Applies the same mode-change cleanup that tick performs, so a remote replay acts on the
     * current display and mine modes before the next tick runs. Updating the previous* fields
     * keeps tick from clearing the windows a second time.
     */
    private void remoteSyncModes() {
        if (!config.displayMode.equals(previousDisplayMode)) {
            windows.removeIf(w -> w.studioKey == null && w.commandMediaSource == null);
            visualQueue.clear(); hudFeed.clear(); lastMoved = null; previousDisplayMode = config.displayMode;
        }
        if (config.mineMode != previousMineMode) {
            windows.removeIf(w -> w.studioKey == null);
            visualQueue.clear(); lastMoved = null; previousMineMode = config.mineMode;
        }
    }
    /**
     * Re-shows one history entry by id and reports whether anything was shown. It refuses when
     * there is no world, overlays are off, emergency pause is on, or the editor is active. It also
     * refuses when the level differs from worldIdentity, because tick is about to clear all
     * windows for that world change.
     */
    boolean replayHistory(long id) {
        Minecraft client = Minecraft.getInstance();
        if (!remoteWorldReady() || !config.enabled || emergency || worldEditor.active()) return false;
        if (client.level != worldIdentity) return false;
        Optional<ChatHistory.Entry> entry = history.find(id);
        if (entry.isEmpty()) return false;
        remoteSyncModes(); ChatMessage message = entry.get().message(); long now = System.currentTimeMillis();
        // displayMode is one of WORLD, HUD or BOTH: world is false only for HUD and hud is false
        // only for WORLD. For example, BOTH makes both true and the message goes to the HUD feed
        // and the world.
        boolean world = !"HUD".equals(config.displayMode), hud = !"WORLD".equals(config.displayMode);
        // Outside mine mode a full card list or a failed placement aborts the whole replay, and
        // the HUD add below is skipped too. addWindow is called with replay set, so it skips the
        // scene template and sounds.
        if (world && !config.mineMode && (ordinaryWindows() >= config.maxWindows || !addWindow(client, message, true))) return false;
        if (hud) hudFeed.add(message, now, config.hudMaxMessages);
        if (world && config.mineMode) addMineMessage(client, message);
        return true;
    }
    /**
     * A name without ':' is played as a local audio file through StudioAudio. A name with ':' is
     * looked up as a registry sound id, falling back to the orb pickup sound, with volume clamped
     * to 0..1. The method returns a stop action, or null when nothing started or emergency pause
     * is on.
     */
    Runnable expansionSound(String name, double volume) {
        if (emergency) return null;
        if (!name.contains(":")) { var audio = StudioAudio.local(name, volume, "MEDIA"); return audio == null ? null : audio::stop; }
        Minecraft client = Minecraft.getInstance(); MixedSound sound = playModSound(client, VersionCompat.sound(configuredSound(name, SoundEvents.EXPERIENCE_ORB_PICKUP), 1.0F, (float) Math.max(0.0, Math.min(1.0, volume))), "MEDIA");
        return sound == null ? null : () -> { sound.stop(); client.getSoundManager().stop(sound); };
    }
    /**
     * Spawns particles around a point in front of the player: z blocks along the look vector
     * (default 3), x along the horizontal right vector and y straight up. For example, empty data
     * gives a point three blocks ahead at eye height.
     */
    void expansionParticles(String name, JsonObject data, int count) {
        Minecraft client = Minecraft.getInstance();
        if (emergency || client.player == null || client.level == null) return;
        Vec3 look = client.player.getViewVector(1.0F), eye = VersionCompat.playerEye(client);
        Vec3 center = eye.add(look.scale(ExpansionStudio.number(data, "z", 3.0))).add(cameraRight(look).scale(ExpansionStudio.number(data, "x", 0.0))).add(0.0, ExpansionStudio.number(data, "y", 0.0), 0.0);
        ParticleOptions particle = configuredParticle(name, ParticleTypes.END_ROD); ThreadLocalRandom random = ThreadLocalRandom.current();
        // studioRuntime.particles caps the requested count. Each particle gets ±0.15 positional
        // jitter, small horizontal drift and an upward-only vertical speed of 0..0.08.
        for (int i = 0; i < studioRuntime.particles(count); i++) client.particleEngine.createParticle(particle, center.x + random.nextDouble(-0.15, 0.15), center.y + random.nextDouble(-0.15, 0.15), center.z + random.nextDouble(-0.15, 0.15), random.nextDouble(-0.05, 0.05), random.nextDouble(0.0, 0.08), random.nextDouble(-0.05, 0.05));
    }
    /**
     * Drops queued media commands, HUD media and non-studio media windows, then calls
     * updateMediaSounds so sounds tied to the removed media stop at once instead of on the next
     * tick.
     */
    void expansionStopMedia() { pendingCommandMedia.clear(); hudMedia.clear(); windows.removeIf(w -> w.studioKey == null && w.commandMediaSource != null); updateMediaSounds(); }
    /**
     * Lists only local media ("local:" is 6 characters, so substring(6) is the file name), and
     * each source appears once. HUD entries are scanned first, so a window showing the same source
     * is skipped. Window entries report a fixed center of 0.5/0.5 and their size multiplier as
     * scale.
     */
    JsonArray expansionActiveMedia(long now) {
        JsonArray array = new JsonArray(); Set<String> seen = new HashSet<>();
        for (HudMedia h : hudMedia) if (h.source().startsWith("local:") && seen.add(h.source())) { JsonObject j = new JsonObject(); j.addProperty("id", h.source() + h.born()); j.addProperty("name", h.source().substring(6)); j.addProperty("x", h.x()); j.addProperty("y", h.y()); j.addProperty("scale", h.size()); j.addProperty("endsAt", h.expires()); j.addProperty("opacity", 1); j.addProperty("rotation", 0); array.add(j); }
        for (Window w : windows) if (w.commandMediaSource != null && w.commandMediaSource.startsWith("local:") && seen.add(w.commandMediaSource)) { JsonObject j = new JsonObject(); j.addProperty("id", w.commandMediaSource + w.born); j.addProperty("name", w.commandMediaSource.substring(6)); j.addProperty("x", .5); j.addProperty("y", .5); j.addProperty("scale", w.sizeMultiplier); j.addProperty("endsAt", w.born + w.lifetime); j.addProperty("opacity", 1); j.addProperty("rotation", 0); array.add(j); }
        return array;
    }
    void expansionAction(String action, JsonObject data) { if (expansion != null) expansion.enqueue(action, data); }
    private final SocialStreamSender socialSender = new SocialStreamSender();
    private final List<DirectChannelClient> direct = new ArrayList<>();
    private LocalBridge bridge;
    /**
     * Filled by receive, which source clients call back into, and drained by tick on the client
     * thread. That is why this queue and pendingCommandMedia are concurrent queues while the
     * window lists are plain.
     */
    private final ConcurrentLinkedQueue<ChatMessage> pending = new ConcurrentLinkedQueue<>();
    private record PendingCommandMedia(ChatMessage message, MediaCommand.Resolved image) {}
    private final ConcurrentLinkedQueue<PendingCommandMedia> pendingCommandMedia = new ConcurrentLinkedQueue<>();
    private final List<HudMedia> hudMedia = new ArrayList<>();
    /**
     * HUD item being dragged. It is compared by identity with the entries of hudMedia, and
     * updateHudDrag replaces it with each new moved copy.
     */
    private HudMedia draggedHudMedia;
    private record MediaSound(String source, long born, Runnable stop) {}
    /**
     * Links each started media sound to the media it belongs to, identified by source and born, so
     * updateMediaSounds can stop the sound once that media is gone.
     */
    private final List<MediaSound> mediaSounds = new ArrayList<>();
    /**
     * hudEditCursorActive is true while the HUD-edit key combination frees the mouse.
     * hudRestoreCursor remembers whether the mouse was grabbed before, so it can be grabbed again
     * afterwards.
     */
    private boolean hudEditCursorActive;
    private boolean hudRestoreCursor;
    private double hudDragOffsetX;
    private double hudDragOffsetY;

    /**
     * Holds messages waiting for a world-card slot. offer returns a message it had to drop, which
     * is counted as skipped.
     */
    private final MessageQueue visualQueue = new MessageQueue();
    private final ConnectionDiagnostics diagnostics = new ConnectionDiagnostics();
    private final ChatHistory history = new ChatHistory();
    final HudFeed hudFeed = new HudFeed();
    private final List<Window> windows = new ArrayList<>();
    private final List<ChatMessage> mineFeed = new ArrayList<>();
    private boolean previousMineMode;
    /**
     * tick compares these with the config each call to detect mode switches. Starting with "WORLD"
     * means any other configured mode triggers one cleanup on the first tick.
     */
    private String previousDisplayMode = "WORLD";
    /**
     * Last card the player grabbed, locked or placed. It is the fallback target for reset,
     * view-lock and scroll when the crosshair hits nothing, and it is only used while it is still
     * in windows.
     */
    private Window lastMoved;
    /**
     * Set to -1 so the mini-chat panel's change check in tick fails on the first comparison and
     * the panel is built with the current text size and background.
     */
    private double mineRenderedTextSize = -1.0;
    private double mineRenderedAspect = -1.0;
    private final DemoTicker demoTicker = new DemoTicker();
    private KeyMapping editorKey, sceneKey, configKey, followKey, attackKey, testKey, emergencyKey, historyKey, profileKey, resetKey, lockKey, mineKey, placeKey, pinKey;
    private KeyMapping dictationKey;
    /**
     * nextCardAt is the earliest time the next world card may spawn. worldIdentity holds the level
     * object from the last tick; comparing by reference detects joining, leaving or switching
     * worlds.
     */
    private long nextCardAt; private Object worldIdentity;

    /**
     * Must run before registerKeys and tick, which dereference the config, service and key-mapping
     * fields assigned here. restartSources comes last because it needs config and media.
     */
    void onInitializeClient() {
        INSTANCE = this; config = ModConfig.load(); media = new ChatMedia(); expansion = new ExpansionStudio(this); customEffects = new CustomEffects();
        // Each mapping is created under the "key.floatnote." translation prefix with the given
        // default key code.
        editorKey = key("editor", 61); sceneKey = key("scene", 17); dictationKey = key("dictation", 25); configKey = key("config", 65); historyKey = key("history", 14); profileKey = key("profile", 63); resetKey = key("reset", 21); lockKey = key("lock", 13); placeKey = key("place", 19); pinKey = key("pin", 15); mineKey = key("mine", 16); followKey = key("follow", 66); attackKey = key("attack", 67); testKey = key("test", 64); emergencyKey = key("emergency", 69); restartSources();
    }

    private static KeyMapping key(String name, int code) {
        return VersionCompat.key("key.floatnote." + name, code);
    }

    /**
     * Registers the mappings created in onInitializeClient, so it has to be called afterwards.
     * Before that every field is still null.
     */
    void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(editorKey); event.register(sceneKey); event.register(placeKey); event.register(pinKey); event.register(dictationKey); event.register(configKey); event.register(historyKey); event.register(profileKey); event.register(resetKey); event.register(lockKey); event.register(mineKey); event.register(followKey); event.register(attackKey); event.register(testKey); event.register(emergencyKey);
    }

    /**
     * Returns false when direct chat mode is off, so the caller handles the text as it normally
     * would. An unparseable destination falls back to ALL.
     */
    boolean sendDirectChat(String message) { if (!config.directChatMode) return false; ChatDestination destination = ChatDestination.parse(config.directChatDestination); sendOutgoing(destination == null ? ChatDestination.ALL : destination, message); return true; }

    /**
     * Stops the inbound sources first, then shuts down the sender, expansion studio, media cache
     * and particle effects.
     */
    void close() {
        stopSources();
        socialSender.close();
        expansion.close();
        media.close();
        customEffects.close();
    }

    /**
     * Tears down and recreates every inbound source from the current config after clamping it.
     * Direct mode needs quick-channel mode and at least one channel, and it replaces the
     * streamerBot and local-bridge sources. The socialStream source can still run next to it.
     */
    void restartSources() {
        stopSources();
        media.resetChannel();
        config.clamp();
        boolean directMode = config.quickChannelMode && !config.directChannels.isEmpty();
        if (config.streamerBot && !directMode) streamerBot = new StreamerBotClient(config, this::receive);
        if (directMode) for (DirectChannelEntry entry : config.directChannels) {
            // Each direct channel tags its messages with the entry name and forwards room changes
            // to media so the right emote set is selected.
            direct.add(new DirectChannelClient(Platform.parse(entry.platform), entry.name, message -> receive(message.withChannel(entry.name)), room -> media.selectTwitchRoom(room, config.sevenTVEmotes)));
        }
        if (config.socialStream) socialStream = new SocialStreamClient(config, this::receiveSocialStream, diagnostics);
        if (config.localBridge && !directMode) {
            bridge = new LocalBridge();
            bridge.start(config.bridgePort, this::receive);
        }
    }


    final StudioRuntime studioRuntime = new StudioRuntime();
    private final StudioJournal studioJournal = new StudioJournal();
    private final StreamPolicy policy = new StreamPolicy();
    /**
     * volatile so that reads in receive and receiveSocialStream, which run from source callbacks,
     * see toggles made on the client thread.
     */
    volatile boolean emergency;
    /**
     * Earliest time the next narration may start. messageExtras moves it forward by the configured
     * interval after each narration.
     */
    private long nextNarration;

    List<String> studioDiagnostics() { List<String> out = new ArrayList<>(); out.add(studioRuntime.status()); out.add("Audio: " + StudioAudio.active() + " / " + config.studioRuntime.maxAudio); out.addAll(studioJournal.lines()); return out; }

    /**
     * Fires a fixed local test sequence: priority previews, the long rich message, a demo batch,
     * then a 30-second three-option poll. It sends six Twitch votes (i % 3 + 1 gives 1, 2, 3, 1,
     * 2, 3, so two per option), six Kick chat lines and one donation through the community
     * simulator.
     */
    void replayStudioTest() {
        previewPriorities(); richDemo(); demo(); long now = System.currentTimeMillis(); var community = StudioCommunity.instance();
        community.startPoll(UiText.tr("PRUEBA: ¿Qué construimos?"), List.of(UiText.tr("Casa"), UiText.tr("Castillo"), UiText.tr("Granja")), 30, now);
        for (int i = 0; i < 6; i++) community.simulate(new ChatMessage(Platform.TWITCH, "Demo " + i, "!vote " + (i % 3 + 1), true).withChannel("PRUEBA"), now, config.community);
        for (int i = 0; i < 6; i++) community.simulate(new ChatMessage(Platform.KICK, "Demo " + i, "GG ❤", true).withChannel("PRUEBA"), now, config.community);
        community.simulate(new ChatMessage(Platform.TWITCH, "Demo", "PRUEBA", true).withPriority(MessagePriority.DONATION), now, config.community);
        studioJournal.add(null, "Prueba local reproducida");
    }
    /**
     * Only a NORMAL message can be upgraded, and only to FEATURED. The first matching highlight
     * rule decides, and messages that already have a priority are returned unchanged.
     */
    private ChatMessage highlight(ChatMessage message) {
        for (AdvancedOptions.EffectRule rule : config.extra.rules) if (rule.highlight && rule.matches(message) && message.priority() == MessagePriority.NORMAL) return message.withPriority(MessagePriority.FEATURED);
        return message;
    }
    /**
     * Uses the last matching rule that names an animation, so later rules override earlier ones.
     * With no match the configured entry animation is used.
     */
    private String entryFor(ChatMessage message) { String animation = config.entryAnimation; for (AdvancedOptions.EffectRule rule : config.extra.rules) if (rule.matches(message) && !rule.animation.isBlank()) animation = rule.animation; return animation; }
    /**
     * Keeps the most recent 64 started instances so toggleEmergency can stop them all. Older
     * entries are dropped from the front.
     */
    private final ArrayDeque<SoundInstance> modSounds = new ArrayDeque<>();
    private MixedSound playModSound(Minecraft client, SoundInstance sound) { return playModSound(client, sound, "ALERT"); }
    /**
     * Returns null without playing when emergency pause is on, StudioAudio reports no room, or the
     * category's gain is zero. StudioAudio tracks the sound's stop action and counts it as
     * finished only after 200 ms have passed and the sound manager no longer reports it as active.
     */
    private MixedSound playModSound(Minecraft client, SoundInstance sound, String category) {
        if (emergency || !StudioAudio.room() || StudioAudio.gain(category) <= 0.0) return null;
        MixedSound mixed = new MixedSound(sound, category);
        modSounds.addLast(mixed);
        client.getSoundManager().play(mixed);
        long started = System.currentTimeMillis();
        StudioAudio.track(() -> { mixed.stop(); client.getSoundManager().stop(mixed); }, () -> System.currentTimeMillis() - started > 200L && !client.getSoundManager().isActive(mixed));
        while (modSounds.size() > 64) modSounds.removeFirst();
        return mixed;
    }
    /**
     * Entering the pause also cancels the world editor and any scene transition. Both directions
     * stop audio, reset the community session and expansion, and clear every window, feed, queue,
     * effect and tracked sound. Studio panels are cleared too; resetting nextStudioPanelRefresh
     * lets updateStudioPanels rebuild them right away once the pause ends.
     */
    void toggleEmergency() {
        emergency = !emergency; if (emergency) { if (worldEditor.active()) worldEditor.cancel(); sceneTargets = Map.of(); sceneStarts.clear(); editorPins.clear(); editorRestore.clear(); } StudioAudio.stop(); StudioCommunity.instance().resetSession(); nextStudioPanelRefresh = 0L; if (expansion != null) expansion.reset(); windows.clear(); hudMedia.clear(); hudFeed.clear(); mineFeed.clear(); pending.clear(); pendingCommandMedia.clear(); visualQueue.clear(); draggedHudMedia = null; lastMoved = null; customEffects.clear(); CustomEffects.stopSounds(); Minecraft client = Minecraft.getInstance(); for (SoundInstance sound : modSounds) client.getSoundManager().stop(sound); modSounds.clear(); if (!"OFF".equals(config.extra.narration)) client.getNarrator().clear(); updateHudEditCursor(client); notifyPlayer(client, UiText.tr(emergency ? "Pausa de emergencia activada (F12)." : "Pausa de emergencia desactivada."));
    }
    /**
     * Runs each matching rule's side effects (journal entry, optional WAV, optional media
     * preview), then narration. Narration is off for OFF, covers every message for ALL, and
     * otherwise covers only non-NORMAL priorities, with at most one narration per interval.
     */
    private void messageExtras(ChatMessage message, long now) {
        if (emergency) return;
        for (AdvancedOptions.EffectRule rule : config.extra.rules) if (rule.matches(message)) {
            studioJournal.add(message, "Regla: " + rule.match + (rule.highlight ? " · destacado" : "") + " · " + rule.animation);
            if (!rule.wav.isBlank()) StudioAudio.play(rule.wav, config.prioritySoundVolume, "ALERT");
            if (!rule.media.isBlank()) previewCommandMedia(rule.media);
        }
        if (!"OFF".equals(config.extra.narration) && now >= nextNarration && ("ALL".equals(config.extra.narration) || message.priority() != MessagePriority.NORMAL)) {
            // The interval is in seconds; for example, 2.5 puts the next allowed narration 2500 ms
            // later.
            nextNarration = now + (long)(config.extra.narrationInterval * 1000); String speech = (config.extra.narrateUser ? message.user() + ": " : "") + message.text();
            // Truncates to the configured maximum in UTF-16 units before handing the text to the
            // narrator.
            speech = speech.substring(0, Math.min(speech.length(), config.extra.narrationMaxCharacters)); StudioAudio.narrate(speech);
        }
    }
    private long nextMediaWarning;
    /**
     * Posts to the client thread, then shows at most one warning every 3 seconds. Warnings that
     * arrive inside that window are dropped, not queued.
     */
    private void mediaWarning(String reason) {
        Minecraft.getInstance().execute(() -> {
            long now = System.currentTimeMillis();
            if (now < nextMediaWarning) return;
            nextMediaWarning = now + 3000L;
            notifyPlayer(Minecraft.getInstance(), "GIF / imagen: " + reason);
        });
    }

    /**
     * Social-stream entry point. Real (non-simulated) media commands first pass the normal filter
     * in its media variant plus the media policy; a rejection or emergency pause logs and stops.
     * An accepted command is resolved to a local file, directly or through the catalog alias, and
     * queued for tick. Every other message continues to receive.
     */
    private void receiveSocialStream(ChatMessage message) {
        if (message != null && !message.simulated() && config.mediaCommandsEnabled && MediaCommand.parse(message.text()) != null) {
            diagnostics.received(message.platform()); String rejection = policy.filter(message, config.extra, System.currentTimeMillis(), true); if (rejection == null) rejection = policy.media(message, config.extra, System.currentTimeMillis());
            if (rejection != null || emergency) { diagnostics.skipped(message.platform(), rejection == null ? "Pausa de emergencia" : rejection); studioJournal.add(message, rejection == null ? "Pausa de emergencia" : rejection); return; }
        }
        if (message != null && !message.simulated() && config.mediaCommandsEnabled) {
            MediaCommand command = MediaCommand.parse(message.text());
            if (command != null) {
                // Resolves the command name to a file in the media folder. When that fails, the
                // alias from MediaCatalog is tried with the same kind and extension.
                MediaCommand.Resolved image = command.resolve(ChatMedia.folder());
                if (image == null) {
                    String alias = MediaCatalog.resolveName(command.name(), config.mediaOptions);
                    image = new MediaCommand(command.kind(), alias, command.extension()).resolve(ChatMedia.folder());
                }
                if (image == null) {
                    diagnostics.skipped(message.platform(), "Archivo local no encontrado para " + message.text());
                    studioJournal.add(message, "Archivo no encontrado");
                    mediaWarning("Archivo no encontrado o supera el límite configurado: " + command.name() + ". F8 > GIF e imágenes."); return;
                }
                // The media queue is capped at 128: the oldest entry is dropped and counted as
                // skipped before the new one is added.
                if (pendingCommandMedia.size() >= 128) {
                    var dropped = pendingCommandMedia.poll();
                    if (dropped != null) diagnostics.skipped(dropped.message().platform(), "Cola de imágenes llena");
                }
                studioJournal.add(message, "Multimedia en cola"); pendingCommandMedia.offer(new PendingCommandMedia(message, image)); return;
            }
        }
        receive(message);
    }
    /**
     * Common intake for every source. It filters by policy, assigns priority, records the message
     * in journal and history, feeds expansion and community, and queues it for tick. A rejection
     * reading "Comando oculto" still counts as a community vote and expansion input when the
     * platform is enabled; then it is dropped like any rejection.
     */
    private void receive(ChatMessage message) {
        if (message == null) return; diagnostics.received(message.platform()); String rejection = policy.filter(message, config.extra, System.currentTimeMillis());
        if (rejection != null) {
            if (rejection.equals("Comando oculto") && config.enabled && !emergency && config.allows(message.platform())) { StudioCommunity.instance().vote(message, System.currentTimeMillis()); expansion.accept(message); }
            diagnostics.skipped(message.platform(), rejection); studioJournal.add(message, rejection); return;
        }
        // The else pairs with the inner if, so simulated messages keep whatever priority they were
        // built with, such as the previews' MENTION or DONATION. Real messages get a mention-based
        // priority, or NORMAL when priority messages are off, and may then be upgraded by
        // highlight.
        if (!message.simulated()) if (config.priorityMessages) { String name = config.mentionName.isBlank() ? Minecraft.getInstance().getUser().getName() : config.mentionName; message = message.withPriority(MessagePriority.mention(message, name)); } else message = message.withPriority(MessagePriority.NORMAL); message = highlight(message); studioJournal.add(message, "Recibido"); history.add(message, System.currentTimeMillis()); if (config.enabled && !emergency && config.allows(message.platform())) expansion.accept(message);
        if (config.enabled && !emergency && config.allows(message.platform())) StudioCommunity.instance().accept(message, System.currentTimeMillis(), config.community);
        // pending is capped at 1000: the oldest message is dropped and logged as skipped before
        // the new one is added. It is still in history, which the skip text refers to.
        if (pending.size() >= 1000) {
            ChatMessage omitted = pending.poll();
            if (omitted != null) diagnostics.skipped(omitted.platform(), "Entrada saturada; disponible en K");
        }
        pending.offer(message);
    }

    /**
     * Closes every source and clears the references, so sourceStatus and tick see no stale clients
     * afterwards.
     */
    private void stopSources() {
        for (DirectChannelClient channel : direct) channel.close();
        direct.clear();
        if (streamerBot != null) streamerBot.close();
        if (socialStream != null) socialStream.close();
        if (bridge != null) bridge.stop();
        streamerBot = null; socialStream = null; bridge = null;
    }

    /**
     * The first active source kind decides the status: direct channels (summary plus the first
     * channel's status, with social status appended), then social, streamerBot, bridge. For
     * example, three channels with one still "Conectando" give "3 canales directos; 1 conectando.
     * " followed by the first channel's status.
     */
    String sourceStatus() {
        if (!direct.isEmpty()) {
            long waiting = direct.stream().filter(channel -> channel.status.contains("Conectando") || channel.status.contains("Preparando")).count();
            String summary = direct.size() + " canales directos; " + waiting + " conectando. " + direct.get(0).status;
            return socialStream == null ? summary : summary + " | " + socialStatus();
        }
        if (socialStream != null) return socialStatus();
        if (streamerBot != null) return streamerBot.status;
        if (bridge != null) return bridge.status;
        return "Sin conexión. Elige una fuente o prueba mensajes simulados.";
    }
    String diagnosticLine(Platform platform) { return diagnostics.line(platform); }
    /**
     * Joins "channel: status" for each direct channel on the platform with " | ". It is empty when
     * there is none.
     */
    String sourceDiagnosticLine(Platform platform) { StringBuilder line = new StringBuilder(); for (DirectChannelClient channel : direct) if (channel.platform() == platform) { if (!line.isEmpty()) line.append(" | "); line.append(channel.channel()).append(": ").append(channel.status); } return line.toString(); }
    String unknownDiagnosticLine() { return diagnostics.unknownLine(); }
    int queuedCards() { return visualQueue.size() + pending.size(); }

    void nextProfile() { config.nextProfile(); config.save(); notifyPlayer(Minecraft.getInstance(), "Perfil: " + config.activeProfile); }

    private String socialStatus() {
        return socialStream.status + (config.youtube ? "" : " | YouTube desactivado en Plataformas");
    }

    /**
     * Queues a local file as simulated media, so processMediaCommands skips the platform-allowed
     * check. It tries the name as a GIF first, then as an image. It returns false for non-local
     * names, a full (128) queue, a missing file or an OFF placement.
     */
    boolean previewCommandMedia(String name) {
        if (name == null || (!MediaSource.localName(name) && !MediaSource.localFile(name)) || pendingCommandMedia.size() >= 128) return false;
        MediaCommand command = MediaCommand.parse("!gif " + name);
        var image = command == null ? null : command.resolve(ChatMedia.folder());
        if (image == null) { command = MediaCommand.parse("!imagen " + name); image = command == null ? null : command.resolve(ChatMedia.folder()); }
        if (image == null) return false;
        MediaOption option = config.mediaOptions.getOrDefault(image.name(), new MediaOption());
        if ("OFF".equals(option.effectivePlacement(config.mediaDefaultPlacement))) return false;
        pendingCommandMedia.offer(new PendingCommandMedia(new ChatMessage(Platform.TWITCH, "Vista previa", "", true), image)); return true;
    }
    void previewSocialYoutube() {
        // Builds the sample through the same JSON parser real payloads use, then marks the result
        // simulated before passing it to receive.
        var parsed = SocialStreamClient.parseMessage("{\"type\":\"youtube\",\"chatname\":\"Prueba YouTube\",\"chatmessage\":\"Mensaje de prueba desde Social Stream\"}");
        if (parsed != null) receive(new ChatMessage(parsed.platform(), parsed.user(), parsed.text(), true, parsed.parts()));
    }
    void previewPriorities() {
        // The two arrays are paired by index, giving one preview per priority on a different
        // platform.
        Platform[] platforms = { Platform.TWITCH, Platform.YOUTUBE, Platform.KICK, Platform.FACEBOOK };
        MessagePriority[] types = { MessagePriority.MENTION, MessagePriority.MODERATOR, MessagePriority.FEATURED, MessagePriority.DONATION };
        for (int i = 0; i < types.length; i++) receive(new ChatMessage(platforms[i], "Vista previa", "Ejemplo de " + types[i].label.toLowerCase(Locale.ROOT), true).withPriority(types[i]));
    }
    /**
     * Every demo message goes through receive like real chat. In test mode the ticker is postponed
     * so the automatic demo does not fire again right after a manual one.
     */
    void demo() { config.clamp(); DemoGenerator.batch(config, ThreadLocalRandom.current()).forEach(this::receive); if (config.testMode) demoTicker.postpone(System.currentTimeMillis(), config.testIntervalSeconds); }

    void demoDonation() {
        ChatMessage donation = DemoGenerator.donation(config, ThreadLocalRandom.current());
        if (donation != null) receive(donation);
        else notifyPlayer(Minecraft.getInstance(), "Activa al menos una plataforma para probar donaciones.");
    }

    void richDemo() { receive(new ChatMessage(Platform.TWITCH, "Vista previa", "", true, List.of(ChatPart.text("Este es un mensaje largo para comprobar que el texto se ajusta en varias líneas. "), ChatPart.text("Los emojis 😃 y las imágenes aparecen junto al texto. "), ChatPart.image("[sticker]", EmojiParts.url("🎉"), true), ChatPart.text(" También puedes escribir :saludo: si guardas saludo.png en la carpeta de emotes. ".repeat(5))))); }

    /**
     * Removes simulated content everywhere it can be queued or shown except the mini-chat panel
     * itself. The panel is rebuilt from the filtered feed when mine mode is on.
     */
    void clearDemoWindows() {
        windows.removeIf(w -> w.message.simulated() && !w.mine);
        mineFeed.removeIf(ChatMessage::simulated);
        if (config.mineMode && Minecraft.getInstance().player != null) refreshMinePanel(Minecraft.getInstance());
        pending.removeIf(ChatMessage::simulated);
        visualQueue.removeSimulated();
        if (config.testMode) demoTicker.postpone(System.currentTimeMillis(), config.testIntervalSeconds);
        else demoTicker.reset();
    }

    /**
     * Per-tick driver. Its order matters: key handling, world and mode cleanup, emergency cut-off,
     * expiry and HUD drag, media commands, panels, expiry of finished cards, physics and scenes,
     * the mini-chat check, automatic demo, intake of pending messages, and finally at most one new
     * world card.
     */
    void tick(Minecraft client) {
        updateMediaSounds(); media.tick();
        // Reads the recording flag before toggling. If recording was on, the toggle finishes it
        // and the config screen opens on page 23. Only acts when no screen is open.
        if (dictationKey != null) while (dictationKey.consumeClick()) if (client.gui.screen() == null) { boolean finishing = expansion.intelligence.snapshot().get("recording").getAsBoolean(); expansion.intelligence.voiceToggle(); if (finishing) client.gui.setScreen(new ConfigScreen(this, 23)); }
        // Stage context is null without a world. "Underground" here means the sky is not visible
        // from the player's block, and a container screen counts as an open inventory.
        var stageContext = client.player == null || client.level == null ? null : new StageDirector.Context(client.player.getHealth(), client.player.getMaxHealth(), !client.level.canSeeSky(client.player.blockPosition()), client.gui.screen() instanceof AbstractContainerScreen<?>, client.level.dimension().identifier().toString(), advancementCount == 0L ? "" : Long.toString(advancementCount));
        expansion.tick(System.currentTimeMillis(), stageContext); studioRuntime.tick(System.currentTimeMillis(), config.studioRuntime); StudioAudio.configure(config.studioRuntime); media.configure(config.extra, studioRuntime);
        if (streamerBot != null) streamerBot.tick();
        if (socialStream != null) socialStream.tick();
        while (editorKey.consumeClick()) studioOpenEditor();
        while (sceneKey.consumeClick()) studioNextScene();
        while (configKey.consumeClick()) client.gui.setScreen(new ConfigScreen(this));
        while (historyKey.consumeClick()) if (client.gui.screen() instanceof HistoryScreen) client.gui.setScreen(null); else if (client.gui.screen() == null) client.gui.setScreen(new HistoryScreen(history));
        while (emergencyKey.consumeClick()) toggleEmergency();
        while (profileKey.consumeClick()) nextProfile();
        while (resetKey.consumeClick()) resetMoved();
        while (lockKey.consumeClick()) toggleViewLock(client);
        while (placeKey.consumeClick()) placeCards(client);
        while (pinKey.consumeClick()) pinCards(client);
        // Switches between the WORLD and MINE presentations, only in-game with no screen open. The
        // config is saved at once, and the mode-change check further down clears the old windows.
        while (mineKey.consumeClick()) if (client.player != null && client.gui.screen() == null) {
            PresentationMode.select(config, config.mineMode ? PresentationMode.View.WORLD : PresentationMode.View.MINE); config.save(); notifyPlayer(client, UiText.tr(config.mineMode ? "Modo mina activado." : "Modo normal activado."));
        }
        while (followKey.consumeClick()) { config.follow = !config.follow; config.save(); notifyPlayer(client, "Seguir: " + yes(config.follow)); }
        while (attackKey.consumeClick()) { config.attack = !config.attack; config.save(); notifyPlayer(client, "Atacar ventanas: " + yes(config.attack)); }
        while (testKey.consumeClick()) { config.testMode = !config.testMode; config.save(); demoTicker.reset(); notifyPlayer(client, "Modo de prueba: " + yes(config.testMode)); }
        // A reference change of the level, including leaving to null, clears every world-bound
        // window, feed, scene transition and editor session, then records the new level. This runs
        // before the mode checks, so those see an already empty list.
        if (client.level != worldIdentity) { StudioCommunity.instance().resetSession(); nextStudioPanelRefresh = 0L; expansion.reset(); StudioAudio.stop(); if (worldEditor.active()) worldEditor.cancel(); sceneTargets = Map.of(); editorPins.clear(); editorRestore.clear(); windows.clear(); hudMedia.clear(); draggedHudMedia = null; hudFeed.clear(); mineFeed.clear(); lastMoved = null; customEffects.clear(); visualQueue.clear(); worldIdentity = client.level; demoTicker.reset(); updateMediaSounds(); }
        // A display-mode change drops chat cards and the mini-chat panel but keeps studio panels
        // and media windows.
        if (!config.displayMode.equals(previousDisplayMode)) { windows.removeIf(w -> w.studioKey == null && w.commandMediaSource == null); visualQueue.clear(); hudFeed.clear(); lastMoved = null; previousDisplayMode = config.displayMode; }
        // A mine-mode change drops every non-studio window, including media windows.
        if (config.mineMode != previousMineMode) { windows.removeIf(w -> w.studioKey == null); visualQueue.clear(); lastMoved = null; previousMineMode = config.mineMode; }
        long now = System.currentTimeMillis();
        // During emergency pause, newly arrived messages and media commands are discarded every
        // tick rather than kept for later.
        if (emergency) { pending.clear(); pendingCommandMedia.clear(); return; }
        hudFeed.prune(now, config.hudDurationSeconds);
        // Expired HUD media is removed before updateHudEditCursor, which only enters edit mode
        // while some HUD media is left.
        hudMedia.removeIf(image -> image.expires() <= now);
        updateHudEditCursor(client);
        updateHudDrag(client);
        processMediaCommands(client, now);
        // Only windows without the mine flag expire here, so studio panels and the mini-chat panel
        // rely on their own removal rules despite their one-day motions.
        updateStudioPanels(client, now); updateExpansionPanels(client, now); windows.removeIf(w -> !w.mine && w.motion.finished(now));
        updateGrabbed(client); studioTick();
        // The mini-chat panel is rebuilt when it is missing, its width differs by more than 0.001,
        // the text size or background aspect changed since the last build, or the feed holds more
        // than the configured count.
        if (config.mineMode && !"HUD".equals(config.displayMode) && client.player != null) {
            Window panel = windows.stream().filter(w -> w.mine && w.studioKey == null).findFirst().orElse(null);
            if (panel == null
                    || Math.abs(panel.width - config.mineWidth) > 0.001
                    || mineRenderedTextSize != config.textSize
                    || mineRenderedAspect != mineBackgroundAspect()
                    || mineFeed.size() > config.mineMessages) {
                while (mineFeed.size() > config.mineMessages) mineFeed.remove(0);
                refreshMinePanel(client);
            }
        }
        // The automatic test demo needs test mode, enabled overlays and a player, and it only
        // fires with no screen open. When any condition fails the ticker resets, so the interval
        // restarts once it holds again.
        boolean testReady = config.testMode && config.enabled && client.player != null;
        if (!testReady) demoTicker.reset();
        else if (client.gui.screen() == null && demoTicker.due(true, System.currentTimeMillis(), config.testIntervalSeconds)) demo();
        // At most 250 messages are processed per tick; the rest wait for the next call.
        int processed = 0; ChatMessage message;
        while (processed++ < 250 && (message = pending.poll()) != null) {
            if (!config.enabled) { diagnostics.skipped(message.platform(), "Ventanas desactivadas"); continue; }
            if (!config.allows(message.platform())) { diagnostics.skipped(message.platform(), "Plataforma desactivada"); continue; }
            // NORMAL messages that studioRuntime is holding go back to the tail of pending. The
            // 250 limit stops them from spinning in this loop within one tick. Accepted messages
            // are reported to studioRuntime before the extras run.
            if (message.priority()==MessagePriority.NORMAL&&studioRuntime.holdNormal(now,config.studioRuntime)){pending.offer(message);continue;}studioRuntime.important(message,now,config.studioRuntime);messageExtras(message,now);
            // Routing: HUD and BOTH add to the HUD feed; mine mode sends everything to the
            // mini-chat feed; HUD-only stops there. WORLD and BOTH also append the message to the
            // mini-chat feed and then queue it for a card.
            if ("HUD".equals(config.displayMode) || "BOTH".equals(config.displayMode)) hudFeed.add(message, now, config.hudMaxMessages);
            if (config.mineMode) { addMineMessage(client, message); diagnostics.displayed(message.platform()); continue; }
            if ("HUD".equals(config.displayMode)) { diagnostics.displayed(message.platform()); continue; }
            addMineMessage(client, message);
            ChatMessage overflow = visualQueue.offer(message);
            if (overflow != null) diagnostics.skipped(overflow.platform(), "Cola llena; disponible en K");
        }
        // Spawns at most one card per tick and only when nextCardAt has passed, so cards appear
        // 250 ms apart for NORMAL messages and 100 ms apart for others.
        if (!config.mineMode && !"HUD".equals(config.displayMode) && client.player != null && visualQueue.size() > 0 && now >= nextCardAt) {
            // When the list is full and an important message is waiting, the oldest ordinary
            // NORMAL card makes room. windows is kept in insertion order, so the first match is
            // the oldest.
            if (ordinaryWindows() >= config.maxWindows && visualQueue.hasImportant()) windows.stream().filter(w->w.studioKey==null&&!w.mine&&w.message.priority()==MessagePriority.NORMAL).findFirst().ifPresent(windows::remove);
            if (ordinaryWindows() >= config.maxWindows) return;
            // While studioRuntime holds normal messages, only important ones leave the queue.
            ChatMessage queued = studioRuntime.holdNormal(now, config.studioRuntime) ? visualQueue.pollImportant() : visualQueue.poll();
            if (queued == null) return;
            // If placement fails, the message goes back to the tail of the queue for a later
            // attempt.
            if (addWindow(client, queued)) { diagnostics.displayed(queued.platform()); studioRuntime.important(queued, now, config.studioRuntime); studioJournal.add(queued, "Tarjeta mostrada"); } else visualQueue.offer(queued);
            nextCardAt = now + (queued.priority() == MessagePriority.NORMAL ? 250 : 100);
        }
    }


    /**
     * Poses of the active scene keyed by sceneId, relative to the player's eye and heading. They
     * are applied to new windows by applySceneTemplate.
     */
    private Map<String, WorldEditor.Pose> activeScenePoses = Map.of();
    private final WorldEditor worldEditor = new WorldEditor();
    /**
     * editorPins stores each window's pinned state before editing. editorRestore holds a closure
     * that puts back every placement field when editing is cancelled. Both are keyed by window
     * identity.
     */
    private final Map<Window, Boolean> editorPins = new IdentityHashMap<>();
    private final Map<Window, Runnable> editorRestore = new IdentityHashMap<>();
    /**
     * sceneTargets holds world-space target poses for an active scene transition. sceneStarts
     * holds each window's pose when its transition began, and sceneStarted is the start time
     * shared by all of them.
     */
    private Map<String, WorldEditor.Pose> sceneTargets = Map.of();
    private final Map<Window, WorldEditor.Pose> sceneStarts = new IdentityHashMap<>();
    private long sceneStarted;
    private long nextStudioPanelRefresh;
    private SceneLibrary scenes;
    /**
     * Loads the library once. If loading fails, an empty library on the same file is used and the
     * error is journaled. Defaults are then applied, and the active scene's poses become
     * activeScenePoses.
     */
    private SceneLibrary scenes() {
        if (scenes == null) { try { scenes = SceneLibrary.load(); } catch (Exception ex) { scenes = new SceneLibrary(SceneLibrary.file()); studioJournal.add(null, "No se pudieron cargar escenas: " + ex.getMessage()); } scenes.defaults(config); SceneLibrary.Scene active = scenes.active(); activeScenePoses = active == null ? Map.of() : active.poses(); }
        return scenes;
    }
    ChatHistory history() { return history; }
    List<String> studioSceneNames() { return scenes().names(); }
    void studioReloadScenes() { scenes = null; scenes(); }
    String studioSceneName() { return scenes().activeName(); }
    /**
     * The studio key is tested first because studio panels also carry mine and can carry a media
     * source. Forms: "panel|<studioKey>", "mine", "media|<source>" and "card|<slot>".
     */
    private String sceneId(Window w) { return w.studioKey != null ? "panel|" + w.studioKey : w.mine ? "mine" : w.commandMediaSource != null ? "media|" + w.commandMediaSource : "card|" + w.slot; }
    /**
     * Strips the 6-character "stage:" prefix so expansion panels map to the same config key as
     * their placement entry.
     */
    private static String studioRawKey(Window w) { return w.studioKey != null && w.studioKey.startsWith("stage:") ? w.studioKey.substring(6) : w.studioKey; }
    private boolean studioMatches(Window w, String rawKey) { return rawKey.equals(studioRawKey(w)); }
    /**
     * Captures a window's current world pose from its visual. For a grabbed window this also
     * advances the grab through visualCenter's side effects.
     */
    private WorldEditor.Pose worldPose(Window w) { Minecraft client = Minecraft.getInstance(); var camera = client.gameRenderer.mainCamera(); long now = System.currentTimeMillis(); Visual v = visual(w, camera, now); return new WorldEditor.Pose(v.center.x, v.center.y, v.center.z, v.orientation.yaw(), v.orientation.pitch(), w.sizeMultiplier, w.viewLocked); }
    /**
     * In relative mode each pose is re-expressed around the eye and a heading of atan2(-look.x,
     * look.z). For example, looking along +Z gives heading 0. The map keeps window order.
     */
    private Map<String, WorldEditor.Pose> studioPoses(boolean relative) {
        Map<String, WorldEditor.Pose> result = new LinkedHashMap<>();
        Minecraft client = Minecraft.getInstance(); if (client.player == null) return result;
        Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F); double heading = Math.atan2(-look.x, look.z);
        for (Window w : windows) { WorldEditor.Pose p = worldPose(w); if (relative) p = WorldEditor.Pose.relative(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.scale(), p.viewLocked(), eye.x, eye.y, eye.z, heading); result.put(sceneId(w), p); }
        return result;
    }
    /**
     * Starts from the active scene's panel poses, so panels that are not currently shown keep
     * their saved spots. Poses of live windows then replace them, and any running transition is
     * abandoned. Failures are journaled and shown to the player.
     */
    void studioSaveScene(String name) {
        try { LinkedHashMap<String, WorldEditor.Pose> poses = new LinkedHashMap<>(); activeScenePoses.forEach((id, pose) -> { if (id.startsWith("panel|")) poses.put(id, pose); }); poses.putAll(studioPoses(true)); SceneLibrary.Scene captured = scenes().capture(name, config, poses); scenes.save(); activeScenePoses = captured.poses(); sceneTargets = Map.of(); sceneStarts.clear(); }
        catch (Exception ex) { studioJournal.add(null, ex.getMessage()); notifyPlayer(Minecraft.getInstance(), ex.getMessage()); }
    }
    void studioDeleteScene(String name) {
        try { if (!scenes().delete(name)) return; scenes.save(); SceneLibrary.Scene active = scenes.active(); activeScenePoses = active == null ? Map.of() : active.poses(); sceneTargets = Map.of(); sceneStarts.clear(); }
        catch (Exception ex) { studioJournal.add(null, ex.getMessage()); }
    }
    void studioNextScene() { SceneLibrary.Scene scene = scenes().next(); if (scene != null) studioApplyScene(scene.name()); }
    /**
     * Switches scenes: cancels the editor, applies the scene's settings, and copies the new modes
     * into previous* so tick does not wipe windows for the mode change. The mini-chat panel is
     * dropped if mine mode is now off.
     */
    void studioApplyScene(String name) {
        Minecraft client = Minecraft.getInstance(); SceneLibrary.Scene scene = scenes().select(name); if (scene == null) return;
        if (worldEditor.active()) studioEditorAction("cancel");
        scene.apply(config); config.save(); activeScenePoses = scene.poses(); previousMineMode = config.mineMode; previousDisplayMode = config.displayMode;
        windows.removeIf(w -> w.mine && w.studioKey == null && !config.mineMode);
        // Converts each saved pose to world space around the current eye and heading; panels take
        // their follow flag from config. A "media|local:" key (12 characters) whose file is not
        // showing is re-queued by name without its extension. All targets then animate together
        // from this moment.
        if (client.player != null) { refreshMinePanel(client); nextStudioPanelRefresh = 0L; updateStudioPanels(client, System.currentTimeMillis()); Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F); double heading = Math.atan2(-look.x, look.z); Map<String, WorldEditor.Pose> targets = new LinkedHashMap<>(); for (var e : scene.poses().entrySet()) { WorldEditor.Pose target = e.getValue().world(eye.x, eye.y, eye.z, heading); if (e.getKey().startsWith("panel|")) { String key = e.getKey().substring(6); if (key.startsWith("stage:")) key = key.substring(6); target = target.withFollow(config.expansion.follows(key, config.expansion.follow)); } targets.put(e.getKey(), target); if (e.getKey().startsWith("media|local:") && windows.stream().noneMatch(w -> e.getKey().equals(sceneId(w)))) { String file = e.getKey().substring(12); int dot = file.lastIndexOf('.'); if (dot > 0) previewCommandMedia(file.substring(0, dot)); } } sceneTargets = targets; sceneStarts.clear(); sceneStarted = System.currentTimeMillis(); }
        try { scenes.save(); } catch (Exception ex) { studioJournal.add(null, ex.getMessage()); }
        notifyPlayer(client, UiText.tr("Escena") + ": " + name);
    }
    /**
     * Resets physics and puts the window at the pose. A follow pose is converted into eye-relative
     * offsets and yaw/pitch offsets measured from facing the player; if that conversion fails,
     * stageFollowPending is set for a retry. For studio windows the stage basis is rebuilt by
     * subtracting the current stage offsets along the look, right and up vectors.
     */
    private void applyStudioPose(Window w, WorldEditor.Pose p) {
        Minecraft client = Minecraft.getInstance(); if (client.player == null) return;
        w.grabbed = false; w.velocity = null; w.previousAnchor = null; w.fall = null; w.anchor = new Vec3(p.x(), p.y(), p.z());
        w.viewLocked = p.viewLocked(); w.sizeMultiplier = p.scale(); w.placedOrientation = new CardOrientation(p.yaw(), p.pitch()); w.yawOffset = 0.0; w.pitchOffset = 0.0; w.stageFollowPending = false;
        Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F);
        if (w.viewLocked) { var offset = WorldEditor.viewOffset(p, eye.x, eye.y, eye.z, look.x, look.y, look.z); if (offset == null) w.stageFollowPending = true; else { w.viewDistance = offset.distance(); w.viewSide = offset.side(); w.viewUp = offset.up(); CardOrientation facing = CardOrientation.toward(eye.x - p.x(), eye.y - p.y(), eye.z - p.z()); w.placedOrientation = null; w.yawOffset = p.yaw() - facing.yaw(); w.pitchOffset = p.pitch() - facing.pitch(); w.anchor = null; } }
        if (w.studioKey != null) { Vec3 right = cameraRight(look); w.stageAnchor = new StageAnchor(p.x() - look.x * w.stageDistance - right.x * w.stageSide, p.y() - look.y * w.stageDistance - right.y * w.stageSide - w.stageUp, p.z() - look.z * w.stageDistance - right.z * w.stageSide, look.x, look.y, look.z, right.x, right.y, right.z); if (!worldEditor.active()) w.stageFollow = p.viewLocked(); }
    }
    /**
     * Applies the active scene's saved pose for this window, if there is one, after converting it
     * from player-relative to world space. Panels take their follow setting from config rather
     * than from the scene.
     */
    private void applySceneTemplate(Window w) {
        scenes(); WorldEditor.Pose p = activeScenePoses.get(sceneId(w)); Minecraft client = Minecraft.getInstance();
        if (p == null || client.player == null) return;
        if (w.studioKey != null) p = p.withFollow(config.expansion.follows(studioRawKey(w), config.expansion.follow));
        Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F); applyStudioPose(w, p.world(eye.x, eye.y, eye.z, Math.atan2(-look.x, look.z)));
    }
    /**
     * Retries pending follow conversions for non-studio windows. It runs scene transitions outside
     * the editor, and in the editor it feeds grabbed windows' geometry to the preview.
     */
    private void studioTick() {
        long now = System.currentTimeMillis();
        if (!worldEditor.active()) for (Window w : windows) if (w.stageFollowPending && w.studioKey == null) applyStudioPose(w, worldPose(w).withFollow(true));
        if (!worldEditor.active() && !sceneTargets.isEmpty()) { for (Window w : windows) {
            WorldEditor.Pose target = sceneTargets.get(sceneId(w));
            if (target == null) continue;
            WorldEditor.Pose from = sceneStarts.computeIfAbsent(w, ignored -> worldPose(w));
            // Transitions last 600 ms; for example, 300 ms after the start t is 0.5. Follow stays
            // off until t reaches 1, so the window moves through world space instead of being
            // locked to the view mid-way.
            double t = Math.min(1.0, (now - sceneStarted) / 600.0);
            WorldEditor.Pose p = from.interpolate(target, t);
            if (t < 1.0) p = new WorldEditor.Pose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.scale(), false);
            applyStudioPose(w, p);
            if (t >= 1.0) sceneTargets.remove(sceneId(w));
        } if (now - sceneStarted > 8000L) { sceneTargets = Map.of(); sceneStarts.clear(); } }
        if (worldEditor.active()) for (Window w : windows) if (w.grabbed) { WorldEditor.Pose pose = worldPose(w); worldEditor.previewGeometry(sceneId(w), pose); }
    }
    void studioOpenEditor() { Minecraft client = Minecraft.getInstance(); if (client.player != null) client.gui.setScreen(new WorldEditorScreen(this)); }
    boolean studioEditorActive() { return worldEditor.active(); }
    /**
     * Lists editable windows with a short title and "Seguir" or "Fijo" taken from the pose's view
     * lock. Titles longer than 65 characters become 62 characters plus an ellipsis. While editing,
     * only ids known to the editor are listed.
     */
    Map<String,String> studioEditorItems() { LinkedHashMap<String,String> result = new LinkedHashMap<>(); for (Window w : windows) { String id = sceneId(w); if (worldEditor.active() && !worldEditor.ids().contains(id)) continue; String title = w.studioKey != null ? UiText.tr(w.message.user()) : w.mine ? UiText.tr("Modo mina") : w.commandMediaSource != null ? w.commandMediaSource.replace("local:", "") : w.message.user() + ": " + w.message.text(); title = title.replace('\n', ' ').strip(); if (title.length() > 65) title = title.substring(0, 62) + "…"; WorldEditor.Pose pose = worldEditor.active() ? worldEditor.preview().get(id) : worldPose(w); result.put(id, title + " · " + UiText.tr(pose != null && pose.viewLocked() ? "Seguir" : "Fijo")); } return Collections.unmodifiableMap(result); }
    void studioEditorSelect(String id) { if (!worldEditor.active()) studioEditorAction("begin"); worldEditor.select(id); }
    String studioEditorStatus() { WorldEditor.Pose pose = worldEditor.selectedPose(); String name = studioEditorItems().getOrDefault(worldEditor.selected(), worldEditor.selected()); return UiText.tr("Vista previa") + " · " + name + "\n" + (pose == null ? UiText.tr("Genera tarjetas de prueba o activa un panel para editar.") : String.format(Locale.ROOT, "XYZ %.2f %.2f %.2f · ×%.2f", pose.x(), pose.y(), pose.z(), pose.scale())) + "\n" + UiText.tr("Cuadrícula") + ": " + worldEditor.grid() + " · F4"; }
    /**
     * Pose three blocks along the look vector, facing back toward the player, keeping the given
     * scale and follow flag. Requires a player.
     */
    private WorldEditor.Pose studioFrontPose(WorldEditor.Pose pose) { Minecraft client = Minecraft.getInstance(); Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F), center = eye.add(look.scale(3.0)); CardOrientation facing = CardOrientation.toward(-look.x, -look.y, -look.z); return new WorldEditor.Pose(center.x, center.y, center.z, facing.yaw(), facing.pitch(), pose.scale(), pose.viewLocked()); }
    /**
     * Creates a config placement for the panel if none exists. It copies the live or default
     * placement through a Gson round trip so later edits change only the stored copy. Then it
     * records the follow flag there and on the window.
     */
    private void studioSavePanelFollow(Window w, boolean follow) {
        if (w.studioKey == null) return; String key = studioRawKey(w); ExpansionOptions.Placement place = config.expansion.panels.get(key);
        if (place == null) {
            var current = expansion.panels().stream().filter(p -> p.key().equals(key)).findFirst().orElse(null);
            place = current == null ? expansion.panelPlacement(key) : current.placement();
            place = new Gson().fromJson(new Gson().toJson(place), ExpansionOptions.Placement.class);
            config.expansion.panels.put(key, place);
        }
        place.follow = follow; w.stageFollow = follow;
    }
    /**
     * Outside the editor, this moves the panel three blocks ahead, resets its placement offsets to
     * side 0, up 0, distance 3 to match, and saves both config and scene. studioSavePanelFollow
     * has just stored a placement under rawKey, so the lookup that follows finds one.
     */
    boolean studioPanelBring(String rawKey) { Minecraft client = Minecraft.getInstance(); if (client.player == null || rawKey == null) return false; Window w = windows.stream().filter(v -> studioMatches(v, rawKey)).findFirst().orElse(null); if (w == null) return false; if (worldEditor.active()) { worldEditor.select(sceneId(w)); studioEditorAction("bring"); return true; } WorldEditor.Pose pose = studioFrontPose(worldPose(w)); studioSavePanelFollow(w, pose.viewLocked()); ExpansionOptions.Placement place = config.expansion.panels.get(rawKey); place.side = 0; place.up = 0; place.distance = 3; w.stageSide = 0; w.stageUp = 0; w.stageDistance = 3; applyStudioPose(w, pose); config.save(); studioSaveScene(scenes().activeName()); return true; }
    void studioPanelPlacementChanged(String rawKey) { studioPanelPlacementChanged(rawKey, true); }
    /**
     * Drops both saved scene keys for the panel so the new placement is not overridden. If the
     * geometry changed, a fixed panel with a stored basis moves to the basis point for the new
     * offsets. Otherwise the pose shifts by the offset deltas; for example, distance 3 to 4 moves
     * it one block along the look vector.
     */
    void studioPanelPlacementChanged(String rawKey, boolean geometryChanged) { Minecraft client = Minecraft.getInstance(); if (client.player == null || worldEditor.active() || rawKey == null) return; Window w = windows.stream().filter(v -> studioMatches(v, rawKey)).findFirst().orElse(null); LinkedHashMap<String, WorldEditor.Pose> remaining = new LinkedHashMap<>(activeScenePoses); remaining.remove("panel|stage:" + rawKey); remaining.remove("panel|" + rawKey); activeScenePoses = remaining; if (w != null) { boolean wasFixed = !w.viewLocked; StageAnchor previousBasis = w.stageAnchor; WorldEditor.Pose pose = worldPose(w).withFollow(config.expansion.follows(rawKey, config.expansion.follow)); if (geometryChanged) { ExpansionOptions.Placement place = expansion.panelPlacement(rawKey); Vec3 look = client.player.getViewVector(1.0F); double ds = place.side - w.stageSide, du = place.up - w.stageUp, dd = place.distance - w.stageDistance; Vec3 center; if (wasFixed && previousBasis != null) { var target = previousBasis.at(place.side, place.up, place.distance); center = new Vec3(target.x(), target.y(), target.z()); } else { center = new Vec3(pose.x(), pose.y(), pose.z()).add(look.scale(dd)).add(cameraRight(look).scale(ds)).add(0.0, du, 0.0); } pose = new WorldEditor.Pose(center.x, center.y, center.z, pose.yaw(), pose.pitch(), pose.scale(), pose.viewLocked()); w.stageSide = place.side; w.stageUp = place.up; w.stageDistance = place.distance; } applyStudioPose(w, pose); if (wasFixed && !pose.viewLocked() && previousBasis != null) w.stageAnchor = previousBasis; } studioSaveScene(scenes().activeName()); }
    /**
     * Any action other than "begin" is ignored unless an editor session is active, and everything
     * needs a player.
     */
    void studioEditorAction(String action) {
        Minecraft client = Minecraft.getInstance(); if (client.player == null) return; if (action == null) return;
        if (action.equals("begin")) {
            if (worldEditor.active()) return;
            // Opens the session with absolute poses, then pins every window and captures a closure
            // restoring all placement fields, so cancel can return each window exactly as it was.
            worldEditor.begin(studioPoses(false)); editorPins.clear(); editorRestore.clear();
            for (Window w : windows) {
                editorPins.put(w, w.motion.pinned()); w.motion.setPinned(true);
                Vec3 anchor = w.anchor; CardOrientation placed = w.placedOrientation; Vec3 previous = w.previousAnchor;
                Vec3 velocity = w.velocity; FallingCardMotion fall = w.fall; StageAnchor stageAnchor = w.stageAnchor;
                boolean stageFollow = w.stageFollow; boolean stageFollowPending = w.stageFollowPending;
                boolean locked = w.viewLocked; double side = w.viewSide; double up = w.viewUp;
                double distance = w.viewDistance; double yaw = w.yawOffset; double pitch = w.pitchOffset; double size = w.sizeMultiplier;
                editorRestore.put(w, () -> { w.stageAnchor = stageAnchor; w.stageFollow = stageFollow; w.stageFollowPending = stageFollowPending; w.anchor = anchor; w.placedOrientation = placed; w.previousAnchor = previous; w.velocity = velocity; w.fall = fall; w.viewLocked = locked; w.viewSide = side; w.viewUp = up; w.viewDistance = distance; w.yawOffset = yaw; w.pitchOffset = pitch; w.sizeMultiplier = size; w.grabbed = false; });
            }
            // Preview poses are applied with follow off, so windows stay still in the world while
            // being edited.
            for (Window w : windows) { WorldEditor.Pose p = worldEditor.preview().get(sceneId(w)); if (p != null) applyStudioPose(w, new WorldEditor.Pose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.scale(), false)); } return;
        }
        if (!worldEditor.active()) return;
        // Moves use the grid step and the current look and horizontal right vectors, so "left" and
        // "right" always follow the player's view direction.
        Vec3 look = client.player.getViewVector(1.0F), right = cameraRight(look); double step = worldEditor.gridStep();
        switch (action) {
            case "next" -> worldEditor.cycle(1); case "previous" -> worldEditor.cycle(-1); case "fixed" -> worldEditor.follow(false); case "follow" -> worldEditor.follow(true);
            case "bring" -> { WorldEditor.Pose p = worldEditor.selectedPose(); if (p != null) { WorldEditor.Pose next = studioFrontPose(p); worldEditor.bring(next.x(), next.y(), next.z(), next.yaw(), next.pitch()); } }
            case "left" -> worldEditor.translate(-right.x * step, 0.0, -right.z * step); case "right" -> worldEditor.translate(right.x * step, 0.0, right.z * step);
            case "up" -> worldEditor.translate(0.0, step, 0.0); case "down" -> worldEditor.translate(0.0, -step, 0.0);
            case "near" -> worldEditor.translate(-look.x * step, -look.y * step, -look.z * step); case "far" -> worldEditor.translate(look.x * step, look.y * step, look.z * step);
            case "yaw_left" -> worldEditor.rotate(0.1, 0.0); case "yaw_right" -> worldEditor.rotate(-0.1, 0.0);
            case "pitch_up" -> worldEditor.rotate(0.0, 0.1); case "pitch_down" -> worldEditor.rotate(0.0, -0.1);
            case "smaller" -> worldEditor.scale(0.9); case "larger" -> worldEditor.scale(1.1);
            case "grid" -> worldEditor.toggleGrid(); case "snap" -> worldEditor.snap();
            case "align_x" -> worldEditor.align(WorldEditor.Axis.X, worldEditor.ids()); case "align_y" -> worldEditor.align(WorldEditor.Axis.Y, worldEditor.ids()); case "align_z" -> worldEditor.align(WorldEditor.Axis.Z, worldEditor.ids());
            case "undo" -> worldEditor.undo(); case "redo" -> worldEditor.redo();
            // followEdits is read before commit or cancel closes the session. On save, windows
            // with committed poses take them and persist any follow change; all others run their
            // restore closures. Pinned states come back in both cases, and only save writes config
            // and scene.
            case "save", "cancel" -> {
                boolean save = action.equals("save"); Set<String> followEdits = worldEditor.followEdits(); Map<String, WorldEditor.Pose> poses = save ? worldEditor.commit() : worldEditor.cancel();
                for (Window w : windows) { if (save && poses.containsKey(sceneId(w))) { applyStudioPose(w, poses.get(sceneId(w))); if (followEdits.contains(sceneId(w))) studioSavePanelFollow(w, poses.get(sceneId(w)).viewLocked()); } else if (editorRestore.containsKey(w)) editorRestore.get(w).run(); if (editorPins.containsKey(w)) w.motion.setPinned(editorPins.get(w)); }
                editorPins.clear(); editorRestore.clear(); if (save) { config.save(); studioSaveScene(scenes().activeName()); } return;
            }
            // "resume" returns before the preview poses are re-applied below.
            case "resume" -> { return; } default -> { }
        }
        // After every edit, every previewed window is repositioned from the editor with follow
        // off.
        for (Window w : windows) { WorldEditor.Pose p = worldEditor.preview().get(sceneId(w)); if (p != null) applyStudioPose(w, new WorldEditor.Pose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.scale(), false)); }
    }
    /**
     * Rebuilds built-in studio panels at most every 150 ms, keeping only panels shown in WORLD or
     * BOTH. Windows of panels that have disappeared are removed, but expansion ("stage:") windows
     * are left to updateExpansionPanels.
     */
    private void updateStudioPanels(Minecraft client, long now) {
        if (client.player == null || !config.enabled || emergency || worldEditor.active() || now < nextStudioPanelRefresh) return; nextStudioPanelRefresh = now + 150L;
        List<StudioPanels.Panel> panels = StudioPanels.collect(config, now).stream().filter(p -> p.place().mode.equals("WORLD") || p.place().mode.equals("BOTH")).toList();
        windows.removeIf(w -> w.studioKey != null && !w.studioKey.startsWith("stage:") && panels.stream().noneMatch(p -> p.key().equals(w.studioKey)));
        Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F);
        for (StudioPanels.Panel panel : panels) {
            Window w = windows.stream().filter(v -> panel.key().equals(v.studioKey)).findFirst().orElse(null); var place = panel.place(); boolean follow = config.expansion.follows(panel.key(), config.expansion.follow);
            // Width is place.width / 150 × scale, and text is laid out for 240 units across. For
            // example, width 150 at scale 1 gives a 1-block card with textScale 1/240.
            var content = new ChatMessage(Platform.TWITCH, panel.title(), StudioPanels.body(panel), false); float width = (float) (place.width / 150.0 * place.scale), textScale = width / 240f;
            // Height is at least 0.28 × width or the measured text plus 34 units. A mascot panel
            // without a media source is square.
            var layout = TextCardLayout.measure(content.parts(), client.font::width, 210, 210, 30, 32); float height = Math.max(width * 0.28f, (layout.height() + 34) * textScale); if ("mascot".equals(panel.key()) && panel.source().isBlank()) height = width;
            // A new panel gets a pinned motion lasting 86,400,000 ms (one day) and the mine flag,
            // then is posed from its placement and the active scene template.
            if (w == null) { Vec3 center = eye.add(look.scale(place.distance)).add(cameraRight(look).scale(place.side)).add(0.0, place.up, 0.0); CardOrientation facing = CardOrientation.toward(eye.x - center.x, eye.y - center.y, eye.z - center.z); CardMotion motion = new CardMotion(now, 86_400_000L, ChatAnimation.FADE, ChatAnimation.FADE, 200L, 200L); motion.setPinned(true); w = new Window(content, windows.size(), center, look, motion, facing, width, height, textScale, layout, now, 86_400_000L, width, height); w.mine = true; w.studioKey = panel.key(); w.stageSide = place.side; w.stageUp = place.up; w.stageDistance = place.distance; applyStudioPose(w, new WorldEditor.Pose(center.x, center.y, center.z, facing.yaw(), facing.pitch(), 1.0, follow)); windows.add(w); applySceneTemplate(w); }
            else if (!sceneTargets.containsKey(sceneId(w))) { if (w.stageFollow != follow || w.stageFollowPending) applyStudioPose(w, worldPose(w).withFollow(follow)); double ds = place.side - w.stageSide, du = place.up - w.stageUp, dd = place.distance - w.stageDistance; if (ds != 0 || du != 0 || dd != 0) { if (w.viewLocked && !w.stageFollowPending) { w.viewSide += ds; w.viewUp += du; w.viewDistance += dd; } else if (w.stageAnchor != null) { var target = w.stageAnchor.at(place.side, place.up, place.distance); w.anchor = new Vec3(target.x(), target.y(), target.z()); } } }
            // Content, size and media source are refreshed on every pass, so panel text always
            // reflects the latest StudioPanels data.
            w.stageSide = place.side; w.stageUp = place.up; w.stageDistance = place.distance; w.message = content; w.width = width; w.height = height; w.textScale = textScale; w.layout = layout; w.commandMediaSource = panel.source().isBlank() ? null : panel.source();
        }
    }

    /**
     * Counts windows that count toward maxWindows: chat cards and media windows, never studio
     * panels or the mini-chat panel.
     */
    private long ordinaryWindows() { return windows.stream().filter(w -> w.studioKey == null && !w.mine).count(); }

    /**
     * Same reconciliation as updateStudioPanels for expansion panels, under "stage:" keys and
     * without the 150 ms throttle. These panels show only their title and a media source.
     */
    private void updateExpansionPanels(Minecraft client, long now) {
        if (client.player == null || emergency || !config.enabled || worldEditor.active()) return;
        List<ExpansionStudio.Panel> panels = expansion.panels().stream().filter(p -> p.placement().mode.equals("WORLD") || p.placement().mode.equals("BOTH")).toList();
        windows.removeIf(w -> w.studioKey != null && w.studioKey.startsWith("stage:") && panels.stream().noneMatch(p -> ("stage:" + p.key()).equals(w.studioKey)));
        Vec3 eye = VersionCompat.playerEye(client), look = client.player.getViewVector(1.0F);
        for (ExpansionStudio.Panel panel : panels) {
            String key = "stage:" + panel.key();
            Window w = windows.stream().filter(v -> key.equals(v.studioKey)).findFirst().orElse(null);
            var place = panel.placement();
            boolean follow = config.expansion.follows(panel.key(), panel.follow());
            // Height follows the media's aspect ratio; for example, width 2 at scale 1 with a 16:9
            // source gives a height of 1.125.
            float width = (float) (panel.width() * place.scale), height = (float) (width / media.aspectRatio(panel.source()));
            boolean created = w == null;
            if (created) {
                Vec3 center = eye.add(look.scale(place.distance)).add(cameraRight(look).scale(place.side)).add(0.0, place.up, 0.0);
                var content = new ChatMessage(Platform.TWITCH, panel.title(), "", true);
                var layout = TextCardLayout.measure(content.parts(), client.font::width, 210, 210, 30, 32);
                CardMotion motion = new CardMotion(now, 86_400_000L, ChatAnimation.FADE, ChatAnimation.FADE, 200L, 200L); motion.setPinned(true);
                CardOrientation facing = CardOrientation.toward(eye.x - center.x, eye.y - center.y, eye.z - center.z);
                w = new Window(content, windows.size(), center, look, motion, facing, width, height, width / 240f, layout, now, 86_400_000L, width, height);
                w.mine = true; w.studioKey = key; w.stageSide = place.side; w.stageUp = place.up; w.stageDistance = place.distance;
                applyStudioPose(w, new WorldEditor.Pose(center.x, center.y, center.z, facing.yaw(), facing.pitch(), 1.0, follow));
                windows.add(w); applySceneTemplate(w);
            } else if (!sceneTargets.containsKey(sceneId(w))) {
                if (w.stageFollow != follow || w.stageFollowPending) applyStudioPose(w, worldPose(w).withFollow(follow));
                double ds = place.side - w.stageSide, du = place.up - w.stageUp, dd = place.distance - w.stageDistance;
                if (ds != 0 || du != 0 || dd != 0) {
                    if (w.viewLocked && !w.stageFollowPending) { w.viewSide += ds; w.viewUp += du; w.viewDistance += dd; }
                    else if (w.stageAnchor != null) { var target = w.stageAnchor.at(place.side, place.up, place.distance); w.anchor = new Vec3(target.x(), target.y(), target.z()); }
                }
            }
            w.stageSide = place.side; w.stageUp = place.up; w.stageDistance = place.distance; w.width = width; w.height = height; w.commandMediaSource = panel.source();
        }
    }

    /**
     * In mine mode this targets the mini-chat panel, otherwise the last moved card if it still
     * exists, and clears the same fields as remoteResetCards.
     */
    private void resetMoved() {
        Window target = config.mineMode ? windows.stream().filter(w -> w.mine && w.studioKey == null).findFirst().orElse(null) : windows.contains(lastMoved) ? lastMoved : null;
        if (target == null || !windows.contains(target)) return;
        target.anchor = null; target.previousAnchor = null; target.velocity = null; target.fall = null; target.grabbed = false; target.viewLocked = false; target.viewSide = target.viewUp = target.viewDistance = target.yawOffset = target.pitchOffset = 0.0; target.sizeMultiplier = 1.0; target.placedOrientation = null; target.motion.setPinned(false);
        notifyPlayer(Minecraft.getInstance(), UiText.tr("Tarjeta devuelta a su posición inicial."));
    }

    /**
     * Per-tick physics for released cards: falling animation, walking into grounded cards, and
     * moving cards that have velocity with block collision.
     */
    private void updateGrabbed(Minecraft client) {
        if (client.player == null) return; Vec3 eye = VersionCompat.playerEye(client); long now = System.currentTimeMillis();
        for (Window w : windows) {
            // The tumbling animation only advances while the card is not held; physicsTickAt marks
            // the step for interpolation.
            if (w.fall != null && !w.grabbed) { w.fall.tick(); w.physicsTickAt = now; }
            // A grounded card at rest can be kicked by walking into it, at most once every 650 ms.
            if (config.grabPhysics && config.kickGroundedCards && w.fall != null && w.fall.grounded() && !w.grabbed && w.anchor != null && w.velocity == null && now - w.lastKickAt > 650L) {
                Vec3 playerPos = client.player.position(), playerMotion = client.player.getDeltaMovement();
                Vec3 away = new Vec3(w.anchor.x - playerPos.x, 0.0, w.anchor.z - playerPos.z);
                double speedSquared = playerMotion.x * playerMotion.x + playerMotion.z * playerMotion.z;
                // The kick needs a vertical gap under 1.25 blocks, a horizontal distance within
                // 0.7 + 0.35 × effective width, and horizontal speed above 0.06 per tick (0.0036
                // squared). For example, a 1-block card at size 1 has a 1.05 reach.
                if (Math.abs(w.anchor.y - playerPos.y) < 1.25 && away.lengthSqr() < (0.7 + w.width * w.sizeMultiplier * 0.35) * (0.7 + w.width * w.sizeMultiplier * 0.35) && speedSquared > 0.0036) {
                    // The push points away from the player, or along the player's motion when both
                    // are closer than 0.1 blocks horizontally.
                    Vec3 direction = away.lengthSqr() > .01 ? away.normalize() : new Vec3(playerMotion.x, 0, playerMotion.z).normalize();
                    // Launch velocity is the direction × kick strength plus a lift of 0.24 ×
                    // strength.
                    double power = config.kickStrength; w.velocity = direction.scale(power).add(0, power * .24, 0);
                    w.fall = new FallingCardMotion(w.fall.orientation().yaw(), w.fall.orientation().pitch(), power);
                    w.lastKickAt = now;
                }
            }
            // A physics step: previousAnchor keeps the start point for interpolation, and the move
            // from anchor to anchor + velocity is ray-traced against block colliders. After the
            // move, velocity takes drag (1.0 during free bounces then 0.99 in bounce mode, else
            // 0.78 + 0.19 × lightness) and gravity of 0.012 + 0.028 × (1 − lightness). For
            // example, lightness 0.5 gives drag 0.875 and gravity 0.026. Motion stops beyond 48
            // blocks from the eye.
            if (!w.grabbed && w.anchor != null && w.velocity != null) {
                w.previousAnchor = w.anchor; w.physicsTickAt = now; Vec3 next = w.anchor.add(w.velocity);
                if (client.level == null || client.player == null) continue;
                BlockHitResult hit = client.level.clip(new ClipContext(w.anchor, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
                boolean collision = hit.getType() != HitResult.Type.MISS; Direction face = hit.getDirection(); Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()), contact = hit.getLocation();
                if (collision) {
                    // Places the card at the contact point, pushed 0.035 blocks out along the face
                    // normal.
                    w.anchor = contact.add(normal.scale(.035));
                    // Bounce mode reflects with a growing bounce count. Without it, an
                    // upward-facing surface hit while descending lands the card, and any other
                    // face reflects once with factor 0.3.
                    if (config.extra.bounce) {
                        var reflected = BouncePhysics.reflect(w.velocity.x, w.velocity.y, w.velocity.z, normal.x, normal.y, normal.z, w.bounceCount++, config.extra.freeBounces, config.extra.bounceDecay);
                        w.velocity = new Vec3(reflected.x(), reflected.y(), reflected.z());
                        // In bounce mode the card settles only on an upward-facing surface, after
                        // the free bounces are used up and once squared speed is below 0.004.
                        if (normal.y>.5&&w.bounceCount>config.extra.freeBounces&&w.velocity.lengthSqr()<.004){w.velocity=null;if(w.fall!=null)w.fall.land();}
                    } else if (normal.y > .5 && w.velocity.y <= 0) { w.velocity = null; if (w.fall != null) w.fall.land(); }
                    else { var reflected = BouncePhysics.reflect(w.velocity.x, w.velocity.y, w.velocity.z, normal.x, normal.y, normal.z, 1, 0, .3); w.velocity = new Vec3(reflected.x(), reflected.y(), reflected.z()); }
                } else w.anchor = next; if (w.velocity != null) { double light=config.grabLightness; double drag=config.extra.bounce?(w.bounceCount<=config.extra.freeBounces?1.0:.99):.78+light*.19; w.velocity = w.velocity.scale(drag).add(0, -0.012-0.028*(1-light), 0); if (w.anchor.subtract(eye).lengthSqr() > 48 * 48) w.velocity = null; }
            }
        }
    }

    /**
     * Appends to the mini-chat feed and trims the oldest entries beyond the configured count. The
     * panel is only rebuilt when a player exists.
     */
    private void addMineMessage(Minecraft client, ChatMessage message) {
        mineFeed.add(message);
        while (mineFeed.size() > config.mineMessages) mineFeed.remove(0);
        if (client.player != null) refreshMinePanel(client);
    }

    /**
     * A result of 0 means no background image, which lets the panel height follow its text instead
     * of a fixed height.
     */
    private double mineBackgroundAspect() { return config.mineBackground ? CardBackgrounds.aspectRatio(config.mineBackgroundImageFile) : 0; }

    /**
     * Builds the mini-chat content and sizing from the feed. An existing panel is updated in place
     * and keeps its position; a new panel is created ahead of the camera using the mini-chat
     * offsets. It does nothing outside mine mode or in HUD-only mode.
     */
    private void refreshMinePanel(Minecraft client) {
        if (!config.mineMode || "HUD".equals(config.displayMode)) return;

        Window panel = windows.stream().filter(w -> w.mine && w.studioKey == null).findFirst().orElse(null);
        List<ChatPart> parts = new ArrayList<>();
        if (mineFeed.isEmpty()) parts.add(ChatPart.text(UiText.tr("Esperando mensajes de Social Stream o canales conectados...")));
        for (ChatMessage message : mineFeed) {
            String badge = message.testLabel();
            if (badge.isBlank() && !message.badgeLabel().isBlank()) badge = "[" + message.badgeLabel() + "]";
            // Each line reads "[badge] [Platform] user: " followed by the expanded message parts
            // and a newline. The test label is preferred over the event badge.
            parts.add(ChatPart.text((badge.isBlank() ? "" : badge + " ") + "[" + message.platform().label + "] " + message.user() + ": "));
            parts.addAll(media.expand(message, config));
            parts.add(ChatPart.text("\n"));
        }
        ChatMessage content = new ChatMessage(mineFeed.isEmpty() ? Platform.TWITCH : mineFeed.get(mineFeed.size() - 1).platform(), "Mini chat", "", false, parts);
        // Text scale grows with width and text size; for example, width 2.15 at text size 12 gives
        // 0.01.
        float width = (float) config.mineWidth; float textScale = (float) (width / 215.0 * config.textSize / 12.0);
        double mineAspect = mineBackgroundAspect();
        // With a background image, height is fixed to width / aspect, and text is scaled down so
        // at least 70 text units of height fit.
        float fixedHeight = mineAspect > 0 ? (float) (width / mineAspect) : 0;
        if (fixedHeight > 0) textScale = Math.min(textScale, fixedHeight / 70f);
        // Content width is 90% of the card in text units, at least 40. The usable text height is
        // the fixed height in text units minus 30, at least 14, or unbounded without a fixed
        // height.
        int contentWidth = Math.max(40, (int) ((width * 0.9F) / textScale));
        int mineTextHeight = fixedHeight > 0 ? Math.max(14, (int) (fixedHeight / textScale) - 30) : Integer.MAX_VALUE;
        // measureLatest keeps the newest content. The line limit is unbounded with a fixed height,
        // and otherwise five lines per kept message with a minimum of 8.
        var layout = TextCardLayout.measureLatest(content.parts(), client.font::width, contentWidth, contentWidth,
                fixedHeight > 0 ? Integer.MAX_VALUE : Math.max(8, config.mineMessages * 5),
                Math.min(config.stickerSize, mineTextHeight - 2), mineTextHeight);
        // Without a fixed height the panel is at least 0.65 × width tall.
        float height = fixedHeight > 0 ? fixedHeight : Math.max(width * 0.65F, (layout.height() + 38) * textScale);
        // Records what was built so tick can detect text-size or background changes.
        mineRenderedAspect = mineAspect; mineRenderedTextSize = config.textSize;
        if (panel != null) { panel.message = content; panel.layout = layout; panel.height = height; panel.width = width; panel.textScale = textScale; return; }

        Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
        Vec3 look = cameraLook(client.gameRenderer.mainCamera());
        // Same horizontal right vector as cameraRight, with +X used when looking straight up or
        // down.
        Vec3 flat = new Vec3(-look.z, 0, look.x);
        Vec3 right = flat.lengthSqr() < .000001 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 center = eye.add(look.scale(config.distance)).add(right.scale(config.mineSide)).add(0, config.mineHeight, 0);
        Vec3 normal = eye.subtract(center); long now = System.currentTimeMillis();
        // The one-day lifetime plus the mine flag keeps the panel out of normal expiry.
        CardMotion motion = new CardMotion(now, 86_400_000L, ChatAnimation.parse(config.entryAnimation), ChatAnimation.FADE, Math.round(config.entryAnimationSeconds * 1000), 300);
        panel = new Window(content, mineFeed.size(), center, look, motion, CardOrientation.toward(normal.x, normal.y, normal.z), width, height, textScale, layout, now, 86_400_000L, width, height);
        panel.mine = true; windows.add(panel); applySceneTemplate(panel);
    }

    private static String yes(boolean value) { return value ? "sí" : "no"; }

    /**
     * Shows the text in the action-bar overlay with a "[Chats 3D]" prefix; nothing happens without
     * a player.
     */
    private static void notifyPlayer(Minecraft client, String text) {
        if (client.player != null) client.gui.hud.setOverlayMessage(Component.literal("[Chats 3D] " + text), false);
    }

    /**
     * Validates input and configuration, then sends asynchronously. The result is reported back on
     * the client thread, and only a completed send with a TRUE result counts as accepted.
     */
    void sendOutgoing(ChatDestination destination, String message) {
        Minecraft client = Minecraft.getInstance();
        if (destination == null || message == null || message.isBlank()) { notifyPlayer(client, "Escribe un mensaje y elige una plataforma válida."); return; }
        if (!config.socialStream || config.socialStreamSession.isBlank()) { notifyPlayer(client, "Activa Social Stream y configura su ID en F8."); return; }
        socialSender.send(config.socialStreamSession, destination, message).whenComplete((accepted, error) -> client.execute(() -> {
            if (error == null && Boolean.TRUE.equals(accepted)) notifyPlayer(client, "Solicitud enviada a Social Stream (" + destination.label + "). Comprueba el chat de destino.");
            else notifyPlayer(client, "No se pudo entregar la solicitud a Social Stream.");
        }));
    }

    private record HudCursor(double x, double y, int width, int height) {}

    /**
     * Converts the raw mouse position into GUI-scaled coordinates. For example, x 960 in a
     * 1920-pixel window with a GUI width of 480 gives 240. Returns null with no window handle or a
     * zero GUI size.
     */
    private HudCursor hudCursor(Minecraft client) {
        long windowHandle = client.getWindow().handle();
        if (windowHandle == 0L) return null;
        double x = client.mouseHandler.xpos(), y = client.mouseHandler.ypos();
        int width = client.getWindow().getGuiScaledWidth(), height = client.getWindow().getGuiScaledHeight();
        if (width < 1 || height < 1) return null;
        double gx = x * width / Math.max(1, client.getWindow().getWidth()), gy = y * height / Math.max(1, client.getWindow().getHeight());
        return new HudCursor(gx, gy, width, height);
    }

    /**
     * Saves the dragged item's final HUD position for local media under its lowercase name without
     * extension. "dot > 6" requires at least one character between the "local:" prefix and the
     * extension.
     */
    private void finishHudDrag() {
        if (draggedHudMedia == null) return;
        String source = draggedHudMedia.source();
        int dot = source.lastIndexOf('.');
        if (source.startsWith("local:") && dot > 6) {
            String name = source.substring(6, dot).toLowerCase(Locale.ROOT);
            MediaOption option = config.mediaOptions.computeIfAbsent(name, ignored -> new MediaOption());
            option.hudX = draggedHudMedia.x();
            option.hudY = draggedHudMedia.y();
            config.save();
        }
        draggedHudMedia = null;
    }

    /**
     * Edit mode needs overlays on, a world, no screen, some HUD media, one of the alt codes
     * (226/230) and one of the 225/229 codes held. In edit mode the mouse is released, and
     * afterwards it is grabbed again only if it was grabbed before.
     */
    private void updateHudEditCursor(Minecraft client) {
        boolean editing = config.enabled && client.player != null && client.level != null && client.gui.screen() == null && !hudMedia.isEmpty()
                && (InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230))
                && (InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229));
        if (editing) {
            if (!hudEditCursorActive) { hudEditCursorActive = true; hudRestoreCursor = client.mouseHandler.isMouseGrabbed(); }
            if (client.mouseHandler.isMouseGrabbed()) client.mouseHandler.releaseMouse();
            return;
        }
        if (hudEditCursorActive) {
            finishHudDrag();
            if (hudRestoreCursor && client.gui.screen() == null && client.level != null) client.mouseHandler.grabMouse();
            hudRestoreCursor = false;
            hudEditCursorActive = false;
        }
    }

    /**
     * Consumes button 3 only while edit mode is active. Action 0 ends a drag, and action 1 starts
     * one on the topmost item under the cursor, scanning from the end of the list because later
     * items draw on top.
     */
    private boolean handleHudDragButton(Minecraft client, int button, int action) {
        if (button != 3) return false;
        if (action == 1) updateHudEditCursor(client);
        if (!hudEditCursorActive) return false;
        if (action == 0) { finishHudDrag(); return true; }
        if (action != 1) return true;
        HudCursor cursor = hudCursor(client);
        if (cursor == null) return true;
        for (int i = hudMedia.size() - 1; i >= 0; i--) {
            HudMedia item = hudMedia.get(i);
            var visual = HudMediaLayout.visual(item, config, System.currentTimeMillis());
            HudMediaLayout.Bounds box = HudMediaLayout.bounds(visual, cursor.width(), cursor.height(), media.aspectRatio(item.source()));
            if (box.contains(cursor.x(), cursor.y())) {
                draggedHudMedia = item;
                // Stores the grab point as a fraction of the screen, so the item keeps its offset
                // from the cursor instead of jumping to it.
                hudDragOffsetX = cursor.x() / cursor.width() - item.x();
                hudDragOffsetY = cursor.y() / cursor.height() - item.y();
                break;
            }
        }
        return true;
    }

    /**
     * Moves the dragged item to the cursor, clamped to 0..1 on both axes. If the item has expired
     * or the cursor is unavailable, the drag ends. HudMedia is replaced rather than edited, so the
     * dragged reference is updated to the new copy.
     */
    void updateHudDrag(Minecraft client) {
        if (draggedHudMedia == null) return;
        int index = -1;
        for (int i = 0; i < hudMedia.size(); i++) if (hudMedia.get(i) == draggedHudMedia) { index = i; break; }
        HudCursor cursor = hudCursor(client);
        if (index < 0 || cursor == null) { draggedHudMedia = null; return; }
        HudMedia old = draggedHudMedia;
        HudMedia moved = new HudMedia(old.source(), Math.max(0, Math.min(1, cursor.x() / cursor.width() - hudDragOffsetX)), Math.max(0, Math.min(1, cursor.y() / cursor.height() - hudDragOffsetY)), old.size(), old.born(), old.expires());
        hudMedia.set(index, moved);
        draggedHudMedia = moved;
    }

    record DirectionHint(double x, double y, String text, int color) {}

    /**
     * Produces up to five edge arrows for unfinished non-NORMAL cards outside a central view cone
     * (forward above 0.65, side below 0.55, vertical below 0.45). Each arrow is placed on an
     * ellipse around the screen center with radii 0.42 and 0.4.
     */
    List<DirectionHint> directionHints() {
        if (!config.extra.directionIndicators || emergency) return List.of();
        Minecraft client = Minecraft.getInstance(); if (client.player == null) return List.of();
        Camera camera = client.gameRenderer.mainCamera(); Vec3 eye = VersionCompat.cameraPos(camera), look = cameraLook(camera), right = cameraRight(look), up = right.cross(look).normalize(); List<DirectionHint> result = new ArrayList<>(); long now = System.currentTimeMillis();
        for (Window window : windows) {
            if (window.message.priority() == MessagePriority.NORMAL || window.motion.finished(now)) continue;
            Vec3 direction = visualCenter(window, camera, now).subtract(eye).normalize();
            double forward = direction.dot(look), side = direction.dot(right), above = direction.dot(up);
            if (forward > .65 && Math.abs(side) < .55 && Math.abs(above) < .45) continue;
            // Screen y grows downward, hence -above. For example, a card straight to the right
            // gives angle 0 and a hint at x 0.92, y 0.5; a card behind and centered is sent to the
            // bottom.
            double angle = Math.atan2(-above, side);
            if (forward < 0 && Math.abs(side) < .1 && Math.abs(above) < .1) angle = Math.PI / 2;
            String arrow = Math.abs(side) > Math.abs(above) ? (side > 0 ? "> " : "< ") : (above > 0 ? "^ " : "v ");
            result.add(new DirectionHint(.5 + Math.cos(angle) * .42, .5 + Math.sin(angle) * .4, arrow + window.message.user(), config.cardColor(window.message.priority(), window.message.platform(), now)));
            if (result.size() >= 5) break;
        }
        return result;
    }

    /**
     * Prunes expired items, then adds every HUD or BOTH expansion panel as a temporary entry
     * spanning one second on either side of now. These are rebuilt on each call. The result is an
     * unmodifiable copy.
     */
    List<HudMedia> activeHudMedia(long now) {
        if (!config.enabled) return List.of();
        hudMedia.removeIf(image -> image.expires() <= now);
        ArrayList<HudMedia> all = new ArrayList<>(hudMedia);
        if (!emergency && expansion != null) expansion.panels().forEach(panel -> {
            var place = panel.placement();
            if (place.mode.equals("HUD") || place.mode.equals("BOTH")) all.add(new HudMedia(panel.source(), place.x, place.y, config.expansion.hudScale * place.scale, now - 1000, now + 1000));
        });
        return List.copyOf(all);
    }

    /**
     * The batch is fixed at the starting queue size, at most 32, so items re-queued during this
     * pass are not processed again in the same tick.
     */
    private void processMediaCommands(Minecraft client, long now) {
        int processed = 0, batch = Math.min(32, pendingCommandMedia.size());
        PendingCommandMedia item;
        while (processed++ < batch && (item = pendingCommandMedia.poll()) != null) {
            Platform platform = item.message().platform();
            if (!config.enabled || (!item.message().simulated() && !config.allows(platform))) { diagnostics.skipped(platform, "Imágenes desactivadas"); continue; }
            // Counts what is playing: unfinished non-studio media windows plus live HUD media that
            // are not the twin of a window (same source and born). A BOTH placement therefore
            // counts once.
            long playing = windows.stream().filter(w -> w.studioKey == null && w.commandMediaSource != null && !w.motion.finished(now)).count() + hudMedia.stream().filter(h -> h.expires() > now && windows.stream().noneMatch(w -> h.source().equals(w.commandMediaSource) && h.born() == w.born)).count();
            // At the simultaneous-media limit, the item is either re-queued or dropped as skipped,
            // depending on the queue setting.
            if (playing >= studioRuntime.simultaneous(config.extra.mediaSimultaneous)) {
                if (config.extra.mediaQueue) pendingCommandMedia.offer(item);
                else diagnostics.skipped(platform, "Límite de GIF simultáneos");
                continue;
            }
            MediaOption saved = config.mediaOptions == null ? null : config.mediaOptions.get(item.image().name());
            MediaOption option = (saved == null ? new MediaOption() : saved).normalized();
            String placement = option.effectivePlacement(config.mediaDefaultPlacement);
            if ("OFF".equals(placement)) continue;
            // No texture yet: a reported failure drops the item with a warning, while a load still
            // in progress sends it back to the queue.
            if (media.texture(item.image().source(), now, true) == null) {
                String error = media.failure(item.image().source());
                if (error != null) { diagnostics.skipped(platform, error); mediaWarning(item.image().fileName() + ": " + error); }
                else pendingCommandMedia.offer(item);
                continue;
            }
            // Duration is in seconds; for example, 4.5 gives a 4500 ms lifetime.
            long lifetime = Math.round(option.effectiveDuration(config.mediaDurationSeconds) * 1000);
            boolean shown = false;
            // HUD, BOTH and CINEMA placements add a HUD overlay. The overlay list keeps at most 16
            // items, removing the oldest first.
            if ("HUD".equals(placement) || "BOTH".equals(placement) || "CINEMA".equals(placement)) { if (hudMedia.size() >= 16) hudMedia.remove(0); hudMedia.add(new HudMedia(item.image().source(), option.hudX, option.hudY, config.mediaSize * option.size, now, now + lifetime)); shown = true; }
            // FLOATING and BOTH also create a world window; the media counts as shown if either
            // target succeeded.
            if ("FLOATING".equals(placement) || "BOTH".equals(placement)) shown = addMediaWindow(client, item, option, now, lifetime) || shown;
            if (!shown) { diagnostics.skipped(platform, "Destino de imagen desactivado o sin mundo"); continue; }
            diagnostics.displayed(platform);
            // A local WAV is preferred. If one starts, the registry sound is skipped; otherwise
            // the configured registry sound is tried.
            if (option.volume > 0 && !option.wav.isBlank()) { var audio = StudioAudio.local(option.wav, option.volume, "MEDIA"); if (audio != null) { mediaSounds.add(new MediaSound(item.image().source(), now, audio::stop)); continue; } }
            if (option.volume > 0 && !option.sound.isBlank()) {
                SimpleSoundInstance sound = VersionCompat.sound(configuredSound(option.sound, SoundEvents.EXPERIENCE_ORB_PICKUP), 1.15F, (float) option.volume);
                MixedSound mixed = playModSound(client, sound, "MEDIA");
                if (mixed != null) mediaSounds.add(new MediaSound(item.image().source(), now, () -> { mixed.stop(); client.getSoundManager().stop(mixed); }));
            }
        }
    }
    /**
     * Stops and removes each media sound whose media, matched by source and born, is no longer
     * showing. All of them stop when overlays are off or emergency pause is on.
     */
    private void updateMediaSounds() {
        long now = System.currentTimeMillis();
        mediaSounds.removeIf(sound -> {
            boolean visible = config.enabled && !emergency && (windows.stream().anyMatch(w -> sound.source().equals(w.commandMediaSource) && sound.born() == w.born && !w.motion.finished(now)) || hudMedia.stream().anyMatch(h -> sound.source().equals(h.source()) && sound.born() == h.born() && h.expires() > now));
            if (!visible) sound.stop().run();
            return !visible;
        });
    }

    /**
     * When the list is full, the oldest unpinned window without the mine flag is evicted, and the
     * media is refused if there is none. The window is square, placed at the configured distance
     * with the media's side and up offsets, and reserves 1.4 × its size.
     */
    private boolean addMediaWindow(Minecraft client, PendingCommandMedia item, MediaOption option, long now, long lifetime) {
        if (client.player == null) return false;
        if (ordinaryWindows() >= config.maxWindows) {
            Window oldest = windows.stream().filter(w -> !w.mine && !w.motion.pinned()).findFirst().orElse(null);
            if (oldest == null) return false;
            windows.remove(oldest);
        }
        HashSet<Integer> used = new HashSet<>(); for (Window window : windows) used.add(window.slot);
        Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
        Vec3 look = cameraLook(client.gameRenderer.mainCamera());
        Vec3 flat = new Vec3(-look.z, 0, look.x);
        Vec3 right = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        Vec3 center = eye.add(look.scale(config.distance)).add(right.scale(option.worldSide)).add(0, option.worldUp, 0);
        Vec3 direction = center.subtract(eye).normalize(); Vec3 normal = eye.subtract(center);
        float size = (float) (config.mediaSize * option.size);
        CardMotion motion = new CardMotion(now, lifetime, ChatAnimation.parse(config.entryAnimation), ChatAnimation.parse(config.exitAnimation), Math.round(config.entryAnimationSeconds * 1000), Math.round(config.exitAnimationSeconds * 1000));
        Window window = new Window(item.message(), WindowLayout.firstFree(used), center, direction, motion, CardOrientation.toward(normal.x, normal.y, normal.z), size, size, 1.0F, null, now, lifetime, size * 1.4F, size * 1.4F);
        window.commandMediaSource = item.image().source(); windows.add(window); applySceneTemplate(window); return true;
    }
    private boolean addWindow(Minecraft client, ChatMessage message) { return addWindow(client, message, false); }

    private boolean addWindow(Minecraft client, ChatMessage message, boolean replay) {
        // An enabled per-platform style scales the card and shifts its spawn offset; without one
        // the scale is 1 and the shift is 0.
        var style = config.extra.platformStyles.get(message.platform().name()); double styleScale = style != null && style.enabled ? style.scale : 1.0; double side = style != null && style.enabled ? style.side : 0.0; double up = style != null && style.enabled ? style.up : 0.0;
        // For example, width 2.15 at text size 12 with style scale 1 gives a text scale of 0.01.
        float textScale = (float) (config.width / 215.0 * config.textSize / 12.0 * styleScale);
        float maximumWidth = (float) ((config.autoSize ? Math.max(config.width, config.maxCardWidth) : config.width) * styleScale);
        // Text width in font units, leaving 70 units for the logo and padding. For example, 2.15 /
        // 0.01 gives 215, minus 70 is 145.
        int contentWidth = Math.max(40, (int) (maximumWidth / textScale) - 70);
        TextCardLayout.Layout layout = TextCardLayout.measure(media.expand(message, config), client.font::width, config.autoSize?40:contentWidth, contentWidth, config.maxTextLines, config.stickerSize);
        // Width grows with the measured text between the configured width and the maximum; height
        // is at least 0.36 × width × style scale.
        float width = Math.max((float) (config.width * styleScale), Math.min(maximumWidth, (layout.width() + 70) * textScale)); float height = Math.max((float) (cardHeight(config) * styleScale), (layout.height() + 36) * textScale);
        // Automatic reading time is the larger of 3 s per page and one second per 18 code points,
        // rounded up. For example, 40 code points on one page give 3 s; with an 8 s duration the
        // lifetime is 8000 ms. It is capped at 120 s.
        long now = System.currentTimeMillis(); int reading = config.autoReadingTime ? Math.max(layout.pages()*3, (message.text().codePointCount(0,message.text().length())+17)/18) : 0; long lifetime = Math.min(120, Math.max(config.durationSeconds,reading)) * 1000L;
        Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
        Vec3 look = cameraLook(client.gameRenderer.mainCamera());
        Vec3 horizontal = new Vec3(-look.z, 0, look.x);
        Vec3 right = horizontal.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : horizontal.normalize();
        Vec3 screenUp = right.cross(look).normalize();
        // Slide animations need more free room along their axis: 1.9 × width for horizontal slides
        // and 2.4 × height for slide-up, otherwise 1.4 ×.
        float reservedWidth = width * (horizontalMotion(config.entryAnimation, config.exitAnimation) ? 1.9F : 1.4F);
        float reservedHeight = height * (verticalMotion(config.entryAnimation, config.exitAnimation) ? 2.4F : 1.4F);
        HashSet<Integer> used = new HashSet<>();
        for (Window existing : windows) used.add(existing.slot);
        List<CardPlacement.Box> occupied = new ArrayList<>();
        // With the attention option, a 0.28 × 0.24 box at (0, 0) in projected coordinates is
        // always treated as occupied.
        if (config.studioRuntime.attention) occupied.add(new CardPlacement.Box(0, 0, .28, .24));
        double baseWidth = reservedWidth, baseHeight = reservedHeight;
        // Existing windows are projected onto the plane at the configured distance. The base cell
        // size grows to the largest projected box so the grid spacing fits every card.
        for (Window existing : windows) {
            CardPlacement.Box box = projectBox(eye, look, right, screenUp, center(existing), existing.reservedWidth, existing.reservedHeight, config.distance);
            if (box != null) { occupied.add(box); baseWidth = Math.max(baseWidth, box.width()); baseHeight = Math.max(baseHeight, box.height()); }
        }
        // The validator rejects candidates whose card would extend outside the allowed spawn
        // height range relative to the eye, and returns the projected box of the others for the
        // overlap test.
        CardPlacement.Result placement = CardPlacement.place(WindowLayout.firstFree(used), baseWidth, baseHeight, config.verticalOffset, occupied, config.randomPlacement, ThreadLocalRandom.current(), Math.max(config.distance * 1.2, reservedWidth), Math.max(config.distance * .8, reservedHeight) + Math.abs(config.verticalOffset), candidate -> {
            Vec3 spawn = placedCenter(eye, look, right, new WindowLayout.Offset(candidate.side() + side, candidate.up() + up));
            double bottom = spawn.y - eye.y - height / 2, top = spawn.y - eye.y + height / 2;
            if (bottom < config.spawnMinHeight || top > config.spawnMaxHeight) return null;
            return projectBox(eye, look, right, screenUp, spawn, reservedWidth, reservedHeight, config.distance);
        });
        if (placement == null) return false;
        WindowLayout.Offset offset = placement.offset();
        // followDirection is the unit vector toward the chosen spot, which visualCenter scales by
        // the distance while follow mode is on.
        Vec3 relativeOffset = look.scale(config.distance).add(right.scale(offset.side() + side)).add(0, offset.up() + up, 0);
        Vec3 followDirection = relativeOffset.lengthSqr() > .000001 ? relativeOffset.normalize() : look;
        Vec3 center = placedCenter(eye, look, right, new WindowLayout.Offset(offset.side() + side, offset.up() + up)); Vec3 normal = eye.subtract(center);
        CardMotion motion = new CardMotion(
                now,
                lifetime,
                ChatAnimation.parse(entryFor(message)),
                ChatAnimation.parse(config.exitAnimation),
                Math.round(config.entryAnimationSeconds * 1000),
                Math.round(config.exitAnimationSeconds * 1000)
        );
        windows.add(new Window(
                message,
                placement.slot(),
                center,
                followDirection,
                motion,
                CardOrientation.toward(normal.x, normal.y, normal.z),
                width,
                height,
                textScale,
                layout,
                now,
                lifetime,
                reservedWidth,
                reservedHeight
        ));
        // Replays skip the scene template and all spawn and priority sounds.
        if (!replay) applySceneTemplate(windows.get(windows.size()-1));
        // Priority messages try their WAV first and fall back to a registry sound, using the
        // DONATION category for donations. Other messages play the platform spawn sound the same
        // way when spawn sounds are on.
        if (!replay && message.priority()!=MessagePriority.NORMAL&&config.prioritySoundVolume>0){if(!StudioAudio.play(config.priorityWav(message.priority()), config.prioritySoundVolume, message.priority()==MessagePriority.DONATION?"DONATION":"ALERT"))playModSound(client,VersionCompat.sound(configuredSound(config.prioritySound(message.priority()),SoundEvents.EXPERIENCE_ORB_PICKUP),1.15F,(float)config.prioritySoundVolume),message.priority()==MessagePriority.DONATION?"DONATION":"ALERT");}else if(!replay&&config.spawnSound&&config.spawnSoundVolume>0&&!StudioAudio.play(config.spawnWav(message.platform()), config.spawnSoundVolume, "ALERT"))playModSound(client,VersionCompat.sound(configuredSound(config.spawnSound(message.platform()),SoundEvents.EXPERIENCE_ORB_PICKUP),1.15F,(float)config.spawnSoundVolume));
        // Trims the oldest ordinary windows until the count is within maxWindows again.
        while (ordinaryWindows() > config.maxWindows) { Window oldest = windows.stream().filter(w -> w.studioKey == null && !w.mine).findFirst().orElse(null); if (oldest == null) break; windows.remove(oldest); }
        return true;
    }

    /**
     * With follow on, the offset is normalized so the card sits exactly the configured distance
     * from the eye. For example, distance 3 and side 4 give 3 blocks with follow and 5 blocks
     * without it.
     */
    private Vec3 placedCenter(Vec3 eye, Vec3 look, Vec3 right, WindowLayout.Offset offset) {
        Vec3 relative = look.scale(config.distance).add(right.scale(offset.side())).add(0, offset.up(), 0);
        return config.follow ? eye.add(relative.normalize().scale(config.distance)) : eye.add(relative);
    }

    /**
     * Perspective-projects a box onto the plane at the given distance, scaling by distance /
     * forward. For example, a card 6 blocks ahead with distance 3 is halved. Returns null for
     * points behind or within 0.15 of the eye.
     */
    private static CardPlacement.Box projectBox(Vec3 eye, Vec3 look, Vec3 right, Vec3 up, Vec3 center, double width, double height, double distance) {
        Vec3 relative = center.subtract(eye); double forward = relative.dot(look); if (forward <= .15) return null;
        double scale = distance / forward;
        return new CardPlacement.Box(relative.dot(right) * scale, relative.dot(up) * scale, width * scale, height * scale);
    }

    private static boolean horizontalMotion(String entry, String exit) { return ChatAnimation.parse(entry) == ChatAnimation.SLIDE_LEFT || ChatAnimation.parse(entry) == ChatAnimation.SLIDE_RIGHT || ChatAnimation.parse(exit) == ChatAnimation.SLIDE_LEFT || ChatAnimation.parse(exit) == ChatAnimation.SLIDE_RIGHT; }
    private static boolean verticalMotion(String entry, String exit) { return ChatAnimation.parse(entry) == ChatAnimation.SLIDE_UP || ChatAnimation.parse(exit) == ChatAnimation.SLIDE_UP; }

    private Vec3 center(Window w) {
        Minecraft client = Minecraft.getInstance();
        return visualCenter(w, client.gameRenderer.mainCamera(), System.currentTimeMillis());
    }

    /**
     * Handles, in order: HUD drag, releasing a grabbed card, alt-grab or clicking to kick a
     * grounded card, then attacking cards. Returning true consumes the click.
     */
    public static boolean onMouseButton(int button, int action) {
        FloatNoteClient self = INSTANCE; if (self == null) return false; Minecraft client = Minecraft.getInstance();
        if (self.handleHudDragButton(client, button, action)) return true;
        if (button == 3 && action == 0) {
            for (Window w : self.windows) if (w.grabbed) {
                if (self.worldEditor.active()) self.worldEditor.previewGeometry(self.sceneId(w), self.worldPose(w));
                // With grab physics on and the editor closed, a released card starts tumbling from
                // its current facing and keeps at least zero velocity so the physics step runs; it
                // stays pinned if thrown cards are kept. Otherwise it stays frozen at its anchor.
                w.grabbed = false; if (self.config.grabPhysics && !self.worldEditor.active()) { CardOrientation facing = self.orientation(w, w.anchor, VersionCompat.playerEye(client)); double horizontalSpeed = w.velocity == null ? 0.0 : w.velocity.x + w.velocity.z; w.fall = new FallingCardMotion(facing.yaw() + w.yawOffset, facing.pitch() + w.pitchOffset, horizontalSpeed); if (self.config.keepThrownCards) w.motion.setPinned(true); if (w.velocity == null) w.velocity = Vec3.ZERO; } else { w.velocity = null; w.fall = null; } w.previousAnchor = null;
                self.lastMoved = w; return true;
            }
        }
        if (button == 3 && action == 1 && client.player != null && client.gui.screen() == null) {
            boolean alt = InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230);
            if (alt) {
                Window w = self.targeted(client); if (w == null) return false;
                Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
                // The grab starts from the card's current visual center, with the hold distance
                // clamped to 0.75..12. lastGrabAt is set to 0 so the first held frame does not
                // compute a throw velocity.
                w.anchor = self.visualCenter(w, client.gameRenderer.mainCamera(), System.currentTimeMillis()); w.viewLocked = false; w.placedOrientation = null; w.previousAnchor = null; w.grabDistance = Math.max(.75, Math.min(12, eye.distanceTo(w.anchor))); if (self.worldEditor.active()) { self.worldEditor.select(self.sceneId(w)); self.worldEditor.checkpoint(); } w.velocity = null; w.fall = null; w.grabbed = true; w.bounceCount = 0; w.lastGrabAt = 0; self.lastMoved = w; return true;
            }
            if (self.config.grabPhysics && self.config.kickGroundedCards) {
                Window w = self.targeted(client);
                if (w != null && w.fall != null && w.fall.grounded() && w.anchor != null) {
                    Vec3 look = self.cameraLook(client.gameRenderer.mainCamera());
                    double power = self.config.kickStrength;
                    // A kick by click flies along the look vector with an extra lift of 0.28 ×
                    // strength.
                    w.velocity = look.scale(power).add(0, power * .28, 0);
                    w.fall = new FallingCardMotion(w.fall.orientation().yaw(), w.fall.orientation().pitch(), power);
                    w.previousAnchor = null;
                    return true;
                }
            }
        }
        // Attacking only reacts to button 1 when card attacks are enabled.
        if (!self.config.attack || button != 1 || action != 1) return false;

        if (client.player == null || client.gui.screen() != null) return false;
        Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
        Vec3 ray = self.cameraLook(client.gameRenderer.mainCamera());
        // Hits farther than 64 blocks are ignored, and the nearest card along the ray wins.
        Window target = null; double nearest = 64; Vec3 impact = null;
        Camera camera = client.gameRenderer.mainCamera();
        long now = System.currentTimeMillis();
        for (Window w : self.windows) {
            // Windows with the mine flag (mini-chat and studio panels) cannot be attacked, nor can
            // cards already dismissed.
            if (w.mine || w.motion.dismissed()) continue;
            Visual visual = self.visual(w, camera, now);
            if (visual.pose.opacity() < .02 || visual.pose.scale() < .01) continue;
            Vec3 relative = eye.subtract(visual.center);
            double t = visual.orientation.hitDistance(relative.x, relative.y, relative.z, ray.x, ray.y, ray.z, w.width * w.sizeMultiplier * visual.pose.scale(), w.height * w.sizeMultiplier * visual.pose.scale());
            if (t >= .1 && t <= nearest) { nearest = t; target = w; impact = eye.add(ray.scale(t)); }
        }
        if (target == null) return false;
        // Pinned cards absorb the click unless pinned cards may be dismissed. A hit card either
        // plays the dismiss animation or is removed at once; the effect plays in both cases.
        if (target.motion.dismissed()) return true;
        if (target.motion.pinned() && !self.config.pinnedDismissOnHit) return true;
        if (self.config.animateOnHit) target.motion.dismiss(now, HitAnimation.parse(self.config.hitAnimation), Math.round(self.config.hitAnimationSeconds * 1000));
        else self.windows.remove(target);
        self.hitEffect(client, target.message, impact); return true;
    }

    /**
     * Same ray test as attacking, but windows with the mine flag can be targeted too. A hit must
     * be nearer than 64 blocks.
     */
    private Window targeted(Minecraft client) {
        Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera());
        Vec3 ray = cameraLook(client.gameRenderer.mainCamera());
        Window target = null; double nearest = 64;
        Camera camera = client.gameRenderer.mainCamera();
        long now = System.currentTimeMillis();
        for (Window w : windows) {
            if (w.motion.dismissed()) continue;
            Visual visual = visual(w, camera, now);
            if (visual.pose.opacity() < .02 || visual.pose.scale() < .01) continue;
            Vec3 relative = eye.subtract(visual.center);
            double t = visual.orientation.hitDistance(relative.x, relative.y, relative.z, ray.x, ray.y, ray.z, w.width * w.sizeMultiplier * visual.pose.scale(), w.height * w.sizeMultiplier * visual.pose.scale());
            if (t >= .1 && t < nearest) { nearest = t; target = w; }
        }
        return target;
    }

    /**
     * Particles fall back in three steps: the message's custom effect file, then the platform's
     * bundled effect, then vanilla particles spread by the configured dispersion. The hit sound
     * tries the custom WAV, then the registry sound, then the amethyst hit sound.
     */
    private void hitEffect(Minecraft client, ChatMessage message, Vec3 impact) {
        Platform platform = message.platform();
        if (config.hitParticles && client.level != null && impact != null) {
            String selected = config.particleFile(message); boolean spawned = customEffects.spawn(selected, impact, studioRuntime.particles(config.hitParticleCount), config.particleSettings());
            if (!spawned && config.bundledParticles && !selected.equals(CustomEffects.bundledName(platform))) spawned = customEffects.spawn(CustomEffects.bundledName(platform), impact, studioRuntime.particles(config.hitParticleCount), config.particleSettings());
            if (!spawned) {
                int color = config.platformColor(platform); DustParticleOptions dust = VersionCompat.dust(color); ParticleOptions particle = configuredParticle(config.hitParticleType, dust); ThreadLocalRandom random = ThreadLocalRandom.current();
                for (int i = 0; i < studioRuntime.particles(config.hitParticleCount); i++) { var sample = ParticleDispersion.parse(config.particleDispersion).sample(i, studioRuntime.particles(config.hitParticleCount), random, config.customParticleExpansion); client.particleEngine.createParticle(particle, impact.x + sample.x(), impact.y + sample.y(), impact.z + sample.z(), sample.vx() * .55 * config.customParticleSpeed, sample.vy() * .55 * config.customParticleSpeed, sample.vz() * .55 * config.customParticleSpeed); }
            }
        }
        if (config.hitSound && config.hitSoundVolume > 0 && !StudioAudio.play(config.customHitSoundFile, config.hitSoundVolume, "ALERT")) playModSound(client,VersionCompat.sound(configuredSound(config.hitSoundType,SoundEvents.AMETHYST_BLOCK_HIT),1.15F,(float)config.hitSoundVolume));
    }

    Identifier particlePreview() { return customEffects.preview(config); }
    void reloadCustomEffects() { customEffects.reload(); }
    /**
     * Spawns one small bundled burst per platform in a row 0.7 blocks apart, centered on the third
     * platform, at most 4 blocks ahead.
     */
    void previewParticles() { Minecraft client = Minecraft.getInstance(); if (client.player == null || client.level == null) return; Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera()); Vec3 look = cameraLook(client.gameRenderer.mainCamera()); Vec3 right = new Vec3(-look.z, 0, look.x).normalize(); if (right.lengthSqr() < .0001) right = new Vec3(1, 0, 0); Vec3 center = eye.add(look.scale(Math.min(4.0, config.distance))); Platform[] platforms = Platform.values(); for (int i = 0; i < platforms.length; i++) { Platform platform = platforms[i]; Vec3 position = center.add(right.scale((i - 2) * .7)); customEffects.spawn(CustomEffects.bundledName(platform), position, 3, config.particleSettings()); } }
    /**
     * Lowercases and trims the name. The fallback is used when the name is null, not a valid id,
     * or not registered.
     */
    private static SoundEvent configuredSound(String name, SoundEvent fallback) { if (name == null) return fallback; Identifier id = Identifier.tryParse(name.trim().toLowerCase(Locale.ROOT)); return id != null && BuiltInRegistries.SOUND_EVENT.containsKey(id) ? BuiltInRegistries.SOUND_EVENT.getValue(id) : fallback; }
    /**
     * "dust" keeps the fallback, and "grass" names give grass-block particles. A "particle_"
     * prefix is stripped, and the namespace defaults to minecraft. Only types that are themselves
     * ParticleOptions are accepted, so types needing extra data fall back.
     */
    private static ParticleOptions configuredParticle(String name, ParticleOptions fallback) { if (name == null) return fallback; String key = name.trim().toLowerCase(Locale.ROOT); if (key.equals("dust")) return fallback; if (key.equals("particle_grass") || key.equals("grass")) return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GRASS_BLOCK.defaultBlockState()); if (key.startsWith("particle_")) key = key.substring("particle_".length()); Identifier id = Identifier.tryParse(key.contains(":") ? key : "minecraft:" + key); return id != null && BuiltInRegistries.PARTICLE_TYPE.containsKey(id) && BuiltInRegistries.PARTICLE_TYPE.getValue(id) instanceof ParticleOptions simple ? simple : fallback; }
    /**
     * Minimum card height is 0.36 of the configured width.
     */
    private static float cardHeight(ModConfig c) { return (float) (c.width * .36); }

    /**
     * A placed orientation wins. Otherwise a card faces the player when face-player is on or it
     * has the mine flag, and keeps its spawn facing otherwise.
     */
    private CardOrientation orientation(Window window, Vec3 center, Vec3 eye) {
        if (window.placedOrientation != null) return window.placedOrientation;
        if (!config.facePlayer && !window.mine) return window.initialOrientation;
        Vec3 toward = eye.subtract(center); return CardOrientation.toward(toward.x, toward.y, toward.z);
    }

    private Vec3 cameraLook(Camera camera) {
        Vector3fc forward = camera.forwardVector();
        return new Vec3(forward.x(), forward.y(), forward.z()).normalize();
    }

    /**
     * Horizontal right vector (-z, 0, x). For example, looking along +Z gives (-1, 0, 0); looking
     * straight up or down gives +X.
     */
    private Vec3 cameraRight(Vec3 look) {
        Vec3 flat = new Vec3(-look.z, 0, look.x);
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
    }


    /**
     * Studio panels track the player's eye and view vector rather than the camera, so camera modes
     * do not move them.
     */
    private Vec3 visualCenter(Window w, Camera camera, long now) {
        Vec3 eye = VersionCompat.cameraPos(camera); Vec3 look = cameraLook(camera); Minecraft client = Minecraft.getInstance(); if (w.studioKey != null && client.player != null) { eye = VersionCompat.playerEye(client); look = client.player.getViewVector(1.0F); }
        // While held, the card sits at the hold distance along the look vector. Throw velocity is
        // the displacement scaled to a 50 ms step and capped at 0.65; for example, 0.2 blocks in
        // 25 ms gives 0.4.
        if (w.grabbed) { Vec3 next = eye.add(look.scale(w.grabDistance)); if (w.anchor != null && w.lastGrabAt > 0 && now > w.lastGrabAt) { long elapsed=Math.max(1,now-w.lastGrabAt); Vec3 impulse=next.subtract(w.anchor).scale(50.0/elapsed); double speed=Math.sqrt(impulse.lengthSqr()); w.velocity=speed>.65?impulse.scale(.65/speed):impulse; } w.anchor = next; w.lastGrabAt = now; return next; }
        // A moving card is interpolated from previousAnchor toward anchor by the fraction of the
        // 50 ms step that has passed since physicsTickAt.
        if (w.anchor != null) return w.previousAnchor != null && w.velocity != null ? w.previousAnchor.add(w.anchor.subtract(w.previousAnchor).scale(Math.max(0, Math.min(1, (now - w.physicsTickAt) / 50.0)))) : w.anchor;
        if (w.viewLocked) return eye.add(look.scale(w.viewDistance)).add(cameraRight(look).scale(w.viewSide)).add(0, w.viewUp, 0);
        if (w.mine) return eye.add(look.scale(config.distance)).add(cameraRight(look).scale(config.mineSide)).add(0, config.mineHeight, 0);
        return config.follow ? eye.add(w.followDirection.scale(config.distance)) : w.worldCenter;
    }

    /**
     * The mascot bobs ±0.07 blocks on a sine of now/350. Falling cards take their orientation from
     * the fall; others add the yaw and pitch offsets. Editor-selected windows show a neutral
     * motion pose, and the motion's x/y offsets, scaled by card size, are rotated into the card's
     * plane.
     */
    private Visual visual(Window window, Camera camera, long now) {
        Vec3 base = visualCenter(window, camera, now); if ("mascot".equals(window.studioKey) && !worldEditor.active()) base = base.add(0, Math.sin(now / 350.0) * 0.07, 0);
        Vec3 eye = VersionCompat.cameraPos(camera); Minecraft client = Minecraft.getInstance(); if (window.studioKey != null && client.player != null) eye = VersionCompat.playerEye(client);
        CardOrientation baseFacing = orientation(window, base, eye); CardOrientation facing = window.fall != null ? window.fall.orientation((now - window.physicsTickAt) / 50.0) : new CardOrientation(baseFacing.yaw() + window.yawOffset, baseFacing.pitch() + window.pitchOffset);
        var pose = worldEditor.active() && worldEditor.ids().contains(sceneId(window)) ? new CardMotion.Pose(1.0,1.0,0,0) : window.motion.sample(now);
        double x = pose.x() * window.width * window.sizeMultiplier, y = pose.y() * window.height * window.sizeMultiplier;
        double yaw = facing.yaw(), pitch = facing.pitch();
        Vec3 translated = base.add(Math.cos(yaw) * x + Math.sin(yaw) * Math.sin(pitch) * y, Math.cos(pitch) * y, -Math.sin(yaw) * x + Math.cos(yaw) * Math.sin(pitch) * y);
        return new Visual(translated, facing, pose);
    }

    /**
     * Targets the crosshair card, else the mini-chat panel or last moved card. Unlocking pins the
     * card at its current position. Locking stores distance along the look (clamped 0.75..12),
     * side along the right vector, and up as the vertical remainder.
     */
    private void toggleViewLock(Minecraft client) {
        if (client.player == null || client.gui.screen() != null) return;
        Window w = targeted(client); if (w == null) w = config.mineMode ? windows.stream().filter(card -> card.mine).findFirst().orElse(null) : windows.contains(lastMoved) ? lastMoved : null; if (w == null) return;
        var camera = client.gameRenderer.mainCamera(); long now = System.currentTimeMillis(); Vec3 world = visualCenter(w, camera, now);
        if (w.viewLocked) { w.viewLocked = false; w.anchor = world; w.velocity = null; w.previousAnchor = null; w.fall = null; notifyPlayer(client, UiText.tr("Panel fijado en el mundo.")); }
        else { Vec3 eye = VersionCompat.cameraPos(camera), look = cameraLook(camera), right = cameraRight(look), relative = world.subtract(eye); w.viewDistance = Math.max(.75, Math.min(12, relative.dot(look))); w.viewSide = relative.dot(right); w.viewUp = relative.y - look.y * w.viewDistance; w.anchor = null; w.velocity = null; w.previousAnchor = null; w.fall = null; w.grabbed = false; w.viewLocked = true; notifyPlayer(client, UiText.tr("Panel sigue la mirada.")); }
        lastMoved = w;
    }

    /**
     * The 225/229 codes select every card; otherwise a held card is used before the crosshair
     * target. Each card snaps to a nearby block face when one is found, is placed there and
     * pinned.
     */
    private void placeCards(Minecraft client) {
        if (client.player == null || client.gui.screen() != null) return;
        boolean all = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229); Window target = windows.stream().filter(w -> w.grabbed).findFirst().orElse(null); if (target == null) target = targeted(client); if (!all && target == null) return;
        Camera camera = client.gameRenderer.mainCamera(); long now = System.currentTimeMillis();
        for (Window w : windows) {
            if ((!all && w != target) || w.motion.dismissed()) continue;
            Vec3 at = visualCenter(w, camera, now); CardOrientation facing = visual(w, camera, now).orientation;
            Placement surface = surfacePlacement(client, at, camera);
            if (surface != null) { at = surface.center; facing = surface.orientation; }
            w.placedOrientation = facing; w.yawOffset = 0; w.pitchOffset = 0;
            w.anchor = at; w.previousAnchor = null; w.velocity = null; w.fall = null; w.grabbed = false; w.viewLocked = false; w.motion.setPinned(true); lastMoved = w;
        }
        notifyPlayer(client, UiText.tr(all ? "Tarjetas colocadas y fijadas." : "Tarjeta colocada y fijada."));
    }

    private record Placement(Vec3 center, CardOrientation orientation) {}

    /**
     * Marches from 0.7 blocks before to 1.4 past the held point in 0.05 steps. At the first solid
     * block it uses the face entered from the previous air block, offset 0.04 outward, and faces
     * along that face's normal. For example, entering from above lands 1.04 over the block with
     * pitch −π/2. Returns null when the march starts inside a solid block.
     */
    private Placement surfacePlacement(Minecraft client, Vec3 held, Camera camera) {
        if (client.level == null) return null; Vec3 eye = VersionCompat.cameraPos(camera), delta = held.subtract(eye); double distance = Math.sqrt(delta.lengthSqr());
        if (distance < .2 || distance > 12) return null; Vec3 ray = delta.normalize(); BlockPos previous = null;
        for (double t = Math.max(.1, distance - .7); t <= Math.min(12, distance + 1.4); t += .05) {
            Vec3 sample = eye.add(ray.scale(t)); BlockPos current = BlockPos.containing(sample);
            if (client.level.getBlockState(current).isAir()) { previous = current; continue; }
            if (previous == null || previous.equals(current)) return null;
            int nx = Integer.compare(previous.getX(), current.getX()), ny = Integer.compare(previous.getY(), current.getY()), nz = Integer.compare(previous.getZ(), current.getZ());
            if (nx == 0 && ny == 0 && nz == 0) return null;
            Vec3 position = new Vec3(nx == 0 ? sample.x : current.getX() + (nx > 0 ? 1.04 : -.04), ny == 0 ? sample.y : current.getY() + (ny > 0 ? 1.04 : -.04), nz == 0 ? sample.z : current.getZ() + (nz > 0 ? 1.04 : -.04));
            CardOrientation orientation = new CardOrientation(nx == 0 && nz == 0 ? Math.atan2(ray.x, ray.z) : Math.atan2(nx, nz), ny == 0 ? 0 : -ny * Math.PI / 2);
            return new Placement(position, orientation);
        }
        return null;
    }

    /**
     * With 225/229 held, every card is pinned if any is unpinned, otherwise all are unpinned; a
     * single target simply flips its own state.
     */
    private void pinCards(Minecraft client) {
        if (client.player == null || client.gui.screen() != null) return;
        boolean all = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229); Window target = targeted(client); if (!all && target == null) return;
        boolean pin = all ? windows.stream().anyMatch(w -> !w.motion.pinned()) : !target.motion.pinned();
        for (Window w : windows) if ((all || w == target)) w.motion.setPinned(pin);
        notifyPlayer(client, UiText.tr(pin?"Tarjeta fijada: no desaparecerá.":"Duración normal restaurada."));
    }

    /**
     * Needs alt or ctrl held. The target order is grabbed, then crosshair, then the mini-chat
     * panel or last moved card. Alt+ctrl moves the card 0.25 blocks per unit (clamped 0.75..12),
     * alt alone scales by 0.1 within 0.5..3, and ctrl alone turns 10° per unit.
     */
    public static boolean onMouseScroll(double amount) {
        FloatNoteClient self = INSTANCE; if (self == null || amount == 0) return false;
        Minecraft client = Minecraft.getInstance(); if (client.player == null || client.gui.screen() != null) return false;
        boolean alt = InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230); boolean ctrl = InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
        if (!alt && !ctrl) return false;
        Window w = self.windows.stream().filter(card -> card.grabbed).findFirst().orElse(null); if (w == null) w = self.targeted(client);
        if (w == null) w = self.config.mineMode ? self.windows.stream().filter(card -> card.mine).findFirst().orElse(null) : self.windows.contains(self.lastMoved) ? self.lastMoved : null;
        if (w == null) return false;
        if (self.worldEditor.active()) { self.worldEditor.select(self.sceneId(w)); self.worldEditor.checkpoint(); }
        if (alt && ctrl) {
            double delta = amount * .25;
            if (w.grabbed) w.grabDistance = Math.max(.75, Math.min(12, w.grabDistance + delta));
            else if (w.viewLocked) w.viewDistance = Math.max(.75, Math.min(12, w.viewDistance + delta));
            else { Vec3 eye = VersionCompat.cameraPos(client.gameRenderer.mainCamera()); Vec3 old = self.visualCenter(w, client.gameRenderer.mainCamera(), System.currentTimeMillis()); Vec3 offset = old.subtract(eye); if (offset.lengthSqr() > 1.0E-6) w.anchor = eye.add(offset.normalize().scale(Math.max(.75, Math.min(12, Math.sqrt(offset.lengthSqr()) + delta)))); w.velocity = null; w.previousAnchor = null; }
        } else if (alt) w.sizeMultiplier = Math.max(.5, Math.min(3, w.sizeMultiplier + amount * .1));
        else w.yawOffset += amount * Math.toRadians(10);
        if (self.worldEditor.active()) self.worldEditor.previewGeometry(self.sceneId(w), self.worldPose(w));
        self.lastMoved = w; return true;
    }


    /**
     * Draws every window within 64 blocks in camera-relative space. Media windows draw a textured
     * quad, the mascot is painted, and cards draw a themed background or image, a frame, a logo
     * and text. Particle effects render last.
     */
    public void render(PoseStack matrices, Camera camera, SubmitNodeCollector collector) {
        Minecraft client = Minecraft.getInstance();
        if (!ShaderCompatibility.begin(config.extra.shaderCompatibility)) return;
        studioRuntime.frame(System.currentTimeMillis());
        if ((!config.enabled || emergency || client.level == null || matrices == null || (windows.isEmpty() && !customEffects.hasParticles()))) return;
        Vec3 eye = VersionCompat.cameraPos(camera); long now = System.currentTimeMillis();
        for (Window window : windows) {
            // Media windows take their height from the current aspect ratio, clamped to 0.2..5.
            if (window.commandMediaSource != null) window.height = (float) (window.width / Math.max(.2, Math.min(5, media.aspectRatio(window.commandMediaSource))));
            float width = (float) (window.width * window.sizeMultiplier), height = (float) (window.height * window.sizeMultiplier);
            Visual visual = visual(window, camera, now);
            Vec3 c = visual.center; if (eye.distanceToSqr(c) > 64 * 64) continue;
            // Alpha combines the motion opacity with card opacity, which applies to text cards
            // only. For example, opacity 0.5 × 0.8 gives 102; below 4 the window is skipped.
            int alpha = (int) Math.round(255 * visual.pose.opacity() * (window.commandMediaSource == null && !"mascot".equals(window.studioKey) ? config.extra.cardOpacity : 1.0));
            if (alpha < 4 || visual.pose.scale() < .01) continue;
            CardOrientation facing = visual.orientation;
            matrices.pushPose();
            matrices.translate(c.x - eye.x, c.y - eye.y, c.z - eye.z);
            matrices.rotate(Axis.YP.rotation((float) facing.yaw()));
            matrices.rotate(Axis.XP.rotation((float) facing.pitch()));
            float animationScale=(float)visual.pose.scale(); matrices.scale(animationScale,animationScale,animationScale);
            // Media quads are drawn as emissive. The studio guides are drawn before popPose so
            // they share the window's transform.
            if (window.commandMediaSource != null) { Identifier texture = media.texture(window.commandMediaSource, now, true); if (texture != null) collector.submitCustomGeometry(matrices, VersionCompat.emissive(texture), (pose, image) -> quad(image, pose.pose(), -width / 2, -height / 2, width / 2, height / 2, .012f, alpha << 24 | 0xffffff)); drawStudioGuides(window, matrices, width, height, collector); matrices.popPose(); continue; }
            if ("mascot".equals(window.studioKey)) { var mascot=StudioCommunity.instance().mascot(now, config.community); String mood=mascot==null?"IDLE":mascot.mood(); collector.submitCustomGeometry(matrices, alpha < 255 ? VersionCompat.translucent(Identifier.fromNamespaceAndPath("floatnote", "textures/gui/white.png")) : VersionCompat.background(Identifier.fromNamespaceAndPath("floatnote", "textures/gui/white.png")), (pose, pixels) -> StudioPet.paint((x1,y1,x2,y2,z,color) -> quad(pixels, pose.pose(), x1,-y2,x2,-y1,z,alpha<<24|(color&0xffffff)), -width/2,-height/2,width,height,.012f,mood,now)); drawStudioGuides(window,matrices,width,height,collector); matrices.popPose(); continue; }
            boolean showBackground = window.mine ? config.mineBackground : config.cardBackground;
            double opacity = window.mine ? config.mineBackgroundOpacity : config.extra.backgroundOpacity;
            String backgroundFile = window.mine ? config.mineBackgroundImageFile : config.cardBackgroundImageFile;
            Platform platform = window.message.platform(); int accent = config.cardColor(window.message.priority(), platform, now);
            CardTheme theme = CardTheme.parse(window.mine ? config.mineTheme : config.extra.theme(window.message, config.cardTheme));
            Identifier backgroundImage=showBackground ? CardBackgrounds.texture(backgroundFile) : null;
            // A solid theme background is used only when no background image loaded. It is
            // translucent when the combined opacity is below 0.99.
            if (showBackground && backgroundImage == null) collector.submitCustomGeometry(matrices, config.extra.cardOpacity*opacity < .99 ? VersionCompat.translucent(Identifier.fromNamespaceAndPath("floatnote","textures/gui/white.png")) : VersionCompat.background(Identifier.fromNamespaceAndPath("floatnote","textures/gui/white.png")), (pose, solid) ->
                theme.paintBackground((x1,y1,x2,y2,z,color)->quad(solid,pose.pose(),x1,y1,x2,y2,z,color),width,height,(int)(alpha*opacity),config.highContrast));
            if (backgroundImage != null) collector.submitCustomGeometry(matrices, VersionCompat.translucent(backgroundImage), (pose, image)->quad(image,pose.pose(),-width/2,-height/2,width/2,height/2,.0005f,(int)(alpha*opacity)<<24|0xffffff));
            // The same no-image condition decides between detailed theme decoration (with an RGB
            // or donation glow) and a plain outline.
            collector.submitCustomGeometry(matrices, VersionCompat.translucent(Identifier.fromNamespaceAndPath("floatnote","textures/gui/white.png")), (pose, solid) ->
                {
                    if (showBackground && backgroundImage == null) theme.paintDetails((x1,y1,x2,y2,z,color)->quad(solid,pose.pose(),x1,y1,x2,y2,z,color),width,height,accent,alpha,config.highContrast,config.extra.rgbFrames||config.donationGlow&&window.message.priority()==MessagePriority.DONATION);
                    else theme.paintOutline((x1,y1,x2,y2,z,color)->quad(solid,pose.pose(),x1,y1,x2,y2,z,color),width,height,accent,alpha,config.highContrast,config.extra.rgbFrames);
                });
            if (config.showLogos&&!window.mine) {
                String path = "textures/gui/" + platform.name().toLowerCase(Locale.ROOT) + ".png";
                // The logo box is the smaller of the height and 0.34 × width. The icon is 48% of
                // that box and centered 30% of it from the left edge.
                float logoHeight=Math.min(height,width*.34f),s = logoHeight * .48f, x = -width / 2 + logoHeight * .30f;
                collector.submitCustomGeometry(matrices, VersionCompat.emissive(Identifier.fromNamespaceAndPath("floatnote",path)), (pose, icon) -> quad(icon, pose.pose(), x - s / 2, -s / 2, x + s / 2, s / 2, .008f, alpha << 24 | 0xffffff));
            }
            drawText(client, matrices, collector, window, width, height, config.showLogos&&!window.mine, alpha, now);
            drawStudioGuides(window, matrices, width, height, collector);
            matrices.popPose();
        }
        customEffects.render(matrices, camera, collector, now);
    }

    private void drawStudioGuides(Window window, PoseStack matrices, float width, float height, SubmitNodeCollector collector) {
        if (!worldEditor.active() || !worldEditor.selected().equals(sceneId(window))) return;
        double step = worldEditor.gridStep(); boolean grid = worldEditor.grid();
        collector.submitCustomGeometry(matrices, VersionCompat.translucent(Identifier.fromNamespaceAndPath("floatnote", "textures/gui/white.png")), (pose, guides) -> WorldEditorGuides.paint((x1,y1,x2,y2,z,color)->quad(guides,pose.pose(),x1,y1,x2,y2,z,color), width, height, step, grid));
    }

    /**
     * Uses the theme's text color, except that "[Platform]" label parts in the mini-chat take that
     * platform's accent color.
     */
    private int partTextColor(Window window, ChatPart part, int alpha) {
        CardTheme theme=CardTheme.parse(window.mine?config.mineTheme:config.cardBackground?config.extra.theme(window.message,config.cardTheme):"CLASSIC"); int rgb=theme.textColor(alpha,config.highContrast)&0xffffff;
        if (window.mine && !part.isImage()) for (Platform platform : Platform.values()) if (part.text().equals("[" + platform.label + "]")) { rgb=theme.accentTextColor(config.platformColor(platform),alpha,config.highContrast)&0xffffff; break; }
        return alpha<<24|rgb;
    }

    /**
     * Text space is flipped 180° about X so font y grows downward. Under shader compatibility the
     * text sits further in front of the card.
     */
    private void drawText(Minecraft client, PoseStack matrices, SubmitNodeCollector collector, Window window, float width, float height, boolean logo, int alpha, long now) {
        ChatMessage msg = window.message;
        float scale = (float) (window.textScale * window.sizeMultiplier);
        float left = -width / 2 + (logo ? Math.min(height, width * .34f) * .63f : width * .05f);
        matrices.pushPose();
        matrices.translate(left, height / 2 - 12 * scale, ShaderCompatibility.active()?.04:0.012);
        matrices.rotate(Axis.XP.rotationDegrees(180));
        matrices.scale(scale, scale, scale);
        Font font = client.font;
        // Maximum name width in font units, from the left inset to 4% before the right edge.
        int max = Math.max(8, (int) ((width / 2 - left - width * .04) / scale));
        String eventBadge = msg.badgeLabel();
        String name = (msg.testLabel().isEmpty() ? "" : msg.testLabel() + " ") + (eventBadge.isBlank() || msg.simulated() && msg.priority() == MessagePriority.DONATION ? "" : "[" + eventBadge + "] ") + (config.showChannelName && !msg.channel().isBlank() ? "[" + msg.channel() + "] " : "") + msg.user();
        if (font.width(name) > max) name = font.plainSubstrByWidth(name, Math.max(1, max - 8)) + "…";
        collector.submitText(matrices, 0, 0, Component.literal(name).getVisualOrderText(), false,
                ShaderCompatibility.active()?Font.DisplayMode.POLYGON_OFFSET:Font.DisplayMode.NORMAL, 0xf000f0, CardTheme.parse(window.mine ? config.mineTheme : config.cardBackground ? config.extra.theme(window.message, config.cardTheme) : "CLASSIC").accentTextColor(config.cardColor(msg.priority(), msg.platform(), now), alpha, config.highContrast), 0, 0);
        // The mini-chat always shows its last page. Other cards step through pages evenly over
        // their lifetime; for example, 3 pages, a 9000 ms life and 4000 ms elapsed give page 2.
        int pages = window.layout.pages(); int page = window.mine ? pages - 1 : Math.min(pages - 1, (int) (Math.max(0, now - window.born) * pages / window.lifetime));
        if (pages > 1) { String count = (page + 1) + "/" + pages; collector.submitText(matrices, Math.max(0, max - font.width(count)), 0, Component.literal(count).getVisualOrderText(), false, ShaderCompatibility.active()?Font.DisplayMode.POLYGON_OFFSET:Font.DisplayMode.NORMAL, 0xf000f0, CardTheme.parse(window.mine ? config.mineTheme : config.cardBackground ? config.extra.theme(window.message, config.cardTheme) : "CLASSIC").subduedTextColor(alpha,config.highContrast), 0, 0); }
        for (TextCardLayout.Item item : window.layout.content().get(page)) {
            // Body items start 16 font units below the name line.
            int x = item.x(), y = 16 + item.y(); int textColor = partTextColor(window, item.part(), alpha);
            if (item.part().isImage()) {
                Identifier texture = media.texture(item.part().image(), now, config.animatedEmotes && studioRuntime.animate());
                // Image y coordinates are swapped to match the flipped text space.
                if (texture != null) collector.submitCustomGeometry(matrices, VersionCompat.emissive(texture), (pose, image) -> quad(image, pose.pose(), x, y + item.height(), x + item.width(), y, 0f, alpha << 24 | 0xffffff));
                else {
                    String fallback=font.plainSubstrByWidth(item.part().text(),Math.max(item.width(),8));
                    collector.submitText(matrices,x,y,Component.literal(fallback).getVisualOrderText(),false,ShaderCompatibility.active()?Font.DisplayMode.POLYGON_OFFSET:Font.DisplayMode.NORMAL,0xf000f0,textColor,0,0);
                }
            } else {
                collector.submitText(matrices,x,y,Component.literal(item.part().text()).getVisualOrderText(),false,ShaderCompatibility.active()?Font.DisplayMode.POLYGON_OFFSET:Font.DisplayMode.NORMAL,0xf000f0,textColor,0,0);
            }
        }
        matrices.popPose();
    }

    /**
     * Unpacks ARGB and emits one quad with full-bright light, no overlay and a normal taken from
     * the matrix. UVs are chosen so textures appear upright.
     */
    private static void quad(VertexConsumer v, Matrix4f p, float x1, float y1, float x2, float y2, float z, int argb) {
        int a=argb>>>24&255,r=argb>>>16&255,g=argb>>>8&255,b=argb&255,light=0xf000f0,overlay=OverlayTexture.NO_OVERLAY;
        Vector3f normal=p.transformDirection(new Vector3f(0,0,1)).normalize();
        v.addVertex(p,x1,y1,z).setColor(r,g,b,a).setUv(0,1).setOverlay(overlay).setLight(light).setNormal(normal.x,normal.y,normal.z);
        v.addVertex(p,x2,y1,z).setColor(r,g,b,a).setUv(1,1).setOverlay(overlay).setLight(light).setNormal(normal.x,normal.y,normal.z);
        v.addVertex(p,x2,y2,z).setColor(r,g,b,a).setUv(1,0).setOverlay(overlay).setLight(light).setNormal(normal.x,normal.y,normal.z);
        v.addVertex(p,x1,y2,z).setColor(r,g,b,a).setUv(0,0).setOverlay(overlay).setLight(light).setNormal(normal.x,normal.y,normal.z);
    }
}
