package com.solnolix.registry;

/**
 * Registration entry point. Calls each registry class so that its entries
 * are registered.
 */
public final class EclipseRegistries {

    private EclipseRegistries() {}

    /**
     * Each call forces its class to load, so its static registrations run now rather than on first
     * use elsewhere.
     */
    public static void bootstrap() {
        EclipseItems.register();
        EclipseDataComponents.register();
        EclipseEntities.register();
        EclipseBlocks.register();
        EclipseFeatures.register();
        EclipseSounds.register();
    }
}
