// Stand-in for Minecraft's damage source: a damage type and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return tag.contains(type.identifier());
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.identifier() + ")";
    }
}
