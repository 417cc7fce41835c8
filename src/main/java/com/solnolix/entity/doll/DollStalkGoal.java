package com.solnolix.entity.doll;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Tier 1–2 behaviour: drift after the Player when out of sight, stand still when watched (the doll only
 * moves when you aren't looking).
 */
public class DollStalkGoal extends Goal {
    private final DollEntity doll;
    private final double speed;
    private final float stopDistance;
    private Player target;

    public DollStalkGoal(DollEntity doll, double speed, float stopDistance) {
        this.doll = doll;
        this.speed = speed;
        this.stopDistance = stopDistance;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * The player we stalk: her owner, if within 48 blocks and not a spectator; otherwise the nearest
     * non-spectator player within 48 blocks.
     */
    private Player findTarget() {
        UUID ownerId = doll.getOwnerId();
        if (ownerId != null) {
            Player owner = doll.level().getPlayerByUUID(ownerId);
            if (owner != null && owner.isAlive() && !owner.isSpectator()
                    && owner.distanceToSqr(doll) <= 48.0 * 48.0) {
                return owner;
            }
        }
        // This fallback can pick a non-owner; a spectator nearest player gives no target rather
        // than the next nearest.
        Player nearest = doll.level().getNearestPlayer(doll, 48.0);
        return nearest != null && !nearest.isSpectator() ? nearest : null;
    }

    @Override
    public boolean canUse() {
        int tier = doll.getDistortionTier();
        // Tiers below 1 and at 3 or above never stalk.
        if (tier < 1 || tier >= 3) {
            return false; // only tiers 1 and 2 stalk
        }
        Player player = findTarget();
        if (player == null) {
            return false;
        }
        target = player;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        int tier = doll.getDistortionTier();
        // Range and spectator state are checked only when the goal starts, so a target who walks
        // beyond 48 blocks is still followed.
        return tier >= 1 && tier < 3 && target != null && target.isAlive();
    }

    @Override
    public void stop() {
        target = null;
        doll.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (target == null) {
            return;
        }
        // She turns to face the player before the waiting check, so she keeps looking even while
        // standing still.
        doll.getLookControl().setLookAt(target, 60.0F, 60.0F);
        if (doll.isWaiting()) {
            // Waiting: stand still, but keep looking at the player.
            return;
        }
        boolean watched = doll.isWatchedBy(target);
        // Squared distances are compared to avoid a square root; a stopDistance of 2 gives a limit
        // of 4.
        boolean farEnough = doll.distanceToSqr(target) > stopDistance * stopDistance;
        if (!watched && farEnough) {
            doll.getNavigation().moveTo(target, speed);
        } else {
            doll.getNavigation().stop();
            // Horizontal velocity is zeroed so she stops dead when watched, instead of sliding;
            // vertical speed is kept so she can still fall.
            doll.setDeltaMovement(0.0, doll.getDeltaMovement().y, 0.0);
        }
    }
}
