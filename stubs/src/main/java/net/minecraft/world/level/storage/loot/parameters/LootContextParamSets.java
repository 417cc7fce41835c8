// Stand-in for Minecraft's loot parameter sets.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    private LootContextParamSets() {}

    public static final LootContextParamSet ENTITY = new LootContextParamSet("entity");
}
