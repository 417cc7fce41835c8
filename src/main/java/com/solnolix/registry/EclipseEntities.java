package com.solnolix.registry;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.platform.EclipsePlatform;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Project Eclipse entity types. {@link #register()} binds their attributes. */
public final class EclipseEntities {

    private EclipseEntities() {}

    /** The doll. Her small body; the monster's larger boxes come from DollEntity itself. */
    public static final Supplier<EntityType<DollEntity>> DOLL = EclipsePlatform.get().register(
            BuiltInRegistries.ENTITY_TYPE, "doll", id -> EntityType.Builder.<DollEntity>of(DollEntity::new, MobCategory.CREATURE)
                    .sized(0.4F, 0.7F)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));

    /**
     * Calling this initialises the class first, so DOLL is already registered when its attributes
     * are bound here.
     */
    static void register() {
        EclipsePlatform.get().registerEntityAttributes(DOLL, DollEntity::createAttributes);
    }
}
