package com.solnolix.platform;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

/** Keys of the vanilla creative tabs the mod adds its items to. */
public final class EclipseTabs {

    /**
     * A key in the minecraft namespace for vanilla's own tab. The mod adds entries to it but
     * creates no tab.
     */
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES =
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("tools_and_utilities"));

    private EclipseTabs() {}
}
