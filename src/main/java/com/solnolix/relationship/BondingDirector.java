/*
 * Turns server player ticks and entity interactions into Bonding payments. On each tick, the game
 * time is tested against two intervals. Every 40 ticks, a sleeping player with the doll present is
 * paid for sleeping beside her. Every 600 ticks, an awake player is paid for staying near, but
 * only after moving six blocks since the last such payment, and the quiet check follows. The only
 * state is each player's last payment position, which is dropped on logout.
 */
package com.solnolix.relationship;

import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollItem;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.registry.EclipseItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Bonding events driven by ticks and interaction: staying near her,
 * sleeping beside her, and reaching for her.
 */
public final class BondingDirector {

    private static final int NEAR_INTERVAL_TICKS = 600;  // 30 seconds
    private static final int SLEEP_INTERVAL_TICKS = 40;  // 2 seconds
    private static final double NEAR_RANGE = 12.0;
    /**
     * This value is compared with distSqr, so the six-block threshold is squared. A move of 5
     * blocks gives 25, which is below 36 and pays nothing.
     */
    private static final double MOVED_ENOUGH_SQR = 6.0 * 6.0;

    /** Position of each player's last near-her payment. */
    private final Map<UUID, BlockPos> lastNearAt = new HashMap<>();

    /**
     * Once the entry is gone, the first near-her payment after the player rejoins is not held back
     * by distance.
     */
    public void onLogout(ServerPlayer player) {
        lastNearAt.remove(player.getUUID());
    }

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        long time = level.getGameTime();
        // Since 600 is a multiple of 40, every near-due tick is also sleep-due. Tick 1200 is both,
        // while tick 40 is only sleep-due.
        boolean sleepDue = time % SLEEP_INTERVAL_TICKS == 0L;
        boolean nearDue = time % NEAR_INTERVAL_TICKS == 0L;
        if (!sleepDue && !nearDue) return;
        boolean asleep = player.isSleeping();
        // Awake players stop here on sleep-only ticks. The inventory and entity scans below
        // therefore run every 40 ticks for sleepers and every 600 ticks otherwise.
        if (!nearDue && !asleep) return;
        boolean carrying = carryingHer(player);
        boolean present = carrying || dollNear(player, level);
        if (!present) return;
        // Sleep takes priority. A sleeping player is not paid for staying near on the same tick,
        // and their lastNearAt entry is left unchanged.
        if (asleep) {
            Bonding.sleptBesideHer(player);
            return;
        }
        if (!nearDue) return;
        BlockPos here = player.blockPosition();
        BlockPos last = lastNearAt.get(player.getUUID());
        if (last != null && here.distSqr(last) < MOVED_ENOUGH_SQR) return; // not moved far enough since the last payment
        // The position is recorded before stayedNear runs. It counts even if Bonding pays nothing
        // because the day's allowance is used up.
        lastNearAt.put(player.getUUID(), here);
        Bonding.stayedNear(player, carrying);
        // Near her, but not spoken to today or yesterday.
        long day = Bonding.worldDay(player);
        RelationshipProfile rel =
                EclipseSavedData.get(player)
                        .state(player).relationship();
        // wentUnspokenTo itself only skips if she was spoken to today. This line also skips the
        // case where she was spoken to yesterday.
        if (rel.lastSpokenDay() != day && rel.lastSpokenDay() != day - 1) {
            Bonding.wentUnspokenTo(player);
        }
    }

    /** Reaching for her: a main-hand interaction with your own doll. */
    public void onEntityInteract(
            Player trigger, InteractionHand hand, Entity target, ItemStack stack) {
        if (!(trigger instanceof ServerPlayer player)) return;
        if (hand != InteractionHand.MAIN_HAND) return; // count a reach, not both hands
        if (!(target instanceof DollEntity doll)) return;
        if (doll.isApparition()) return;
        if (doll.isAtShrine()) return;
        if (!player.getUUID().equals(doll.getOwnerId())) return; // only your own doll
        // Any non-empty stack with a food component counts as a gift. Notebook and doll stacks
        // never do.
        boolean food = !stack.isEmpty() && stack.has(DataComponents.FOOD)
                && !stack.is(EclipseItems.NOTEBOOK.get()) && !stack.is(EclipseItems.DOLL.get());
        Bonding.reachedForHer(player, food);
    }

    /** A doll item of yours, or an unclaimed one, in the inventory. */
    private static boolean carryingHer(ServerPlayer player) {
        return player.getInventory().hasAnyMatching(stack -> {
            if (!stack.is(EclipseItems.DOLL.get())) return false;
            UUID owner = DollItem.readOwner(stack);
            return owner == null || owner.equals(player.getUUID());
        });
    }

    private static boolean dollNear(ServerPlayer player, ServerLevel level) {
        // The search box is the player's bounding box grown by 12 blocks on every side, so it
        // covers a box, not a sphere. Unlike onEntityInteract, this check ignores whether the doll
        // is at a shrine.
        var dolls = level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(NEAR_RANGE),
                d -> !d.isApparition() && player.getUUID().equals(d.getOwnerId()));
        return !dolls.isEmpty();
    }
}
