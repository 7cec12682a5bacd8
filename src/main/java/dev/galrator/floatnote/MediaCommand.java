package dev.galrator.floatnote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** Comandos de chat {@code !gif nombre} y {@code !imagen nombre}: muestran un archivo de la carpeta de emotes. */
record MediaCommand(Kind kind, String name, String extension) {
    enum Kind { GIF, IMAGE }

    /** Archivo encontrado: {@code name} es la clave de los ajustes (nombre base en minúsculas). */
    record Resolved(String name, String source, String fileName) {}

    /** Devuelve null si el texto no es exactamente {@code !gif nombre} o {@code !imagen nombre[.ext]}. */
    static MediaCommand parse(String chatText) {
        if (chatText == null) return null;
        String[] words = chatText.trim().split("\\s+");
        if (words.length != 2) return null;
        Kind kind = switch (words[0].toLowerCase(Locale.ROOT)) {
            case "!gif" -> Kind.GIF;
            case "!imagen" -> Kind.IMAGE;
            default -> null;
        };
        if (kind == null) return null;
        int dot = words[1].lastIndexOf('.');
        String base = dot < 0 ? words[1] : words[1].substring(0, dot);
        String extension = dot < 0 ? "" : words[1].substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!MediaSource.localName(base) || !extension.isEmpty() && !extensions(kind).contains(extension)) return null;
        return new MediaCommand(kind, base, extension);
    }

    private static List<String> extensions(Kind kind) {
        return kind == Kind.GIF ? List.of("gif") : List.of("png", "jpg", "jpeg", "webp");
    }

    /** Busca el archivo sin distinguir mayúsculas; null si no existe, es un enlace o supera el límite. */
    Resolved resolve(Path folder) {
        if (name == null || name.isBlank() || folder == null) return null;
        List<String> wanted = extension == null || extension.isEmpty() ? extensions(kind) : List.of(extension);
        try {
            Path root = folder.toRealPath();
            List<Path> files;
            try (Stream<Path> list = Files.list(root)) { files = list.sorted().toList(); }
            for (String ext : wanted) for (Path file : files) {
                String fileName = file.getFileName().toString();
                if (!fileName.equalsIgnoreCase(name + "." + ext) || !usable(root, file)) continue;
                return new Resolved(name.toLowerCase(Locale.ROOT), "local:" + fileName, fileName);
            }
        } catch (IOException | RuntimeException ex) { return null; }
        return null;
    }

    private static boolean usable(Path root, Path file) throws IOException {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(file)
                && file.toRealPath().startsWith(root) && FileLimits.accepts(Files.size(file))
                && MediaSource.valid("local:" + file.getFileName());
    }
}
