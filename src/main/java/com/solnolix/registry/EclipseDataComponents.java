package com.solnolix.registry;

import com.solnolix.platform.EclipsePlatform;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;

/** Custom data components. */
public final class EclipseDataComponents {

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private EclipseDataComponents() {}

    /** The notebook's state, persisted and synced to clients as a compound tag. */
    public static final Supplier<DataComponentType<CompoundTag>> NOTEBOOK_STATE =
            EclipsePlatform.get().register(BuiltInRegistries.DATA_COMPONENT_TYPE, "notebook_state", id ->
                    DataComponentType.<CompoundTag>builder()
                            .persistent(CompoundTag.CODEC)
                            .networkSynchronized(ByteBufCodecs.TRUSTED_COMPOUND_TAG)
                            .build());

    /**
     * Empty on purpose: the static initializer does the registering, so this must be called during
     * bootstrap before NOTEBOOK_STATE is read.
     */
    static void register() {
        // Calling this loads the class, which runs the registrations above.
    }
}
