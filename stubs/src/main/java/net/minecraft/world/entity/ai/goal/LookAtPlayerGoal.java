// Stand-in for Minecraft's look-at goal: now and then the mob looks at the nearest entity of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02f) {
            return false;
        }
        // Ignores the mob's current target, which Minecraft's version looks at first when one is
        // set.
        lookAt = mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance),
                        e -> e != mob && e.isAlive()).stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance && lookTime > 0;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
        lookTime--;
    }
}
