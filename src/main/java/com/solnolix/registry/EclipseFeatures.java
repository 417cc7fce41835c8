/*
 * Registers two world generation features that take no configuration and exposes each one as a
 * supplier. Each factory ignores the identifier it is given. The fields are initialized when the
 * class loads, and the empty register() method is what bootstrap calls to load it.
 */
package com.solnolix.registry;

import com.solnolix.platform.EclipsePlatform;
import com.solnolix.world.feature.ForgottenRuinsFeature;
import com.solnolix.world.feature.ForgottenSurfaceFeature;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** Custom world generation features. */
public final class EclipseFeatures {

    private EclipseFeatures() {}

    /**
     * Both features are built with NoneFeatureConfiguration.CODEC, so neither one reads any
     * settings when it is placed.
     */
    public static final Supplier<Feature<NoneFeatureConfiguration>> FORGOTTEN_SURFACE =
            EclipsePlatform.get().register(BuiltInRegistries.FEATURE, "forgotten_surface", id ->
                    new ForgottenSurfaceFeature(NoneFeatureConfiguration.CODEC));

    public static final Supplier<Feature<NoneFeatureConfiguration>> FORGOTTEN_RUINS =
            EclipsePlatform.get().register(BuiltInRegistries.FEATURE, "forgotten_ruins", id ->
                    new ForgottenRuinsFeature(NoneFeatureConfiguration.CODEC));

    static void register() {
        // Calling this loads the class, which runs the registrations above.
    }
}
