package dev.galrator.floatnote;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/** Decide qué orígenes de imagen se pueden cargar: archivos locales de la galería o hosts HTTPS conocidos. */
final class MediaSource {
    private static final Set<String> EXTENSIONS = Set.of("png", "gif", "jpg", "jpeg", "webp");
    // Hosts que produce el propio mod: 7TV, twemoji, emotes de Twitch y Kick, emojis de YouTube
    private static final Set<String> HOSTS = Set.of("cdn.7tv.app", "cdn.jsdelivr.net", "static-cdn.jtvnw.net",
            "files.kick.com", "yt3.ggpht.com");

    private MediaSource() {
    }

    static boolean valid(String source) {
        if (source == null || source.isBlank()) return false;
        if (source.startsWith("local:")) return localFile(source.substring(6));
        if (!source.startsWith("https://")) return false;
        try {
            URI uri = new URI(source);
            String host = uri.getHost();
            if (host == null || uri.getRawUserInfo() != null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return HOSTS.contains(host) || host.endsWith(".ggpht.com");
        } catch (Exception e) {
            return false;
        }
    }

    /** Letras A-Z, números, guion o guion bajo; hasta 64 caracteres. */
    static boolean localName(String name) {
        return name != null && name.matches("[A-Za-z0-9_-]{1,64}");
    }

    /** Nombre local, un punto y una extensión de imagen admitida. */
    static boolean localFile(String file) {
        if (file == null) return false;
        int dot = file.lastIndexOf('.');
        return dot > 0 && localName(file.substring(0, dot))
                && EXTENSIONS.contains(file.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
