package com.solnolix.entity.doll;

import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;
import com.solnolix.relationship.RelationshipManager;
import com.solnolix.relationship.RelationshipStage;
import com.solnolix.util.EclipseLog;
import com.solnolix.world.EclipseEnding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Decides when the doll first appears near a player, and gives the player a
 * new notebook when the old one has been lost.
 *
 * <p>Once the player has played past the first in-game day, she appears on a
 * random roll at each check until she is there. Her first appearance drops
 * the notebook at her feet.
 */
public final class DollDirector {

    /**
     * Every check runs at most once per 100 game ticks (5 seconds at 20 ticks per second).
     */
    private static final int CHECK_INTERVAL_TICKS = 100;

    /** Played ticks after which the first in-game day has passed. */
    private static final long FIRST_NIGHT_PASSED = 24_000;

    /**
     * Consecutive checks the player must be without the notebook before she
     * gives another — 60 × 5s = 5 minutes.
     */
    private static final int NOTEBOOK_MISSES_BEFORE_REGIFT = 60;

    /** Radius in which a loose notebook item still counts as present. */
    private static final double NOTEBOOK_LOOSE_RADIUS = 64.0;

    /**
     * Miss streaks per player; held only in memory, so a restart or logout starts every streak
     * again from zero.
     */
    private final Map<UUID, Integer> notebookMisses = new HashMap<>();

    private static final String[] REWRITE_LINES = {
            "It is gone. I know. I wrote it, so I can write it again.",
            "You lost my words. I made you some more. Do not lose these.",
            "I found the ashes of it. So I sat down and started over.",
    };

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0) return;

        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        if (state.ending() == EclipseEnding.RELEASE) return;

        // Runs before the manifest checks so a lost notebook is restored
        // whether or not the doll is already there.
        restoreLostNotebook(player, level, data, state);

        if (state.isDollManifested()) return;

        if (state.playedTicks() < FIRST_NIGHT_PASSED) return;

        // ~1/6 per check once eligible.
        if (player.getRandom().nextInt(6) != 0) return;

        if (trySpawnNear(player, level)) {
            state.setDollManifested(true);
            data.setDirty();
            // Whole in-game days of the overworld clock at 24,000 ticks a day; a clock time of
            // 50,000 gives day 2.
            long day = level.getOverworldClockTime() / 24_000L;
            RelationshipManager.notice(player, data, day);
            // First appearance opens her observation stage.
            if (state.relationship().stage() == RelationshipStage.DORMANT) {
                RelationshipManager.forceStage(player, data, RelationshipStage.OBSERVATION);
            }
            EclipseLog.mind("{}: the doll has appeared.", player.getName().getString());
        }
    }

    /**
     * Drops a new notebook near her (or the player) once the discovered
     * notebook has been missing for enough consecutive checks.
     */
    private void restoreLostNotebook(ServerPlayer player, ServerLevel level,
                                     EclipseSavedData data, PlayerEclipseState state) {
        if (!state.notebook().isDiscovered()) {
            // Not discovered yet: nothing to restore, so no streak is kept.
            notebookMisses.remove(player.getUUID());
            return;
        }
        // Checks while the player is dead neither count nor reset the streak.
        if (!player.isAlive()) return;
        if (notebookHere(player, level)) {
            notebookMisses.remove(player.getUUID());
            return;
        }
        // Each check without the notebook adds one to the streak; at 60 the regift below fires and
        // the streak starts over from nothing.
        int misses = notebookMisses.merge(player.getUUID(), 1, Integer::sum);
        if (misses < NOTEBOOK_MISSES_BEFORE_REGIFT) return;

        // Cleared before the drop, so the next regift needs another full streak of 60 misses even
        // if this drop is lost at once.
        notebookMisses.remove(player.getUUID());
        ItemStack replacement = new ItemStack(EclipseItems.NOTEBOOK.get());
        DollEntity her = nearestOwnDoll(player, level);
        // Lands at her position when one of the player's own dolls is within 16 blocks, otherwise
        // at the player, raised 0.2 so it does not start inside the floor.
        ItemEntity drop = new ItemEntity(level,
                her != null ? her.getX() : player.getX(),
                (her != null ? her.getY() : player.getY()) + 0.2,
                her != null ? her.getZ() : player.getZ(), replacement);
        drop.setPickUpDelay(10);
        // Never despawns and cannot be destroyed, so a regifted notebook stays until it is picked
        // up.
        drop.setUnlimitedLifetime();
        drop.setInvulnerable(true);
        level.addFreshEntity(drop);
        DollEntity.speak(player, REWRITE_LINES[player.getRandom().nextInt(REWRITE_LINES.length)]);
        data.setDirty();
        EclipseLog.mind("{}: the notebook was gone; she wrote another.", player.getName().getString());
    }

    private static boolean notebookHere(ServerPlayer player, ServerLevel level) {
        // Any stack of the notebook item counts, whichever copy it is.
        Predicate<ItemStack> isBook = s -> s.is(EclipseItems.NOTEBOOK.get());
        // Carried, loose within 64 blocks, or in loaded containers near the player's chunk; any
        // one of these ends the miss streak.
        return StoredItemCensus.carried(player, isBook)
                || StoredItemCensus.looseNear(level, player.blockPosition(), NOTEBOOK_LOOSE_RADIUS, isBook)
                || StoredItemCensus.inLoadedContainersNear(level, player.chunkPosition(), isBook);
    }

    /**
     * Only dolls owned by this player that are not apparitions, within 16 blocks of the bounding
     * box; null when there are none.
     */
    private static DollEntity nearestOwnDoll(ServerPlayer player, ServerLevel level) {
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(16.0),
                d -> !d.isApparition() && player.getUUID().equals(d.getOwnerId()))) {
            double sqr = d.distanceToSqr(player);
            if (sqr < bestSqr) { bestSqr = sqr; best = d; }
        }
        return best;
    }

    public void onLogout(ServerPlayer player) {
        notebookMisses.remove(player.getUUID());
    }

    private boolean trySpawnNear(ServerPlayer player, ServerLevel level) {
        // Dimensions with a ceiling never get her, since the heightmap column there would find the
        // roof rather than open ground.
        if (level.dimensionType().hasCeiling()) return false;
        // Up to 10 random spots; if none fit, the check ends with no doll and she may appear at a
        // later check.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2;
            // Distance 3 to 6 blocks in a random direction around the player.
            double dist = 3.0 + player.getRandom().nextDouble() * 3.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Spots more than 10 blocks above or below the player are skipped, so she does not
            // land on a cliff top far away.
            if (Math.abs(y - player.getY()) > 10) continue;
            BlockPos pos = new BlockPos(x, y, z);
            // Needs a non-air block below that is not a fluid, and no fluid in the spot itself.
            boolean solidBelow = !level.getBlockState(pos.below()).isAir()
                    && level.getFluidState(pos.below()).isEmpty()
                    && level.getFluidState(pos).isEmpty();
            boolean roomHere = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (!solidBelow || !roomHere) continue;

            DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
            // Counts as a failed appearance, so the manifested flag stays unset and later checks
            // try again.
            if (doll == null) return false;
            // Centred on the block with a random facing and level pitch.
            doll.snapTo(x + 0.5, y, z + 0.5, player.getRandom().nextFloat() * 360f, 0f);
            doll.setOwner(player);
            level.addFreshEntity(doll);

            // The notebook is dropped at her feet.
            ItemStack notebook = new ItemStack(EclipseItems.NOTEBOOK.get());
            ItemEntity gift = new ItemEntity(level, x + 0.5, y + 0.2, z + 0.5, notebook);
            gift.setPickUpDelay(10);
            gift.setUnlimitedLifetime();
            gift.setInvulnerable(true);
            level.addFreshEntity(gift);

            player.sendSystemMessage(Component.literal(
                    "Something small is lying at its feet. A notebook.")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return true;
        }
        return false;
    }
}
