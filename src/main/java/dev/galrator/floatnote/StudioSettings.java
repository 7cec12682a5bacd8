/*
 * Holds the studio's private option groups, reads them from a JSON file in the config directory
 * and writes them back. load falls back to fresh defaults when the file is missing, too large or
 * unreadable, or when parsing yields null. Loading and saving both pass through clamp, which
 * replaces null groups before each group clamps its own values. publicIntelligence returns the
 * intelligence options with both keys removed and replaced by presence flags.
 */
package dev.galrator.floatnote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class StudioSettings {
    IntegrationOptions integration = new IntegrationOptions();
    CognitiveOptions intelligence = new CognitiveOptions();
    VideoOptions video = new VideoOptions();
    FreeVoiceOptions voice = new FreeVoiceOptions();

    static Path file() {
        return ConfigPaths.configDir().resolve("chats-flotantes-3d/studio-private.json");
    }

    static StudioSettings load() {
        try {
            // Files larger than 262,144 bytes are ignored, and defaults are used instead.
            if (Files.exists(file()) && Files.size(file()) <= 262_144) {
                StudioSettings settings = GSON.fromJson(Files.readString(file()), StudioSettings.class);
                if (settings != null) { settings.clamp(); return settings; }
            }
        } catch (Exception ignored) {}
        return new StudioSettings();
    }

    void clamp() {
        // Gson sets a field to null when the JSON holds null for it, so each group is recreated
        // before its own clamp is called.
        if (integration == null) integration = new IntegrationOptions();
        if (intelligence == null) intelligence = new CognitiveOptions();
        if (video == null) video = new VideoOptions();
        integration.clamp(); intelligence.clamp(); video.clamp();
        if (voice == null) voice = new FreeVoiceOptions();
        voice.clamp();
    }

    void save() throws IOException {
        clamp();
        Files.createDirectories(file().getParent());
        // The temporary file is created in the target's own directory so the move can replace the
        // target in one step. Where atomic moves are not supported, a plain replacing move is used
        // instead.
        Path tmp = Files.createTempFile(file().getParent(), "studio-private-", ".tmp");
        // The finally block only removes a file when the write or the move failed, because a
        // successful move leaves no temporary file behind.
        try {
            Files.writeString(tmp, GSON.toJson(this));
            try {
                Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(tmp); }
    }

    JsonObject publicIntelligence() {
        JsonObject object = GSON.toJsonTree(intelligence).getAsJsonObject();
        object.remove("apiKey");
        object.remove("speechKey");
        object.addProperty("hasApiKey", !intelligence.apiKey.isBlank());
        object.addProperty("hasSpeechKey", !intelligence.speechKey.isBlank());
        return object;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
}
