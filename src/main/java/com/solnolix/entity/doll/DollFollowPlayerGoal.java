/*
 * Paths the doll toward its owner, or failing that the nearest player, once it is farther off than
 * startDistance. It keeps doing so until the doll is within stopDistance, the path is done or the
 * target dies. canUse picks and stores the target, tick looks at it and re-paths, and stop clears
 * the target and halts navigation.
 */
package com.solnolix.entity.doll;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;

/**
 * Follow the doll's owner, or the nearest player when the owner is not close by. Stands down while
 * the doll is waiting, distorted, or already close enough that idling in place reads better than
 * shuffling.
 */
public class DollFollowPlayerGoal extends Goal {
    private final DollEntity doll;
    private final double speed;
    private final float stopDistance;
    private final float startDistance;
    private final PathNavigation navigation;

    private Player target;

    private int recalcCooldown;

    public DollFollowPlayerGoal(DollEntity doll, double speed, float stopDistance, float startDistance) {
        this.doll = doll;
        this.speed = speed;
        this.stopDistance = stopDistance;
        this.startDistance = startDistance;
        this.navigation = doll.getNavigation();
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * The owner counts only when alive and within 32 blocks (compared squared, as 1024); otherwise
     * the nearest player within 32 blocks is taken, which may be null.
     */
    private Player findTarget() {
        UUID ownerId = doll.getOwnerId();
        if (ownerId != null) {
            Player owner = doll.level().getPlayerByUUID(ownerId);
            if (owner != null && owner.isAlive() && owner.distanceToSqr(doll) <= 32.0 * 32.0) {
                return owner;
            }
        }
        // No owner within reach: fall back to whoever is nearest.
        return doll.level().getNearestPlayer(doll, 32.0);
    }

    @Override
    public boolean canUse() {
        if (doll.isWaiting()) {
            return false;
        }
        if (doll.getDistortionTier() > 0) {
            return false;
        }
        Player player = findTarget();
        if (player == null || player.isSpectator()) {
            return false;
        }
        // Already closer than startDistance, so there is no need to move.
        if (doll.distanceToSqr(player) < startDistance * startDistance) {
            return false;
        }
        this.target = player;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (doll.isWaiting()) {
            return false;
        }
        if (doll.getDistortionTier() > 0) {
            return false;
        }
        // A finished or failed path ends the goal, and canUse must pick a target again.
        if (navigation.isDone()) {
            return false;
        }
        if (target == null || !target.isAlive()) {
            return false;
        }
        return doll.distanceToSqr(target) > stopDistance * stopDistance;
    }

    @Override
    public void start() {
        recalcCooldown = 0;
    }

    @Override
    public void stop() {
        target = null;
        navigation.stop();
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        doll.getLookControl().setLookAt(target, 10.0F, doll.getMaxHeadXRot());
        // start zeroes the cooldown so the first tick paths at once; after that the path is
        // refreshed every ten ticks to follow a moving target.
        if (--recalcCooldown <= 0) {
            recalcCooldown = 10;
            navigation.moveTo(target, speed);
        }
    }
}
