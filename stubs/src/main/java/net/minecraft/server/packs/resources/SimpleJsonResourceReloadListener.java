// Stand-in for Minecraft's JSON reload listener: reads the converter's files, decodes each, hands them to apply.
package net.minecraft.server.packs.resources;

import com.mojang.serialization.Codec;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    @Override
    public void reload(ResourceManager resourceManager) {
        Map<Identifier, T> values = new HashMap<>();
        lister.listMatchingResources(resourceManager).forEach((file, resource) -> {
            try (InputStream in = resource.open()) {
                // The stand-in's codecs hold JSON as a string tag of its text.
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                values.put(lister.fileToId(file), codec.decode(StringTag.valueOf(text)));
            } catch (IOException | RuntimeException e) {
                // A bad file is reported on standard error and skipped, while Minecraft reports it
                // through its logger; the other files still load.
                System.err.println("Couldn't parse data file " + file + ": " + e);
            }
        });
        apply(values, resourceManager, ProfilerFiller.EMPTY);
    }

    protected abstract void apply(Map<Identifier, T> values, ResourceManager resourceManager, ProfilerFiller profiler);
}
