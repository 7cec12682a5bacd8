package dev.galrator.floatnote;

import java.util.Locale;

/** Un canal directo guardado: plataforma y @usuario. */
final class DirectChannelEntry {
    String platform = "";
    String name = "";

    DirectChannelEntry() {
    }

    /** Entrada normalizada, o null si el nombre no es válido o la plataforma no admite conexión directa. */
    static DirectChannelEntry of(String platform, String name) {
        Platform p = Platform.parse(platform);
        if (p == null || !DirectChannelClient.supports(p) || !ChannelSource.valid(name)) return null;
        DirectChannelEntry entry = new DirectChannelEntry();
        entry.platform = p.name();
        entry.name = ChannelSource.handle(name);
        return entry;
    }

    /** Identidad para evitar duplicados: plataforma y nombre sin distinguir mayúsculas. */
    String key() {
        return platform + ":" + name.toLowerCase(Locale.ROOT);
    }

    String label() {
        Platform p = Platform.parse(platform);
        return (p == null ? platform : p.label) + " @" + name;
    }
}
