// Stand-in for Minecraft's registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.storage.loot.LootTable;

public final class Registries {
    private Registries() {}

    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<Feature<?>>> FEATURE = key("worldgen/feature");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = key("data_component_type");
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = key("creative_mode_tab");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<LootTable>> LOOT_TABLE = key("loot_table");

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(path));
    }
}
