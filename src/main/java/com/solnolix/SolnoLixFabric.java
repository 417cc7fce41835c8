package com.solnolix;

import com.mojang.logging.LogUtils;
import com.solnolix.core.EclipseConfigs;
import com.solnolix.core.EclipseConstants;
import com.solnolix.net.EclipseNetwork;
import com.solnolix.platform.EclipseHooks;
import com.solnolix.platform.EclipseHooksFabric;
import com.solnolix.registry.EclipseRegistries;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;

/**
 * The Fabric entrypoint. Registers the content, the configs and the network,
 * then wires the shared platform hooks and their Fabric side.
 */
public final class SolnoLixFabric implements ModInitializer {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        LOGGER.info("[{}] Initialising. Curiosity before fear.", EclipseConstants.NAME);

        // Content is registered first, so the configs, the network and the hooks that follow can
        // refer to registered entries.
        EclipseRegistries.bootstrap();
        EclipseConfigs.bootstrap();
        EclipseNetwork.register();

        // The shared hooks are bootstrapped before their Fabric side registers, so the Fabric
        // listeners find them already set up.
        EclipseHooks.bootstrap();
        EclipseHooksFabric.register();

        LOGGER.info("[{}] Content registered, hooks wired.", EclipseConstants.NAME);
    }
}
