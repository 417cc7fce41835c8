package com.solnolix;

import com.mojang.logging.LogUtils;
import com.solnolix.client.ClientSetupFabric;
import com.solnolix.client.EclipseClientHooks;
import com.solnolix.core.EclipseConstants;
import com.solnolix.platform.EclipseClientHooksFabric;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.platform.EclipsePlatformFabric;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;

/**
 * The Fabric CLIENT entrypoint. Kept separate so that client-only code stays
 * out of the common entrypoint.
 */
public final class SolnoLixFabricClient implements ClientModInitializer {

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        // The shared client hooks are bootstrapped before their Fabric side and the client setup
        // register against them.
        EclipseClientHooks.bootstrapClient();
        // The payload receivers of the client side, declared by the common entrypoint.
        ((EclipsePlatformFabric) EclipsePlatform.get()).registerClientReceivers();
        EclipseClientHooksFabric.register();
        ClientSetupFabric.register();
        // Logged last, so this line only appears once every client registration above has
        // returned.
        LOGGER.info("[{}] Client ready. Press V to speak to her.", EclipseConstants.NAME);
    }
}
