/*
 * Declares the mod's five items as registry suppliers and, once bootstrap calls register(), puts
 * all five in the tools and utilities creative tab. Each factory receives its registry identifier,
 * and props turns that identifier into the item's resource key. The properties therefore carry the
 * same id the item is registered under. Because field initializers run when the class loads, the
 * suppliers already exist before register() passes them to the tab.
 */
package com.solnolix.registry;

import com.solnolix.entity.doll.DollItem;
import com.solnolix.notebook.NotebookItem;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.platform.EclipseTabs;
import com.solnolix.world.ButtonEyeItem;
import com.solnolix.world.EclipseKeyItem;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Project Eclipse items. {@link #register()} adds them to the tools and
 * utilities creative tab.
 */
public final class EclipseItems {

    private EclipseItems() {}

    /**
     * Hands the platform the item registry, the name and the factory, and returns the platform's
     * supplier. Callers reach the item through get().
     */
    private static Supplier<Item> reg(String name, Function<Identifier, Item> factory) {
        return EclipsePlatform.get().register(BuiltInRegistries.ITEM, name, factory);
    }

    /**
     * Setting the key from the identifier passed to the factory keeps each item's properties in
     * step with its registered name. The stacksTo and rarity calls then chain onto these
     * properties.
     */
    private static Item.Properties props(Identifier id) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id));
    }

    /** The journal. Survives fire. */
    public static final Supplier<Item> NOTEBOOK = reg("notebook",
            id -> new NotebookItem(props(id).stacksTo(1).rarity(Rarity.UNCOMMON).fireResistant()));

    /**
     * Every item here stacks to one. Their rarity runs from UNCOMMON up to RARE for the key and
     * EPIC for the button eye.
     */
    public static final Supplier<Item> DOLL = reg("doll",
            id -> new DollItem(props(id).stacksTo(1).rarity(Rarity.UNCOMMON)));

    /** A plain item with no behavior of its own. */
    public static final Supplier<Item> FLASHLIGHT = reg("flashlight",
            id -> new Item(props(id).stacksTo(1).rarity(Rarity.UNCOMMON)));

    public static final Supplier<Item> ECLIPSE_KEY = reg("eclipse_key",
            id -> new EclipseKeyItem(props(id).stacksTo(1).rarity(Rarity.RARE)));

    public static final Supplier<Item> HER_BUTTON_EYE = reg("her_button_eye",
            id -> new ButtonEyeItem(props(id).stacksTo(1).rarity(Rarity.EPIC)));

    /**
     * The supplier is passed to the tab, not its value, so no item is fetched here. The order of
     * the calls is the order the entries are handed to the tab.
     */
    static void register() {
        EclipsePlatform platform = EclipsePlatform.get();
        platform.addToCreativeTab(EclipseTabs.TOOLS_AND_UTILITIES, NOTEBOOK);
        platform.addToCreativeTab(EclipseTabs.TOOLS_AND_UTILITIES, DOLL);
        platform.addToCreativeTab(EclipseTabs.TOOLS_AND_UTILITIES, FLASHLIGHT);
        platform.addToCreativeTab(EclipseTabs.TOOLS_AND_UTILITIES, ECLIPSE_KEY);
        platform.addToCreativeTab(EclipseTabs.TOOLS_AND_UTILITIES, HER_BUTTON_EYE);
    }
}
