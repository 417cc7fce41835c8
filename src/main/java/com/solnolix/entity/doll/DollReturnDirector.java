package com.solnolix.entity.doll;

import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.registry.EclipseItems;
import com.solnolix.registry.EclipseSounds;
import com.solnolix.world.EclipseEnding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Brings a player's Doll back when she has been gone long enough. Once a player's doll has manifested,
 * this checks periodically whether she still exists anywhere it can see: as an entity near the player or
 * in any level, carried, lying as an item, or stored in a loaded container. If she is missing for enough
 * consecutive checks, she reappears near the player. Players whose ending is RELEASE are left alone.
 */
public final class DollReturnDirector {
    /**
     * At 40 ticks, one check happens every 2 seconds at 20 ticks per second.
     */
    private static final int CHECK_INTERVAL_TICKS = 40;
    /** How many unbroken checks she must be gone before she returns. 60 × 2s ≈ 2 minutes. */
    private static final int MISSES_BEFORE_RETURN = 60;
    /** Radius around the player searched for her entity. */
    private static final double SCAN_RADIUS = 160.0;
    /** Minimum agitation she returns with. */
    private static final int RETURN_AGITATION = 120;

    private static final String[] RETURN_LINES = {
            "I'm back.",
            "You can't get rid of me.",
            "You thought you were free of me."
    };

    /** playerUUID -> consecutive checks with no doll of theirs anywhere. */
    private final Map<UUID, Integer> misses = new HashMap<>();

    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        // Game time is per level, so a player checks in step with the level they are in.
        if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        if (!state.isDollManifested()) {
            return; // never had her
        }
        // Her miss count is cleared so a later change of ending starts the count from zero.
        if (state.ending() == EclipseEnding.RELEASE) {
            // Whatever she was, she is gone on purpose. Leave her gone.
            misses.remove(player.getUUID());
            return;
        }

        // Is she anywhere near?
        List<DollEntity> owned = level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(SCAN_RADIUS),
                d -> d.isAlive() && !d.isApparition() && player.getUUID().equals(d.getOwnerId()));
        // Any sighting in range resets the count and records where she is.
        if (!owned.isEmpty()) {
            // There should never be more than one — keep the one closest to the player and discard
            // the rest.
            DollEntity keep = owned.get(0);
            if (owned.size() > 1) {
                double best = Double.MAX_VALUE;
                for (DollEntity d : owned) {
                    double s = d.distanceToSqr(player);
                    if (s < best) {
                        best = s;
                        keep = d;
                    }
                }
                // Extra copies are discarded outright, so none of them is saved.
                for (DollEntity d : owned) {
                    if (d != keep) {
                        d.discard();
                    }
                }
            }
            rememberWhereSheIs(state, data, level, keep);
            misses.remove(player.getUUID());
            return;
        }

        // Not within range — but she may be carried.
        if (carryingDoll(player)) {
            misses.remove(player.getUUID());
            return;
        }

        // Not carried either: look for her as an entity, or lying as an item, in every level.
        Predicate<ItemStack> mine = herShell(player.getUUID());
        for (ServerLevel other : level.getServer().getAllLevels()) {
            // Unlike the first scan, this one has no distance limit, but it is still limited to
            // loaded entities.
            List<? extends DollEntity> elsewhere = other.getEntities(EclipseEntities.DOLL.get(), (DollEntity d) -> d.isAlive() && !d.isApparition() && player.getUUID().equals(d.getOwnerId()));
            if (!elsewhere.isEmpty()) {
                // When she is found in another level, the first match is the one recorded.
                rememberWhereSheIs(state, data, other, elsewhere.get(0));
                misses.remove(player.getUUID());
                return;
            }
            // An item of hers lying in the world counts as her being here.
            boolean itemForm = !other.getEntities(EntityTypeTest.forClass(ItemEntity.class),
                    e -> mine.test(e.getItem())).isEmpty();
            if (itemForm) {
                misses.remove(player.getUUID());
                return;
            }
        }

        // Stored in a loaded container near the player or near where she was last seen.
        if (storedNearby(player, level, state)) {
            misses.remove(player.getUUID());
            return;
        }

        // If the place she was last seen is not loaded, her absence cannot be judged; wait.
        GlobalPos lastSeen = state.dollLastSeen();
        if (lastSeen != null) {
            ServerLevel seenIn = level.getServer().getLevel(lastSeen.dimension());
            // An unknown dimension is not treated as unloaded, so counting goes on.
            if (seenIn != null && !seenIn.areEntitiesLoaded(ChunkPos.pack(lastSeen.pos()))) {
                misses.remove(player.getUUID());
                return;
            }
        }
        // Each miss adds one. At 60 misses, 60 × 40 = 2400 ticks, she returns after about two
        // minutes of unbroken absence.
        int absent = misses.merge(player.getUUID(), 1, Integer::sum);
        if (absent < MISSES_BEFORE_RETURN) {
            return;
        }

        // Any sighting between checks resets the count, so the misses must be consecutive.
        if (returnNear(player, level, data, state)) {
            misses.remove(player.getUUID());
            String line = RETURN_LINES[player.getRandom().nextInt(RETURN_LINES.length)];
            player.sendSystemMessage(Component.literal(line)
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    EclipseSounds.DOLL_MUSICBOX_WIND.get(), SoundSource.HOSTILE, 0.8F, 1.0F);
        }
        // If we could not find somewhere to put her, the miss count stays high and we try again next
        // pass rather than giving up.
    }

    /**
     * Counts live only in memory and are dropped at logout, so a rejoining player starts at zero.
     */
    public void onLogout(ServerPlayer player) {
        misses.remove(player.getUUID());
    }

    private static void rememberWhereSheIs(PlayerEclipseState state, EclipseSavedData data,
            ServerLevel level, DollEntity doll) {
        state.setDollLastSeen(GlobalPos.of(level.dimension(), doll.blockPosition()));
        data.setDirty();
    }

    /** Whether the player is carrying a doll item of theirs, as judged by {@link StoredItemCensus#carried}. */
    private boolean carryingDoll(ServerPlayer player) {
        return StoredItemCensus.carried(player, herShell(player.getUUID()));
    }

    /**
     * Whether a doll item of theirs is stored in a loaded container near the player, or near the place
     * she was last seen.
     */
    private boolean storedNearby(ServerPlayer player, ServerLevel level, PlayerEclipseState state) {
        Predicate<ItemStack> mine = herShell(player.getUUID());
        // This searches around the player's chunk first, then around her last-seen chunk.
        if (StoredItemCensus.inLoadedContainersNear(level, player.chunkPosition(), mine)) {
            return true;
        }
        GlobalPos lastSeen = state.dollLastSeen();
        if (lastSeen == null) {
            return false;
        }
        // A dimension that no longer exists counts as not stored.
        ServerLevel seenIn = level.getServer().getLevel(lastSeen.dimension());
        return seenIn != null && StoredItemCensus.inLoadedContainersNear(seenIn,
                ChunkPos.containing(lastSeen.pos()), mine);
    }

    /** Matches doll items bound to this player, or not bound to anyone. */
    private static Predicate<ItemStack> herShell(UUID player) {
        // Any doll item with no owner matches, so it counts as hers for every player.
        return stack -> {
            if (!stack.is(EclipseItems.DOLL.get())) {
                return false;
            }
            UUID bound = DollItem.readOwner(stack);
            return bound == null || bound.equals(player);
        };
    }

    /**
     * Tries up to ten random spots 3–6 blocks from the player for a place to stand her, and spawns her
     * there bound to the player.
     */
    private boolean returnNear(ServerPlayer player, ServerLevel level, EclipseSavedData data,
            PlayerEclipseState state) {
        // Each try picks a random angle and a distance of 3 to 6 blocks; after ten failures she
        // does not return this pass.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = 3.0 + player.getRandom().nextDouble() * 3.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);

            int y = Integer.MIN_VALUE;
            // The heightmap surface is used only when there is no ceiling and it lies within 12
            // blocks of the player's height.
            if (!level.dimensionType().hasCeiling()) {
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (Math.abs(surface - player.getY()) <= 12.0) {
                    y = surface;
                }
            }
            if (y == Integer.MIN_VALUE) {
                // A ceiling dimension, or a surface too far from where the player stands. Scan downward
                // from just above the player instead: a spot with floor beneath it and room above it.
                int py = Mth.floor(player.getY());
                // The downward scan covers 2 above to 6 below the player's block, so the first
                // valid spot found is the highest one.
                for (int dy = 2; dy >= -6; dy--) {
                    BlockPos c = new BlockPos(x, py + dy, z);
                    if (level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                            && level.getBlockState(c.above()).getCollisionShape(level, c.above()).isEmpty()
                            && !level.getBlockState(c.below()).isAir()
                            && level.getFluidState(c.below()).isEmpty()
                            && level.getFluidState(c).isEmpty()) {
                        y = c.getY();
                        break;
                    }
                }
            }
            if (y == Integer.MIN_VALUE) {
                continue;
            }
            BlockPos pos = new BlockPos(x, y, z);
            // This checks the spot again, because a heightmap Y skips the scan's tests for floor,
            // fluid and room.
            boolean solidBelow = !level.getBlockState(pos.below()).isAir()
                    && level.getFluidState(pos.below()).isEmpty()
                    && level.getFluidState(pos).isEmpty();
            boolean roomHere = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
            if (!solidBelow || !roomHere) {
                continue;
            }

            DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
            if (doll == null) {
                return false;
            }
            doll.snapTo(x + 0.5, y, z + 0.5, player.getRandom().nextFloat() * 360.0F, 0.0F);
            doll.setOwner(player);
            // She returns no calmer than she left: carry her last-known agitation, but never below the
            // return floor.
            int remembered = Math.max(0, state.lastKnownAgitation());
            doll.setAgitation(Math.max(RETURN_AGITATION, remembered));
            level.addFreshEntity(doll);

            // Her spawn spot becomes her last-seen position, so the unloaded-chunk check above has
            // a fresh anchor.
            state.setDollLastSeen(GlobalPos.of(level.dimension(), pos));
            data.setDirty();
            return true;
        }
        return false;
    }
}
