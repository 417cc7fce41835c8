// Stand-in for Fabric API's resource loader: reload listeners by pack type, kept in order for the launcher to run, and built-in packs from a mod's resourcepacks/ folder.
package net.fabricmc.fabric.api.resource.v1;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    static {
        for (PackType type : PackType.values()) LOADERS.put(type, new ResourceLoader());
    }

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static ResourceLoader get(PackType type) {
        return LOADERS.get(type);
    }

    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalStateException("Reload listener " + id + " is already registered");
        }
    }

    /** The launcher's view: the listeners registered for the pack type, in registration order. */
    public static Map<Identifier, PreparableReloadListener> reloadListeners(PackType type) {
        return Collections.unmodifiableMap(LOADERS.get(type).listeners);
    }

    /** Offers the mod's resourcepacks/&lt;path&gt; folder as a client pack named by the id; false when the folder is missing. */
    public static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName,
                                              PackActivationType activationType) {
        String folder = "resourcepacks/" + id.getPath();
        // The folder is looked up on this class's loader, not in the given container's own files
        // as Fabric API does.
        ClassLoader loader = ResourceLoader.class.getClassLoader();
        if (container == null || loader.getResource(folder) == null && loader.getResource(folder + "/pack.mcmeta") == null) {
            return false;
        }
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT && Minecraft.getInstance() != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.getResourcePackRepository().addPack(new Pack(id.toString(), Identifier.fromNamespaceAndPath(id.getNamespace(), folder),
                    displayName, PackSource.BUILT_IN, false, Pack.Position.TOP));
            // The stand-in does not remember a player switching a default-enabled pack off.
            if (activationType == PackActivationType.DEFAULT_ENABLED && !mc.options.resourcePacks.contains(id.toString())) {
                mc.options.resourcePacks.add(id.toString());
            }
        }
        return true;
    }
}
