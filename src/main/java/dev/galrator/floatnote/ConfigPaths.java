package dev.galrator.floatnote;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

final class ConfigPaths {
    private ConfigPaths() { }
    static Path configDir() { return FMLPaths.CONFIGDIR.get(); }
}
