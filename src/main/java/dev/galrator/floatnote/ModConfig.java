/*
 * Holds every client setting as one object that Gson writes to and reads from a single JSON file
 * in the config directory. `load` parses that file, clears kept thrown cards in files that lack
 * `physicsDefaultsVersion`, then runs `clamp`. `clamp` forces each field back into its allowed
 * range or set of names and rebuilds the three built-in visual profiles. Lookup methods turn a
 * platform or message priority into a colour, sound, audio file or particle file, with fallbacks
 * between per-platform and shared values. `switchProfile` and `saveChecked` both copy the live
 * fields into the active profile before they switch or write. `resetAll` and `resetField` restore
 * defaults by reflection from a fresh instance.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ModConfig {

    /**
     * One shared pretty-printing instance serves both load and save. Gson skips static fields by
     * default, so only the instance fields below appear in the JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved again on every call, so it follows whatever `ConfigPaths.configDir()` returns at
     * that moment.
     */
    static Path path() { return ConfigPaths.configDir().resolve("chats-flotantes-3d.json"); }

    /**
     * The nested option groups are normalised by `clamp`, which first replaces any group that is
     * null with a fresh default instance.
     */
    AdvancedOptions extra = new AdvancedOptions();
    RuntimeOptions studioRuntime = new RuntimeOptions();
    CommunityOptions community = new CommunityOptions();
    CurrencyOptions currency = new CurrencyOptions();
    AdventureOptions adventure = new AdventureOptions();
    StageOptions stage = new StageOptions();
    ExpansionOptions expansion = new ExpansionOptions();
    boolean enabled = true;
    boolean follow = false;
    boolean facePlayer = true;
    boolean attack = true;
    boolean showLogos = true;
    boolean showChannelName = false;
    String cardTheme = "CLASSIC";
    boolean cardBackground = true;
    String cardBackgroundImageFile = "";
    boolean mineBackground = true;
    String mineBackgroundImageFile = "";
    String mineTheme = "CLASSIC";
    double mineBackgroundOpacity = 1.0D;
    String displayMode = "WORLD";
    double hudX = 0.02D;
    double hudY = 0.08D;
    int hudWidth = 290;
    int hudMaxMessages = 5;
    int hudDurationSeconds = 10;
    double hudScale = 1.0D;
    double hudBackgroundOpacity = 0.82D;
    String hudBackgroundColor = "#101824";
    String hudBackgroundImageFile = "";
    boolean hudShowPlatform = true;
    String entryAnimation = "ZOOM";
    String exitAnimation = "FADE";
    double entryAnimationSeconds = 0.30D;
    double exitAnimationSeconds = 0.30D;
    boolean animateOnHit = true;
    String hitAnimation = "PUNCH";
    double hitAnimationSeconds = 0.3D;
    boolean autoSize = true;
    double maxCardWidth = 3.2D;
    int maxTextLines = 10;
    double textSize = 12.0D;
    boolean autoReadingTime = true;
    boolean unicodeEmoji = true;
    boolean platformEmotes = true;
    boolean customEmotes = true;
    boolean sevenTVEmotes = true;
    boolean animatedEmotes = true;
    int stickerSize = 36;
    boolean streamerBot = false;
    boolean socialStream = false;
    boolean localBridge = false;
    boolean testMode = false;
    boolean testDonations = true;
    boolean hitParticles = true;
    String hitParticleType = "DUST";
    String particleDispersion = "BURST";
    String customParticleFile = "";
    String customParticleTwitchFile = "";
    String customParticleYoutubeFile = "";
    String customParticleKickFile = "";
    String customParticleTiktokFile = "";
    String customParticleFacebookFile = "";
    boolean bundledParticles = true;
    boolean whiteCrowParticle = true;
    boolean chiibritaParticle = true;
    boolean multimexParticle = true;
    boolean panflinaParticle = true;
    boolean tecnikeroParticle = true;
    double customParticleBrightness = 1.4D;
    double customParticleGlow = 0.7D;
    double customParticleSaturation = 1.0D;
    double customParticleHue = 0.0D;
    double customParticleOpacity = 1.0D;
    double customParticleSize = 0.24D;
    double customParticleLifetime = 0.7D;
    double customParticleSpeed = 1.0D;
    double customParticleExpansion = 2.5D;
    double customParticleGravity = 1.0D;
    boolean hitSound = true;
    String hitSoundType = "minecraft:block.amethyst_block.hit";
    String customHitSoundFile = "";
    int hitParticleCount = 7;
    double hitSoundVolume = 0.35D;
    boolean spawnSound = true;
    String spawnSoundType = "minecraft:entity.experience_orb.pickup";
    String customSpawnSoundFile = "";
    String spawnSoundTwitch = "";
    String spawnSoundYoutube = "";
    String spawnSoundKick = "";
    String spawnSoundTiktok = "";
    String spawnSoundFacebook = "";
    String spawnWavTwitch = "";
    String spawnWavYoutube = "";
    String spawnWavKick = "";
    String spawnWavTiktok = "";
    String spawnWavFacebook = "";
    double spawnSoundVolume = 0.35D;
    boolean randomPlacement = false;
    boolean quickChannelMode = false;
    String quickChannelPlatform = "TWITCH";
    String quickChannelName = "";
    /**
     * After `clamp` this holds at most ten normalised entries, each with a distinct key, in their
     * original order.
     */
    List<DirectChannelEntry> directChannels = new ArrayList<>();
    int durationSeconds = 4;
    int maxWindows = 24;
    int testBatchSize = 6;
    double testIntervalSeconds = 5.0D;
    int bridgePort = 8766;
    double distance = 3.3D;
    double width = 1.55D;
    double verticalOffset = 0.0D;
    double spawnMinHeight = -2.0D;
    double spawnMaxHeight = 2.0D;
    boolean grabPhysics = false;
    double grabLightness = 0.5D;
    boolean kickGroundedCards = true;
    double kickStrength = 0.45D;
    boolean keepThrownCards = false;
    /**
     * `load` always stamps this as 2. Only a file that lacks the key has `keepThrownCards`
     * cleared, here and in every profile.
     */
    int physicsDefaultsVersion = 2;
    boolean pinnedDismissOnHit = true;
    boolean mineMode = false;
    double mineSide = 1.6D;
    double mineHeight = -0.25D;
    double mineWidth = 1.4D;
    int mineMessages = 6;
    String streamerBotUrl = "ws://127.0.0.1:8080/";
    String streamerBotPassword = "";
    String socialStreamSession = "";
    boolean directChatMode = false;
    String directChatDestination = "all";
    boolean kick = true;
    boolean youtube = true;
    boolean tiktok = true;
    boolean facebook = true;
    boolean twitch = true;
    String mentionName = "";
    boolean priorityMessages = true;
    boolean highContrast = false;
    boolean narratorOnSelect = false;
    String moderatorColor = "#62D5FF";
    String mentionColor = "#FFD54F";
    String featuredColor = "#FFAB40";
    String donationColor = "#80FF9C";
    String twitchColor = "#A970FF";
    String youtubeColor = "#FF3333";
    String kickColor = "#53FC18";
    String tiktokColor = "#25F4EE";
    String facebookColor = "#1877F2";
    String donationGlowColor = "#FFE68A";
    boolean donationGlow = true;
    String moderatorSound = "minecraft:block.note_block.pling";
    String mentionSound = "minecraft:block.note_block.chime";
    String featuredSound = "minecraft:block.amethyst_block.chime";
    String donationSound = "minecraft:entity.player.levelup";
    String moderatorWav = "";
    String mentionWav = "";
    String featuredWav = "";
    String donationWav = "";
    double prioritySoundVolume = 0.5D;
    boolean mediaCommandsEnabled = true;
    String mediaDefaultPlacement = "FLOATING";
    double mediaDurationSeconds = 6.0D;
    double mediaSize = 1.6D;
    /**
     * After `clamp`, keys are trimmed and lower-cased, pass `MediaSource.localName`, and number at
     * most 256.
     */
    Map<String, MediaOption> mediaOptions = new LinkedHashMap<>();
    /**
     * After `clamp` this always names a key of `profiles`, falling back to "Jugando".
     */
    String activeProfile = "Jugando";
    /**
     * Insertion order matters: `nextProfile` cycles through the profiles in this map's key order.
     */
    Map<String, VisualProfile> profiles = new LinkedHashMap<>();

    /**
     * A switch expression over the enum with no default must cover every constant, so adding a
     * platform without a case here fails to compile.
     */
    boolean allows(Platform p) {
        return switch (p) {
            case KICK -> kick;
            case YOUTUBE -> youtube;
            case TIKTOK -> tiktok;
            case FACEBOOK -> facebook;
            case TWITCH -> twitch;
        };
    }

    /**
     * Normalises all settings in place and is safe to run repeatedly; `load`, `saveChecked`,
     * `switchProfile`, `nextProfile`, `addDirectChannel` and `resetAll` all call it. Some steps
     * depend on order: `testBatchSize` is clamped before it bounds `maxWindows`, channels are
     * rebuilt before `quickChannelMode` is checked, and profiles come last so built-in ones are
     * built from values that are already clamped.
     */
    void clamp() {
        if (adventure == null) adventure = new AdventureOptions();
        adventure.clamp();
        if (currency == null) currency = new CurrencyOptions();
        currency.clamp();
        if (stage == null) stage = new StageOptions();
        stage.clamp();
        if (expansion == null) expansion = new ExpansionOptions();
        expansion.clamp();
        if (studioRuntime == null) studioRuntime = new RuntimeOptions();
        studioRuntime.clamp();
        if (community == null) community = new CommunityOptions();
        community.clamp();
        if (extra == null) extra = new AdvancedOptions();
        extra.clamp();
        // `parse` yields a constant, and `name()` stores its canonical spelling, so any stored
        // text becomes a valid theme name.
        cardTheme = CardTheme.parse(cardTheme).name();
        mineTheme = CardTheme.parse(mineTheme).name();
        mineBackgroundImageFile = CustomEffects.fileName(mineBackgroundImageFile, ".png");
        mineBackgroundOpacity = finiteRange(mineBackgroundOpacity, 0.0D, 1.0D, 1.0D);
        cardBackgroundImageFile = CustomEffects.fileName(cardBackgroundImageFile, ".png");
        // Null becomes "WORLD" and other text is trimmed and upper-cased, so " hud " becomes
        // "HUD". A value outside the three names, such as "SIDE", falls back to "WORLD".
        displayMode = displayMode == null ? "WORLD"
                : displayMode.trim().toUpperCase(Locale.ROOT);
        if (!List.of("WORLD", "HUD", "BOTH").contains(displayMode)) {
            displayMode = "WORLD";
        }
        // Mine mode is kept only alongside world display. With "HUD" mine mode is switched off;
        // with "BOTH" the display mode is narrowed to "WORLD" and mine mode stays on.
        if (mineMode) {
            if ("HUD".equals(displayMode)) mineMode = false;
            else displayMode = "WORLD";
        }
        hudX = finiteRange(hudX, 0.0D, 1.0D, 0.02D);
        hudY = finiteRange(hudY, 0.0D, 1.0D, 0.08D);
        // Integer fields need only min/max, because they cannot be NaN or infinite.
        hudWidth = Math.max(140, Math.min(700, hudWidth));
        hudMaxMessages = Math.max(1, Math.min(15, hudMaxMessages));
        hudDurationSeconds = Math.max(1, Math.min(120, hudDurationSeconds));
        hudScale = finiteRange(hudScale, 0.5D, 2.5D, 1.0D);
        hudBackgroundOpacity = finiteRange(hudBackgroundOpacity, 0.0D, 1.0D, 0.82D);
        hudBackgroundColor = validColor(hudBackgroundColor, "#101824");
        hudBackgroundImageFile = CustomEffects.fileName(hudBackgroundImageFile, ".png");
        // Same normalisation as `displayMode`: a null or unknown placement becomes "FLOATING".
        mediaDefaultPlacement = mediaDefaultPlacement == null ? "FLOATING"
                : mediaDefaultPlacement.trim().toUpperCase(Locale.ROOT);
        if (!List.of("FLOATING", "HUD", "BOTH", "CINEMA", "OFF").contains(mediaDefaultPlacement)) {
            mediaDefaultPlacement = "FLOATING";
        }
        mediaDurationSeconds = finiteRange(mediaDurationSeconds, 1.0D, 60.0D, 6.0D);
        mediaSize = finiteRange(mediaSize, 0.4D, 4.0D, 1.6D);
        if (mediaOptions == null) mediaOptions = new LinkedHashMap<>();
        // Entries are copied into a new map. Null keys or values are dropped, and the 256 cap
        // counts kept entries only. Keys that differ only in case or surrounding spaces collapse
        // to one key, and the later entry wins.
        Map<String, MediaOption> cleanMediaOptions = new LinkedHashMap<>();
        for (Map.Entry<String, MediaOption> option : mediaOptions.entrySet()) {
            if (option.getKey() == null || option.getValue() == null || cleanMediaOptions.size() >= 256) continue;
            String name = option.getKey().trim().toLowerCase(Locale.ROOT);
            if (MediaSource.localName(name)) cleanMediaOptions.put(name, option.getValue().normalized());
        }
        mediaOptions = cleanMediaOptions;
        entryAnimation = ChatAnimation.parse(entryAnimation).name();
        exitAnimation = ChatAnimation.parse(exitAnimation).name();
        hitAnimation = HitAnimation.parse(hitAnimation).name();
        // Written out inline, but it has the same effect as `finiteRange`: NaN or infinity takes
        // the default, and any other value is clamped.
        hitAnimationSeconds = Double.isFinite(hitAnimationSeconds) ? Math.max(0.10D, Math.min(
                1.0D, hitAnimationSeconds)) : 0.30D;
        entryAnimationSeconds = Double.isFinite(entryAnimationSeconds) ? Math.max(0.05D, Math.min(
                2.0D, entryAnimationSeconds)) : 0.30D;
        exitAnimationSeconds = Double.isFinite(exitAnimationSeconds) ? Math.max(0.05D, Math.min(
                2.0D, exitAnimationSeconds)) : 0.30D;
        durationSeconds = Math.max(1, Math.min(30, durationSeconds));
        maxTextLines = Math.max(2, Math.min(20, maxTextLines));
        textSize = Double.isFinite(textSize) ? Math.max(8.0D, Math.min(36.0D, textSize)) : 12.0D;
        maxCardWidth = Double.isFinite(maxCardWidth) ? Math.max(0.6D, Math.min(6.0D, maxCardWidth))
                : 3.2D;
        stickerSize = Math.max(16, Math.min(64, stickerSize));
        testBatchSize = Math.max(1, Math.min(50, testBatchSize));
        // The lower bound is the batch size, so batch 50 with `maxWindows` 24 gives 50. The upper
        // bound of 100 is applied first.
        maxWindows = Math.max(testBatchSize, Math.min(100, maxWindows));
        // The finite check must come first, because NaN passes through `Math.max` and `Math.min`
        // unchanged.
        if (!Double.isFinite(testIntervalSeconds)) testIntervalSeconds = 5.0D;
        testIntervalSeconds = Math.max(0.25D, Math.min(120.0D, testIntervalSeconds));
        hitParticleCount = Math.max(0, Math.min(24, hitParticleCount));
        // Blank or null falls back to "DUST", and the result is trimmed and cut to 100 characters.
        if (hitParticleType == null || hitParticleType.isBlank()) hitParticleType = "DUST";
        hitParticleType = hitParticleType.trim();
        particleDispersion = ParticleDispersion.parse(particleDispersion).name();
        if (hitParticleType.length() > 100) hitParticleType = hitParticleType.substring(0, 100);
        // Each particle choice keeps a featured-streamer constant as it is. Anything else is
        // reduced by `CustomEffects.fileName` with a ".png" suffix.
        customParticleFile = particleChoice(customParticleFile);
        customParticleTwitchFile = particleChoice(customParticleTwitchFile);
        customParticleYoutubeFile = particleChoice(customParticleYoutubeFile);
        customParticleKickFile = particleChoice(customParticleKickFile);
        customParticleTiktokFile = particleChoice(customParticleTiktokFile);
        customParticleFacebookFile = particleChoice(customParticleFacebookFile);
        customParticleBrightness = finiteRange(customParticleBrightness, 0.0D, 5.0D,
                1.4D);
        customParticleGlow = finiteRange(customParticleGlow, 0.0D, 2.0D, 0.7D);
        customParticleSaturation = finiteRange(customParticleSaturation, 0.0D, 2.0D,
                1.0D);
        customParticleHue = finiteRange(customParticleHue, -180.0D, 180.0D, 0.0D);
        customParticleOpacity = finiteRange(customParticleOpacity, 0.05D, 1.0D,
                1.0D);
        customParticleSize = finiteRange(customParticleSize, 0.03D, 0.8D, 0.24D);
        customParticleLifetime = finiteRange(customParticleLifetime, 0.1D, 3.0D,
                0.7D);
        customParticleSpeed = finiteRange(customParticleSpeed, 0.0D, 2.0D, 1.0D);
        customParticleExpansion = finiteRange(customParticleExpansion, 0.0D, 5.0D,
                2.5D);
        customParticleGravity = finiteRange(customParticleGravity, 0.0D, 2.0D, 1.0D);
        customHitSoundFile = LocalAudio.fileName(customHitSoundFile);
        customSpawnSoundFile = LocalAudio.fileName(customSpawnSoundFile);
        // As with the test interval, NaN is replaced before clamping because min/max would not
        // remove it.
        if (!Double.isFinite(hitSoundVolume)) hitSoundVolume = 0.35D;
        if (hitSoundType == null || hitSoundType.isBlank())
            hitSoundType = "minecraft:block.amethyst_block.hit";
        hitSoundType = hitSoundType.trim();
        if (hitSoundType.length() > 100) hitSoundType = hitSoundType.substring(0, 100);
        hitSoundVolume = Math.max(0.0D, Math.min(1.0D, hitSoundVolume));
        if (!Double.isFinite(spawnSoundVolume)) spawnSoundVolume = 0.35D;
        if (spawnSoundType == null || spawnSoundType.isBlank())
            spawnSoundType = "minecraft:entity.experience_orb.pickup";
        spawnSoundType = spawnSoundType.trim();
        if (spawnSoundType.length() > 100) spawnSoundType = spawnSoundType.substring(0, 100);
        spawnSoundVolume = Math.max(0.0D, Math.min(1.0D, spawnSoundVolume));
        // Per-platform overrides default to "", which `spawnSound` reads as "use
        // `spawnSoundType`". Any text that is not a valid sound id is reset to "".
        spawnSoundTwitch = validSound(spawnSoundTwitch, "");
        spawnSoundYoutube = validSound(spawnSoundYoutube, "");
        spawnSoundKick = validSound(spawnSoundKick, "");
        spawnSoundTiktok = validSound(spawnSoundTiktok, "");
        spawnSoundFacebook = validSound(spawnSoundFacebook, "");
        spawnWavTwitch = LocalAudio.fileName(spawnWavTwitch);
        spawnWavYoutube = LocalAudio.fileName(spawnWavYoutube);
        spawnWavKick = LocalAudio.fileName(spawnWavKick);
        spawnWavTiktok = LocalAudio.fileName(spawnWavTiktok);
        spawnWavFacebook = LocalAudio.fileName(spawnWavFacebook);
        // `Platform.parse` returning null marks an unknown platform name, which resets to
        // "TWITCH".
        if (Platform.parse(quickChannelPlatform) == null) quickChannelPlatform = "TWITCH";
        if (quickChannelName == null) quickChannelName = "";
        quickChannelName = quickChannelName.trim();
        if (quickChannelName.length() > 64) quickChannelName = quickChannelName.substring(0, 64);
        if (directChannels == null) directChannels = new ArrayList<>();
        // Keep at most ten unique valid channels.
        List<DirectChannelEntry> channels = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // A later entry whose key was already seen is dropped. Because `seen.add` runs before the
        // size test, the first ten distinct channels in list order survive.
        for (DirectChannelEntry entry : directChannels) {
            if (entry == null) continue;
            DirectChannelEntry normalized = DirectChannelEntry.of(entry.platform, entry.name);
            if (normalized != null && seen.add(normalized.key()) && channels.size() < 10) {
                channels.add(normalized);
            }
        }
        // The older single quick channel is turned into a list entry only when quick mode is on
        // and no list entry survived.
        if (quickChannelMode && channels.isEmpty()) {
            DirectChannelEntry legacy = DirectChannelEntry.of(quickChannelPlatform, quickChannelName);
            if (legacy != null) channels.add(legacy);
        }
        directChannels = channels;
        // Quick-channel mode cannot stay on without at least one channel.
        if (directChannels.isEmpty()) quickChannelMode = false;
        // The port is held to 1024–65535, which leaves out the privileged range below 1024.
        bridgePort = Math.max(1024, Math.min(65535, bridgePort));
        distance = Double.isFinite(distance) ? Math.max(1.0D, Math.min(12.0D, distance))
                : 3.3D;
        width = Double.isFinite(width) ? Math.max(0.6D, Math.min(4.0D, width)) : 1.55D;
        verticalOffset = Double.isFinite(verticalOffset) ? Math.max(-3.0D, Math.min(3.0D, verticalOffset)) : 0.0D;
        spawnMinHeight = finiteRange(spawnMinHeight, -8.0D, 8.0D, -2.0D);
        spawnMaxHeight = finiteRange(spawnMaxHeight, -8.0D, 8.0D, 2.0D);
        // An inverted range is closed upward, so min 3 and max 1 become 3 and 3.
        if (spawnMinHeight > spawnMaxHeight) spawnMaxHeight = spawnMinHeight;
        grabLightness = finiteRange(grabLightness, 0.0D, 1.0D, 0.5D);
        kickStrength = finiteRange(kickStrength, 0.1D, 1.0D, 0.45D);
        mineSide = finiteRange(mineSide, -4.0D, 4.0D, 1.6D);
        mineHeight = finiteRange(mineHeight, -3.0D, 3.0D, -0.25D);
        mineWidth = finiteRange(mineWidth, 0.7D, 3.0D, 1.4D);
        mineMessages = Math.max(2, Math.min(12, mineMessages));
        if (streamerBotUrl == null || !streamerBotUrl.matches(
                "ws://(127\\.0\\.0\\.1|localhost)(:[0-9]{2,5})?/?.*")) {
            streamerBotUrl = "ws://127.0.0.1:8080/";
        }
        if (streamerBotPassword == null) streamerBotPassword = "";
        socialStreamSession = SocialSession.parse(socialStreamSession);
        ChatDestination destination = ChatDestination.parse(directChatDestination);
        // An unknown destination becomes "all". A known one is stored as its `apiName`, not as the
        // text that was entered.
        directChatDestination = destination == null ? "all" : destination.apiName;
        mentionName = ChatMessage.clean(mentionName, 32);
        moderatorColor = validColor(moderatorColor, "#62D5FF");
        mentionColor = validColor(mentionColor, "#FFD54F");
        featuredColor = validColor(featuredColor, "#FFAB40");
        donationColor = validColor(donationColor, "#80FF9C");
        twitchColor = validColor(twitchColor, "#A970FF");
        youtubeColor = validColor(youtubeColor, "#FF3333");
        kickColor = validColor(kickColor, "#53FC18");
        tiktokColor = validColor(tiktokColor, "#25F4EE");
        facebookColor = validColor(facebookColor, "#1877F2");
        donationGlowColor = validColor(donationGlowColor, "#FFE68A");
        moderatorSound = validSound(moderatorSound, "minecraft:block.note_block.pling");
        mentionSound = validSound(mentionSound, "minecraft:block.note_block.chime");
        featuredSound = validSound(featuredSound,
                "minecraft:block.amethyst_block.chime");
        donationSound = validSound(donationSound,
                "minecraft:entity.player.levelup");
        moderatorWav = LocalAudio.fileName(moderatorWav);
        mentionWav = LocalAudio.fileName(mentionWav);
        featuredWav = LocalAudio.fileName(featuredWav);
        donationWav = LocalAudio.fileName(donationWav);
        prioritySoundVolume = finiteRange(prioritySoundVolume, 0.0D, 1.0D, 0.5D);
        if (profiles == null) profiles = new LinkedHashMap<>();
        // Profiles with names that `ProfileExchange.validName` rejects, or with null values, are
        // removed before the built-ins are checked.
        profiles.entrySet().removeIf(entry -> !ProfileExchange.validName(entry.getKey())
                || entry.getValue() == null);
        // Missing built-in profiles are snapshots of the current settings. "Construyendo" and
        // "Directo intenso" then override a few fields, such as fewer windows and no spawn sound.
        if (!profiles.containsKey("Jugando") || profiles.get("Jugando") == null) profiles.put("Jugando", VisualProfile.from(this));
        if (!profiles.containsKey("Construyendo") || profiles.get("Construyendo") == null) {
            VisualProfile p = VisualProfile.from(this);
            p.distance = 4.0D;
            p.width = 1.8D;
            p.maxWindows = 12;
            p.spawnSound = false;
            profiles.put("Construyendo", p);
        }
        if (!profiles.containsKey("Directo intenso") || profiles.get("Directo intenso") == null) {
            VisualProfile p = VisualProfile.from(this);
            p.width = 1.2D;
            p.maxWindows = 8;
            p.durationSeconds = 3;
            p.spawnSound = false;
            profiles.put("Directo intenso", p);
        }
        if (activeProfile == null || !profiles.containsKey(activeProfile)) activeProfile = "Jugando";
    }

    /**
     * `clamp` runs first so that `profiles` is non-null and `activeProfile` is valid. An unknown
     * target, or the profile already active, leaves everything as it is. The live settings are
     * written back into the outgoing profile before the target is applied, so edits made since the
     * last switch are kept.
     */
    void switchProfile(String target) {
        clamp();
        if (!profiles.containsKey(target) || target.equals(activeProfile)) return;
        profiles.put(activeProfile, VisualProfile.from(this));
        activeProfile = target;
        profiles.get(target).apply(this);
    }

    /**
     * Moves to the next key in map order and wraps around. With three profiles and the active one
     * at index 2, the target is index (2+1)%3 = 0.
     */
    void nextProfile() {
        clamp();
        List<String> names = new ArrayList<>(profiles.keySet());
        if (names.isEmpty()) return;
        int index = names.indexOf(activeProfile);
        switchProfile(names.get((index + 1) % names.size()));
    }

    /**
     * NORMAL messages get the caller's fallback. Other priorities parse their validated "#RRGGBB"
     * after the '#' and set the alpha byte, so "#62D5FF" becomes 0xFF62D5FF.
     */
    int priorityColor(MessagePriority priority, int fallback) {
        String hex = switch (priority) {
            case MODERATOR -> moderatorColor;
            case MENTION -> mentionColor;
            case FEATURED -> featuredColor;
            case DONATION -> donationColor;
            case NORMAL -> null;
        };
        return hex == null ? fallback
                : 0xFF000000 | Integer.parseInt(validColor(hex, "#FFFFFF").substring(1), 16);
    }

    int platformColor(Platform platform) {
        String hex = switch (platform) {
            case KICK -> kickColor;
            case YOUTUBE -> youtubeColor;
            case TIKTOK -> tiktokColor;
            case FACEBOOK -> facebookColor;
            case TWITCH -> twitchColor;
        };
        // An invalid stored colour renders as opaque white rather than failing to parse.
        return 0xFF000000 | Integer.parseInt(validColor(hex, "#FFFFFF").substring(1), 16);
    }

    /**
     * In RGB mode the hue completes one cycle every `rgbSeconds`: with 4 seconds and `now % 4000
     * == 1000`, the hue is 0.25 at full saturation and brightness. Otherwise the priority colour
     * is used, falling back to the platform colour.
     */
    int cardColor(MessagePriority priority, Platform platform, long now) {
        if (extra.rgbFrames) return Color.HSBtoRGB(
                (float) ((now % (long) (extra.rgbSeconds * 1000.0D)) / (extra.rgbSeconds * 1000.0D)),
                1.0F, 1.0F);
        int base = priorityColor(priority, platformColor(platform));
        if (priority != MessagePriority.DONATION || !donationGlow) return base;
        int highlight = 0xFF000000 | Integer.parseInt(
                validColor(donationGlowColor, "#FFE68A").substring(1), 16);
        // `blend` swings between 0 and 1 along a sine of `now`/220, a period of about 1.38
        // seconds. Each channel is mixed linearly: at blend 0.5, red 0x80 and 0xFF give (int)
        // 191.5 = 191.
        double blend = 0.5D + 0.5D * Math.sin(now / 220.0D);
        int red = (int) ((base >> 16 & 255) * (1.0D - blend) + (highlight >> 16 & 255) * blend);
        int green = (int) ((base >> 8 & 255) * (1.0D - blend) + (highlight >> 8 & 255) * blend);
        int blue = (int) ((base & 255) * (1.0D - blend) + (highlight & 255) * blend);
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

    /**
     * A non-blank per-platform sound id wins; otherwise the shared `spawnSoundType` is used.
     */
    String spawnSound(Platform platform) {
        String sound = switch (platform) {
            case KICK -> spawnSoundKick;
            case YOUTUBE -> spawnSoundYoutube;
            case TIKTOK -> spawnSoundTiktok;
            case FACEBOOK -> spawnSoundFacebook;
            case TWITCH -> spawnSoundTwitch;
        };
        return sound == null || sound.isBlank() ? spawnSoundType : sound;
    }

    /**
     * A per-platform audio file is tried first. The method returns "" when a per-platform sound id
     * is set, which pairs with `spawnSound` returning that id.
     */
    String spawnWav(Platform platform) {
        String wav = switch (platform) {
            case KICK -> spawnWavKick;
            case YOUTUBE -> spawnWavYoutube;
            case TIKTOK -> spawnWavTiktok;
            case FACEBOOK -> spawnWavFacebook;
            case TWITCH -> spawnWavTwitch;
        };
        if (wav != null && !wav.isBlank()) return wav;
        // A per-platform sound id takes precedence over the shared custom file.
        String sound = switch (platform) {
            case KICK -> spawnSoundKick;
            case YOUTUBE -> spawnSoundYoutube;
            case TIKTOK -> spawnSoundTiktok;
            case FACEBOOK -> spawnSoundFacebook;
            case TWITCH -> spawnSoundTwitch;
        };
        return sound == null || sound.isBlank() ? customSpawnSoundFile : "";
    }

    /**
     * NORMAL messages reuse the shared spawn sound and have no audio file ("" in `priorityWav`).
     */
    String prioritySound(MessagePriority priority) {
        return switch (priority) {
            case MODERATOR -> moderatorSound;
            case MENTION -> mentionSound;
            case FEATURED -> featuredSound;
            case DONATION -> donationSound;
            case NORMAL -> spawnSoundType;
        };
    }

    String priorityWav(MessagePriority priority) {
        return switch (priority) {
            case MODERATOR -> moderatorWav;
            case MENTION -> mentionWav;
            case FEATURED -> featuredWav;
            case DONATION -> donationWav;
            case NORMAL -> "";
        };
    }

    /**
     * The value must be '#' followed by exactly six hex digits. It is stored upper-cased, so
     * "#a970ff" becomes "#A970FF", while "#FFF" or null gives the fallback.
     */
    private static String validColor(String value, String fallback) {
        return value != null && value.matches("#[0-9a-fA-F]{6}")
                ? value.toUpperCase(Locale.ROOT) : fallback;
    }

    /**
     * Takes a lower-case "namespace:path" id and stores it trimmed.
     * "minecraft:block.note_block.pling" passes; an upper-case letter or a missing colon gives the
     * fallback.
     */
    private static String validSound(String value, String fallback) {
        return value != null && value.trim().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                ? value.trim() : fallback;
    }

    /**
     * The entry is validated before `clamp`, so an invalid input changes nothing. After `clamp` a
     * duplicate key or an eleventh channel is rejected with false. A successful add also switches
     * quick-channel mode on. Nothing is saved here.
     */
    boolean addDirectChannel(String platform, String name) {
        DirectChannelEntry entry = DirectChannelEntry.of(platform, name);
        if (entry == null) return false;
        clamp();
        if (directChannels.stream().anyMatch(existing -> existing.key().equals(entry.key()))) return false;
        if (directChannels.size() >= 10) return false;
        directChannels.add(entry);
        quickChannelMode = true;
        return true;
    }

    /**
     * Lookup order: the per-platform custom file, then the shared custom file, then the bundled
     * file for that platform if bundled particles are on, otherwise "".
     */
    String particleFile(Platform platform) {
        String selected = customParticleFile(platform);
        if (!selected.isBlank()) return selected;
        return bundledParticles ? CustomEffects.bundledName(platform) : "";
    }

    private String customParticleFile(Platform platform) {
        String selected = switch (platform) {
            case KICK -> customParticleKickFile;
            case YOUTUBE -> customParticleYoutubeFile;
            case TIKTOK -> customParticleTiktokFile;
            case FACEBOOK -> customParticleFacebookFile;
            case TWITCH -> customParticleTwitchFile;
        };
        // A blank per-platform choice falls back to the shared choice, which may itself be blank.
        return selected.isBlank() ? customParticleFile : selected;
    }

    /**
     * A user-chosen custom particle beats every featured-streamer match. The streamer checks run
     * in a fixed order, each gated by its own flag, and the first match wins. The first check
     * returns the pluma constant rather than the white-crow one.
     */
    String particleFile(ChatMessage message) {
        String selected = customParticleFile(message.platform());
        if (!selected.isBlank()) return selected;
        if (whiteCrowParticle && FeaturedStreamer.matchesWhiteCrow(message)) {
            return FeaturedStreamer.CROW_PLUMA_PARTICLE;
        }
        if (chiibritaParticle && FeaturedStreamer.matchesChiibrita(message)) {
            return FeaturedStreamer.CHIIBRITA_PARTICLE;
        }
        if (multimexParticle && FeaturedStreamer.matchesMultimex(message)) {
            return FeaturedStreamer.MULTIMEX_PARTICLE;
        }
        if (panflinaParticle && FeaturedStreamer.matchesPanflina(message)) {
            return FeaturedStreamer.PANFLINA_PARTICLE;
        }
        if (tecnikeroParticle && FeaturedStreamer.matchesTecnikero(message)) {
            return FeaturedStreamer.TECNIKERO_PARTICLE;
        }
        return particleFile(message.platform());
    }

    /**
     * Featured-streamer constants are kept word for word because they are not plain file names.
     * Every other value goes through `CustomEffects.fileName` with a ".png" suffix.
     */
    private static String particleChoice(String value) {
        return FeaturedStreamer.WHITE_CROW_PARTICLE.equals(value)
                || FeaturedStreamer.CROW_PLUMA_PARTICLE.equals(value)
                || FeaturedStreamer.CHIIBRITA_PARTICLE.equals(value)
                || FeaturedStreamer.MULTIMEX_PARTICLE.equals(value)
                || FeaturedStreamer.PANFLINA_PARTICLE.equals(value)
                || FeaturedStreamer.TECNIKERO_PARTICLE.equals(value)
                ? value : CustomEffects.fileName(value, ".png");
    }

    /**
     * The dispersion is parsed again from its stored name, which `clamp` keeps valid.
     */
    CustomEffects.ParticleSettings particleSettings() {
        return new CustomEffects.ParticleSettings(
                customParticleBrightness, customParticleSaturation,
                customParticleHue, customParticleOpacity, customParticleGlow,
                customParticleSize, customParticleLifetime, customParticleSpeed,
                customParticleExpansion, customParticleGravity,
                ParticleDispersion.parse(particleDispersion));
    }

    /**
     * A non-finite value takes the fallback rather than a bound: (NaN, 0, 1, 0.82) gives 0.82,
     * while (1.7, 0, 1, 0.82) gives 1.0.
     */
    private static double finiteRange(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }

    /**
     * An unknown key removes nothing. Emptying the list also clears `quickChannelName`, so `clamp`
     * has no legacy name to turn back into a channel.
     */
    void removeDirectChannel(String key) {
        directChannels.removeIf(entry -> entry.key().equals(key));
        if (directChannels.isEmpty()) {
            quickChannelMode = false;
            quickChannelName = "";
        }
    }

    /**
     * A missing file, or JSON that parses to null, produces defaults that are saved at once. A
     * read or parse error is logged and returns defaults without saving, so the unreadable file
     * stays on disk.
     */
    static ModConfig load() {
        try {
            Path path = path();
            if (Files.exists(path)) {
                String json = Files.readString(path, StandardCharsets.UTF_8);
                ModConfig config = GSON.fromJson(json, ModConfig.class);
                if (config != null) {
                    // Files written before the physics defaults version existed drop kept thrown cards.
                    if (!JsonParser.parseString(json).getAsJsonObject().has("physicsDefaultsVersion")) {
                        config.keepThrownCards = false;
                        if (config.profiles != null) {
                            for (VisualProfile profile : config.profiles.values()) {
                                if (profile != null) profile.keepThrownCards = false;
                            }
                        }
                    }
                    // Stamping the current version means the next save writes the key, so the
                    // thrown-card reset applies only once.
                    config.physicsDefaultsVersion = 2;
                    config.clamp();
                    return config;
                }
            }
        } catch (Exception ex) {
            FloatNoteClient.LOGGER.warn("No se pudo leer la configuración", ex);
            return new ModConfig();
        }
        ModConfig config = new ModConfig();
        config.save();
        return config;
    }

    /**
     * Logs and swallows I/O failures. `saveChecked` is for callers that must know whether the
     * write succeeded.
     */
    void save() {
        try {
            saveChecked();
        } catch (IOException ex) {
            FloatNoteClient.LOGGER.error("No se pudo guardar la configuración", ex);
        }
    }

    void saveChecked() throws IOException {
        // Clamping, then snapshotting the active profile, makes the saved profile match the
        // top-level fields written beside it.
        clamp();
        profiles.put(activeProfile, VisualProfile.from(this));
        Path path = path();
        Files.createDirectories(path.getParent());
        // Write the complete document to a sibling temporary file and replace
        // the original atomically where the file system allows it.
        Path temp = Files.createTempFile(path.getParent(),
                "chats-flotantes-3d-", ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(this), StandardCharsets.UTF_8);
            try {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing.
            // After a failed write or move it removes the leftover file.
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Every instance field, including the nested groups and the profiles map, is replaced with the
     * value from a fresh instance. The profiles therefore start empty, and the final `clamp`
     * rebuilds the built-in ones from the defaults.
     */
    void resetAll() {
        ModConfig defaults = new ModConfig();
        for (Field field : ModConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try { field.set(this, field.get(defaults)); }
            catch (IllegalAccessException ex) {
                throw new IllegalStateException("No se pudo restaurar " + field.getName(), ex);
            }
        }
        clamp();
    }

    /**
     * Restores one field to its default. A name starting with "extra." loses those six characters
     * and targets the current `extra` group, so "extra.rgbFrames" resets `rgbFrames`. Any other
     * name is a top-level field. An unknown or static name throws `IllegalArgumentException`.
     * `clamp` is not run here.
     */
    void resetField(String name) {
        try {
            if (name.startsWith("extra.")) {
                Field field = AdvancedOptions.class.getDeclaredField(name.substring(6));
                if (Modifier.isStatic(field.getModifiers())) throw new IllegalArgumentException(name);
                field.set(extra, field.get(new AdvancedOptions()));
                return;
            }
            Field field = ModConfig.class.getDeclaredField(name);
            if (Modifier.isStatic(field.getModifiers())) throw new IllegalArgumentException(name);
            field.set(this, field.get(new ModConfig()));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Ajuste no encontrado: " + name, ex);
        }
    }
}
