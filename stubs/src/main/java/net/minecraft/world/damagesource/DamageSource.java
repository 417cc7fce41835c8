// Stand-in for Minecraft's damage source: a damage type and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, String msgId, Entity causingEntity) {
        this.type = type;
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    /** The line the game shows when this blow kills: death.attack.MSGID, with the killer's name if someone struck. */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        // Unlike Minecraft, no ".player" line from the kill credit and no held-item variant.
        String key = "death.attack." + msgId;
        return causingEntity == null ? Component.translatable(key, killed.getName()) : Component.translatable(key, killed.getName(), causingEntity.getName());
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
