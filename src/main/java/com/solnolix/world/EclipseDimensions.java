package com.solnolix.world;

import com.solnolix.core.EclipseConstants;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Keys of the dimensions the mod owns.
 */
public final class EclipseDimensions {

    /** The Forgotten Forest dimension. */
    public static final ResourceKey<Level> FORGOTTEN_FOREST = ResourceKey.create(
            Registries.DIMENSION, EclipseConstants.id("forgotten_forest"));

    /**
     * Constants only; never instantiated.
     */
    private EclipseDimensions() {
    }
}
