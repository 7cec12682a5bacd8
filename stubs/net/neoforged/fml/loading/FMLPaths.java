// Sustituto de NeoForge (anfitrión) para ejecutar el mod fuera del juego: carpetas del juego. La de configuración
// sale de la propiedad del sistema floatnote.configDir (por defecto run/config) y se crea si falta.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        Path dir = Path.of(System.getProperty("floatnote.configDir", "run/config")).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
