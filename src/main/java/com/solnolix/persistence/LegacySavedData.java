package com.solnolix.persistence;

import com.solnolix.util.EclipseLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Upgrade path from the 1.21.1 save layout, where each {@link SavedData} was its own flat
 * file in the world's {@code data/} folder.
 *
 * <p>When the data storage has no entry for a type, the type's old flat file
 * ({@code <path>.dat}) is read, loaded from its {@code data} compound and stored, so it is
 * written in the new layout on the next save. Without a flat file a fresh instance is
 * created. The old file is never deleted.
 */
public final class LegacySavedData {

    private LegacySavedData() {}

    public static <T extends SavedData> T computeIfAbsent(
            final MinecraftServer server,
            final SavedDataType<T> type,
            final Function<CompoundTag, T> legacyLoad
    ) {
        final SavedDataStorage storage = server.overworld().getDataStorage();
        // Data already in storage, whether loaded or revived earlier, is returned as is and the
        // flat file is not read again.
        final T cached = storage.get(type);
        if (cached != null) {
            return cached;
        }

        final Path legacy = server.getWorldPath(LevelResource.DATA)
                .resolve(type.id().getPath() + ".dat");
        if (!Files.isRegularFile(legacy)) {
            return storage.computeIfAbsent(type);
        }

        try {
            final CompoundTag root = NbtIo.readCompressed(legacy, NbtAccounter.unlimitedHeap());
            // The old files wrapped the payload in a data compound; a file without one loads as
            // empty data.
            final T revived = legacyLoad.apply(root.getCompoundOrEmpty("data"));
            // Setting the revived data in storage makes the next save write it in the new layout,
            // so the old file is read only until that happens.
            storage.set(type, revived);
            EclipseLog.info("[persistence] Revived {} from its 1.21.1 flat file; it will be"
                    + " re-homed on the next save.", type.id());
            return revived;
        } catch (final Exception e) {
            // Start blank for this session, leave the unreadable file on disk and log it.
            EclipseLog.error("[persistence] Legacy save file for " + type.id()
                    + " exists but could not be read; starting fresh FOR THIS SESSION ONLY (the"
                    + " old file is untouched, and will be retried next boot unless new progress"
                    + " is written over it).", e);
            final T fresh = storage.computeIfAbsent(type);
            // Left clean so the blank instance is not saved unless something changes it.
            fresh.setDirty(false);
            return fresh;
        }
    }
}
