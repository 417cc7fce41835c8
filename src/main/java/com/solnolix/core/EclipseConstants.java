package com.solnolix.core;

import net.minecraft.resources.Identifier;

/** Shared identifiers and translation roots. */
public final class EclipseConstants {
    public static final String MODID = "solnolix";
    public static final String NAME = "She Remembers";

    /**
     * Roots end with a dot so a key is built by appending, e.g. ENTITY_LINE_ROOT + "x" gives
     * "entity.solnolix.line.x".
     */
    public static final String ENTITY_LINE_ROOT = "entity." + MODID + ".line.";
    public static final String NOTEBOOK_TITLE_ROOT = "notebook." + MODID + ".title.";
    public static final String NOTEBOOK_UI_ROOT = "notebook." + MODID + ".ui.";

    private EclipseConstants() {}

    /**
     * Namespaces any path under MODID, e.g. id("sky") gives solnolix:sky.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
