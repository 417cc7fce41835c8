// Stand-in for Minecraft's damage type tags.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    private static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));

    public static final TagKey<DamageType> IS_FIRE = TagKey.declare(DAMAGE_TYPE, "is_fire",
            "in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
    public static final TagKey<DamageType> IS_FREEZING = TagKey.declare(DAMAGE_TYPE, "is_freezing", "freeze");
}
