package dev.galrator.floatnote;

import java.util.List;
import java.util.Locale;

/** Ajustes guardados de un GIF o imagen local de la galería. */
final class MediaOption {
    private static final List<String> PLACEMENTS = List.of("DEFAULT", "FLOATING", "HUD", "BOTH", "CINEMA", "OFF");

    boolean favorite;
    String tags = "";
    String folder = "";
    String alias = "";
    double durationSeconds;
    String placement = "DEFAULT";
    double hudX = .5;
    double hudY = .5;
    double worldSide;
    double worldUp;
    double size = 1;
    String sound = "";
    String wav = "";
    double volume = 1;

    MediaOption() {
    }

    /** Acota los rangos y limpia los textos en este mismo objeto; nunca deja valores nulos. */
    MediaOption normalized() {
        tags = ChatMessage.clean(tags, 200);
        folder = ChatMessage.clean(folder, 40);
        String name = alias == null ? "" : alias.trim();
        alias = MediaSource.localName(name) ? name.toLowerCase(Locale.ROOT) : "";
        durationSeconds = AdvancedOptions.range(durationSeconds, 0, 300, 0);
        if (placement == null || !PLACEMENTS.contains(placement)) placement = "DEFAULT";
        hudX = AdvancedOptions.range(hudX, 0, 1, .5);
        hudY = AdvancedOptions.range(hudY, 0, 1, .5);
        worldSide = AdvancedOptions.range(worldSide, -5, 5, 0);
        worldUp = AdvancedOptions.range(worldUp, -4, 4, 0);
        size = AdvancedOptions.range(size, .25, 4, 1);
        String id = sound == null ? "" : sound.trim();
        sound = id.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,100}") ? id : "";
        wav = LocalAudio.fileName(wav);
        volume = AdvancedOptions.range(volume, 0, 1, 1);
        return this;
    }

    /** Ubicación propia, o la global cuando es DEFAULT o no es válida. */
    String effectivePlacement(String defaultPlacement) {
        return placement == null || "DEFAULT".equals(placement) || !PLACEMENTS.contains(placement)
                ? defaultPlacement : placement;
    }

    /** Duración propia en segundos, o la global cuando vale 0. */
    double effectiveDuration(double defaultSeconds) {
        return durationSeconds > 0 ? durationSeconds : defaultSeconds;
    }
}
