// Stand-in for the game's entity renderer factories, by entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private EntityRenderers() {
    }

    /** Every registered renderer, for the launcher's frame. */
    public static Map<EntityType<?>, EntityRendererProvider<?>> providers() {
        return PROVIDERS;
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }
}
