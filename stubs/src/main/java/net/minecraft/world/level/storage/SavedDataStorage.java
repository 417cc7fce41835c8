// Stand-in for Minecraft's saved data storage: data by type in memory, one file per type under the data folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public SavedDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    private Path fileOf(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /** The data of the type, loaded from its file the first time; null when there is none. */
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData cached = cache.get(type);
        if (cached == null) {
            Path file = fileOf(type);
            if (!Files.isRegularFile(file)) return null;
            try {
                // Reads the compound as it stands and never uses the type's dataFixType, unlike
                // Minecraft, which upgrades older saves first.
                CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
                cached = type.codec().decode(root.getCompoundOrEmpty("data"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
            cache.put(type, cached);
        }
        @SuppressWarnings("unchecked") T t = (T) cached;
        return t;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    /**
     * Writes on the calling thread, unlike Minecraft, which saves in the background and then
     * waits.
     */
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) write(type, data);
        });
    }

    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        CompoundTag root = new CompoundTag();
        @SuppressWarnings("unchecked") T typed = (T) data;
        root.put("data", type.codec().encode(typed));
        try {
            NbtIo.writeCompressed(root, fileOf(type));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + fileOf(type), e);
        }
        data.setDirty(false);
    }
}
