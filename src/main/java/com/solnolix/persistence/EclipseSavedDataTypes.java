/*
 * Builds SavedDataType instances from an id, a factory for a blank instance and a codec, and
 * always attaches the same data-fixer entry.
 */
package com.solnolix.persistence;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Central {@link SavedDataType} construction. Every Eclipse saved-data type shares the
 * {@link DataFixTypes#SAVED_DATA_RANDOM_SEQUENCES} fixer entry.
 */
public final class EclipseSavedDataTypes {

    private EclipseSavedDataTypes() {}

    private static final DataFixTypes FIXER =
            DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES;

    public static <T extends SavedData> SavedDataType<T> of(
            final Identifier id,
            final Supplier<T> constructor,
            final Codec<T> codec
    ) {
        // The supplier makes the blank instance used when storage has nothing to load, while the
        // codec reads and writes the stored compound.
        return new SavedDataType<>(id, constructor, codec, FIXER);
    }
}
