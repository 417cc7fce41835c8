// Stand-in for NeoForge's game paths.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    // The game folder is the system property host.gameDir, else the working directory.
    public Path get() {
        Path dir = Path.of(System.getProperty("host.gameDir", ".")).toAbsolutePath().normalize().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }
}
