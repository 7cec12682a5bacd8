package dev.galrator.floatnote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

/** Galería de GIF e imágenes locales: lista, filtros y comandos de chat. */
final class MediaCatalog {
    /** {@code problem} vacío cuando el archivo se puede usar; si no, el motivo que se muestra en la miniatura. */
    record Item(String name, String file, String source, String problem) {}

    private static final Set<String> EXTENSIONS = Set.of("png", "gif", "jpg", "jpeg", "webp");

    private MediaCatalog() {}

    static List<Item> list() {
        try {
            Files.createDirectories(ChatMedia.folder());
            try (Stream<Path> files = Files.list(ChatMedia.folder())) {
                return files.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> EXTENSIONS.contains(extension(path.getFileName().toString())))
                        .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))
                        .limit(256).map(MediaCatalog::item).toList();
            }
        } catch (IOException | RuntimeException ex) {
            return List.of();
        }
    }

    private static Item item(Path path) {
        String file = path.getFileName().toString();
        String name = file.substring(0, file.lastIndexOf('.')).toLowerCase(Locale.ROOT);
        String problem = "";
        try {
            if (!MediaSource.valid("local:" + file)) problem = "Nombre no válido: usa letras A-Z, números, guion o guion bajo";
            else if (!FileLimits.accepts(Files.size(path))) problem = "Supera el límite configurado de " + FileLimits.megabytes() + " MB";
        } catch (IOException ex) { problem = "No se pudo leer el archivo"; }
        return new Item(name, file, "local:" + file, problem);
    }

    private static String extension(String file) {
        int dot = file.lastIndexOf('.');
        return dot <= 0 ? "" : file.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static List<String> folders(Map<String, MediaOption> options) {
        if (options == null) return List.of();
        return options.values().stream().filter(Objects::nonNull).map(option -> option.folder.trim())
                .filter(folder -> !folder.isEmpty()).distinct().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /** Busca por nombre, archivo, alias, etiquetas o comando; carpeta vacía = todas. */
    static List<Item> filter(List<Item> items, Map<String, MediaOption> options, String query, String folder,
                             boolean favoritesOnly) {
        String wanted = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String inFolder = folder == null ? "" : folder.trim();
        return items.stream().filter(item -> {
            MediaOption option = options == null ? null : options.get(item.name());
            if (favoritesOnly && (option == null || !option.favorite)) return false;
            if (!inFolder.isEmpty() && (option == null || !inFolder.equals(option.folder.trim()))) return false;
            if (wanted.isEmpty()) return true;
            String text = String.join("\n", item.name(), item.file(), command(item, option),
                    option == null ? "" : option.alias, option == null ? "" : option.tags);
            return text.toLowerCase(Locale.ROOT).contains(wanted);
        }).toList();
    }

    /** Comando que se muestra y se copia: {@code !gif} para .gif, {@code !imagen} para el resto. */
    static String command(Item item, MediaOption option) {
        String name = option == null || option.alias.isBlank() ? item.name() : option.alias.trim();
        return (item.file().toLowerCase(Locale.ROOT).endsWith(".gif") ? "!gif " : "!imagen ") + name;
    }

    /**
     * Traduce un alias al nombre del archivo. Un único alias coincidente gana; si varios coinciden, devuelve null
     * (los alias repetidos no se ejecutan); sin coincidencias, devuelve lo escrito para que el nombre original valga.
     */
    static String resolveName(String typed, Map<String, MediaOption> options) {
        if (typed == null || options == null) return typed;
        String match = null;
        for (Map.Entry<String, MediaOption> entry : options.entrySet()) {
            MediaOption option = entry.getValue();
            if (option == null || option.alias.isBlank() || !option.alias.trim().equalsIgnoreCase(typed.trim())) continue;
            if (match != null) return null;
            match = entry.getKey();
        }
        return match == null ? typed : match;
    }
}
