// Stand-in for Minecraft's damage source factory.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() {
        return new DamageSource(DamageTypes.GENERIC, "generic", null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(DamageTypes.MOB_ATTACK, "mob", mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, "player", player);
    }
}
