// Stand-in for Minecraft's loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    private LootContextParams() {}

    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>("this_entity");
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin");
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = new LootContextParam<>("damage_source");
}
