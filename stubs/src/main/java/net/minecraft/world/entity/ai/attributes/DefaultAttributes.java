// Stand-in for Minecraft's default attributes by entity type (the loader's attribute event adds the mod's).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.PIG, animal(10.0, 0.25));
        SUPPLIERS.put(EntityType.COW, animal(10.0, 0.2));
        SUPPLIERS.put(EntityType.MOOSHROOM, animal(10.0, 0.2));
        SUPPLIERS.put(EntityType.SHEEP, animal(8.0, 0.23));
        SUPPLIERS.put(EntityType.CHICKEN, animal(4.0, 0.25));
        // Zombie gets only health and speed here; Minecraft's zombie also has follow range 35,
        // attack damage 3 and armor 2.
        SUPPLIERS.put(EntityType.ZOMBIE, animal(20.0, 0.23));
    }

    private DefaultAttributes() {
    }

    private static AttributeSupplier animal(double health, double speed) {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, health).add(Attributes.MOVEMENT_SPEED, speed).build();
    }

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
