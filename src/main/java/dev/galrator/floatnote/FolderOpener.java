/*
 * Creates a folder when missing and opens it in the system file browser, choosing explorer.exe,
 * open or xdg-open from the os.name property.
 */
package dev.galrator.floatnote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

final class FolderOpener {
    static Path prepare(Path folder) throws IOException {
        Path absolute=folder.toAbsolutePath().normalize();
        Files.createDirectories(absolute);
        // toRealPath resolves links and needs the folder to exist, which createDirectories has
        // just ensured.
        return absolute.toRealPath();
    }
    static void open(Path folder) throws IOException {
        Path absolute=prepare(folder);
        String os=System.getProperty("os.name","").toLowerCase(Locale.ROOT);
        if(os.contains("win")) new ProcessBuilder("explorer.exe",absolute.toString()).start();
        else if(os.contains("mac")) new ProcessBuilder("open",absolute.toString()).start();
        else new ProcessBuilder("xdg-open",absolute.toString()).start();
    }
}
