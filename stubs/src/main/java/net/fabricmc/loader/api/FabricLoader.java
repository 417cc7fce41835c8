// Stand-in for Fabric Loader: the game folder (system property host.gameDir), the environment (host.dist) and the mods whose fabric.mod.json is on the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        String dir = System.getProperty("host.gameDir");
        return (dir != null ? Path.of(dir) : Path.of("")).toAbsolutePath();
    }

    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public EnvType getEnvironmentType() {
        return "DEDICATED_SERVER".equals(System.getProperty("host.dist")) ? EnvType.SERVER : EnvType.CLIENT;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            mods = new LinkedHashMap<>();
            try {
                Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
                while (found.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        String id = json.get("id").getAsString();
                        mods.putIfAbsent(id, new ModContainer(id));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return mods;
    }
}
