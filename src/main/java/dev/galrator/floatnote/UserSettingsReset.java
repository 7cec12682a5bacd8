/*
 * Resets the stored settings by copying every existing settings file into a new folder under
 * chats-flotantes-3d-backups, then deleting the originals. addRegular gathers the candidates and
 * aborts the reset on a symlink or non-regular entry, so nothing is copied in that case. Each copy
 * is checked byte for byte before any deletion begins. If a deletion fails, the files already
 * removed are copied back from the archive and the first error is rethrown.
 */
package dev.galrator.floatnote;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

final class UserSettingsReset {
  /**
   * Paths are relative to the config directory; entries that don't exist are skipped.
   */
  private static final List<String> FILES = List.of(
      "chats-flotantes-3d.json",
      "chats-flotantes-3d/studio-private.json",
      "chats-flotantes-3d/scenes.json",
      "chats-flotantes-3d/stage-director.json",
      "chats-flotantes-3d/floatnote-adventure.json");

  private UserSettingsReset() {}

  static Path backupAndRemove(Path configDirectory) throws IOException {
    Path root = configDirectory.toAbsolutePath().normalize();
    // Rejecting symlinked folders keeps every copy and delete inside the real config tree.
    if (Files.isSymbolicLink(root) || Files.isSymbolicLink(root.resolve("chats-flotantes-3d")))
      throw new IOException("Carpeta de configuración inválida.");
    List<Path> settings = new ArrayList<>();
    for (String relative : FILES) addRegular(settings, root.resolve(relative));
    Path exports = root.resolve("chats-flotantes-3d/profiles");
    if (Files.exists(exports, LinkOption.NOFOLLOW_LINKS)) {
      if (Files.isSymbolicLink(exports) || !Files.isDirectory(exports, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Carpeta de perfiles inválida.");
      try (Stream<Path> files = Files.list(exports)) {
        // Files.list is not recursive, so only direct children of profiles are taken. The
        // extension test ignores case, so "Perfil.JSON" is included too.
        for (Path file : files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")).toList())
          addRegular(settings, file);
      }
    }
    Path backups = root.resolve("chats-flotantes-3d-backups");
    if (Files.isSymbolicLink(backups)) throw new IOException("Carpeta de copias inválida.");
    Files.createDirectories(backups);
    // The name is "reset-", then the local date-time as yyyyMMdd-HHmmss, then eight UUID
    // characters, which keeps two resets within the same second apart; createDirectory fails
    // rather than reusing an existing folder.
    Path archive = backups.resolve("reset-"
        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-"
        + UUID.randomUUID().toString().substring(0, 8));
    Files.createDirectory(archive);
    for (Path file : settings) {
      // The archive mirrors the config layout; for example, chats-flotantes-3d/scenes.json is
      // copied to archive/chats-flotantes-3d/scenes.json.
      Path target = archive.resolve(root.relativize(file));
      Files.createDirectories(target.getParent());
      Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
      // mismatch returns -1 only when both files have identical contents.
      if (Files.mismatch(target, file) != -1L) throw new IOException("No se pudo verificar la copia de " + file.getFileName());
    }
    Files.writeString(archive.resolve("LEEME.txt"),
        "Copia de configuración anterior al restablecimiento de Chats Flotantes 3D.\n"
            + "Para recuperar un ajuste, cierra Minecraft y copia el archivo a la misma ruta relativa dentro de config/.\n"
            + "This folder contains the settings before reset. Close Minecraft before restoring files to config/.\n",
        StandardCharsets.UTF_8);
    // Only the files recorded here are restored on failure; any not yet deleted are still in
    // place.
    List<Path> removed = new ArrayList<>();
    try {
      for (Path file : settings) {
        Files.delete(file);
        removed.add(file);
      }
    } catch (IOException ex) {
      // Put back the files already deleted from the backup copy
      for (Path file : removed) {
        try { Files.copy(archive.resolve(root.relativize(file)), file, StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException restore) { ex.addSuppressed(restore); }
      }
      throw ex;
    }
    return archive;
  }

  /**
   * A missing file is not an error. An existing symlink or directory throws instead of being
   * silently skipped.
   */
  private static void addRegular(List<Path> result, Path file) throws IOException {
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return;
    if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Archivo de configuración inválido: " + file.getFileName());
    result.add(file);
  }
}
