/*
 * Gives the game loader's configuration directory.
 */
package dev.galrator.floatnote;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

final class ConfigPaths {
    private ConfigPaths() { }
    static Path configDir() { return FMLPaths.CONFIGDIR.get(); }
}
