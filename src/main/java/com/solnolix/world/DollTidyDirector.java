package com.solnolix.world;

import com.solnolix.core.EclipseConfig;
import com.solnolix.core.EclipseConstants;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.entity.doll.DollErrand;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * She quietly straightens the chests and barrels near her while her owner is away.
 *
 * <p>Once per day, an idle doll finds a bounded set of chests and barrels around her and walks
 * them over several steps: merging partial stacks, ordering each container by kind, and
 * gathering kinds shared between neighbouring containers. Every step is checked by item tally
 * before and after the write; on any mismatch nothing is kept and tidying is turned off for
 * that player until the server restarts.
 */
public final class DollTidyDirector {

    /** Considered at most this often. */
    private static final int STEP_MIN_TICKS = 60;
    /**
     * Added to the base interval, inclusive, so the next step comes between 60 and 100 ticks
     * later.
     */
    private static final int STEP_JITTER_TICKS = 40;

    /** She only tidies while her owner is at least this far from her. */
    private static final double OWNER_MIN_DISTANCE_SQR = 24.0 * 24.0;
    /** Search radius around her, in blocks. */
    private static final int REACH = 6;
    /** Bounded work per player. */
    private static final int MAX_CONTAINERS = 8;
    /**
     * Each step opens at most this many containers, so a session of 8 takes 4 steps per phase.
     */
    private static final int MAX_TOUCHED_PER_STEP = 2;

    /** How far around the player her dolls are looked for before the wider search. */
    private static final double DOLL_SEARCH_RANGE = 96.0;

    /** How often an away doll is rediscovered across all loaded levels, not merely in the player's own vicinity. */
    private static final int FAR_LOOK_INTERVAL_TICKS = 600;

    /** Shared type test for querying dolls in any level. */
    private static final EntityTypeTest<Entity, DollEntity> ANY_DOLL =
            EntityTypeTest.forClass(DollEntity.class);

    /** Session phases, walked in order. */
    private static final int PHASE_MERGE = 0;
    /**
     * The step code advances the phase by incrementing, so these values must stay consecutive and
     * in the order they run.
     */
    private static final int PHASE_ORDER = 1;
    private static final int PHASE_GATHER = 2;

    /**
     * Per-player tick before which no further step is attempted; onLogout clears it.
     */
    private final Map<UUID, Long> nextStepTick = new HashMap<>();
    /**
     * Per-player tick before which the wide search over all levels is skipped while no session
     * runs; onLogout clears it.
     */
    private final Map<UUID, Long> nextFarLookTick = new HashMap<>();

    /** Last day a session was started for each player; at most one new session starts per day. */
    private final Map<UUID, Long> lastTidyDay = new HashMap<>();

    /** One owner's layout, found once and walked across many steps. */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /** Players whose containers are left alone while this server is up, after a tally mismatch. */
    private final Set<UUID> handsOff = new HashSet<>();

    /**
     * Called every tick for each player; throttled per player, so most calls return after the due
     * check.
     */
    public void onPlayerTick(ServerPlayer player) {
        if (!EclipseConfig.dollTidiesChests()) return;
        UUID id = player.getUUID();
        if (this.handsOff.contains(id)) return;

        ServerLevel playerLevel = player.level();
        long now = playerLevel.getGameTime();
        Long due = this.nextStepTick.get(id);
        if (due != null && now < due) return;
        // The next step is scheduled before the eligibility checks, so a dead, spectating or ended
        // player is also only rechecked every 60 to 100 ticks.
        this.nextStepTick.put(id, now + STEP_MIN_TICKS + player.getRandom().nextInt(STEP_JITTER_TICKS + 1));

        if (!player.isAlive() || player.isSpectator()) return;
        EclipseSavedData saved = EclipseSavedData.get(player);
        EclipseEnding ending = saved.state(player).ending();
        if (ending == EclipseEnding.RELEASE || ending == EclipseEnding.BAD) return;

        // At most one new session per day; a session already in progress carries on.
        long day = Math.max(playerLevel.getOverworldClockTime(), playerLevel.getGameTime()) / 24000L;
        Session session = this.sessions.get(id);
        // A session that is still running ignores the day limit, so one that began before midnight
        // finishes after it.
        if (session == null && this.lastTidyDay.getOrDefault(id, -1L) == day) return;

        DollEntity doll = findIdleDoll(player, now);
        if (doll == null) {
            // No idle doll: any session in progress is dropped.
            this.sessions.remove(id);
            return;
        }

        if (!(doll.level() instanceof ServerLevel serverLevel)) {
            this.sessions.remove(id);
            return;
        }
        if (session == null) {
            List<BlockPos> found = findContainers(serverLevel, doll.blockPosition());
            // No session or day mark is recorded when nothing is found, so the search is tried
            // again on the next step.
            if (found.isEmpty()) return;
            session = new Session(found, serverLevel.dimension(), doll.blockPosition());
            this.sessions.put(id, session);
            // The day is marked only once containers are found, so a day without containers does
            // not use up the daily session.
            this.lastTidyDay.put(id, day);
            EclipseLog.mind("[tidy] she found {} container(s) near {} while {} was away",
                    found.size(), doll.blockPosition(), player.getName().getString());
        } else if (!session.dimension.equals(serverLevel.dimension())
                || session.anchor.distSqr(doll.blockPosition()) > 8.0 * 8.0) {
            // Only tidy around where the session began; another dimension or a moved doll ends it.
            this.sessions.remove(id);
            return;
        }

        step(player, saved, doll, serverLevel, session, day);
    }

    /**
     * handsOff and lastTidyDay are kept on logout, so the tally lock and the daily limit both
     * outlast a reconnect.
     */
    public void onLogout(ServerPlayer player) {
        UUID id = player.getUUID();
        this.nextStepTick.remove(id);
        this.nextFarLookTick.remove(id);
        this.sessions.remove(id);
    }

    private DollEntity findIdleDoll(ServerPlayer player, long now) {
        // Near-field scan first; when she is farther away, a periodic query across all loaded
        // levels still finds her without doing that work on every step.
        List<DollEntity> near = player.level().getEntitiesOfClass(
                DollEntity.class,
                player.getBoundingBox().inflate(DOLL_SEARCH_RANGE),
                d -> player.getUUID().equals(d.getOwnerId()));
        for (DollEntity d : near) if (isIdleAndHerself(d, player)) return d;

        UUID id = player.getUUID();
        Long farDue = this.nextFarLookTick.get(id);
        // Between wide searches, a doll outside the near range counts as absent; a running session
        // searches wide at every step, so only her real absence drops it.
        if (farDue != null && now < farDue && !this.sessions.containsKey(id)) return null;
        this.nextFarLookTick.put(id, now + FAR_LOOK_INTERVAL_TICKS);
        MinecraftServer server = player.level().getServer();
        if (server == null) return null;
        for (ServerLevel other : server.getAllLevels()) {
            ArrayList<DollEntity> found = new ArrayList<>(1);
            // The limit of 1 ends the query at the first match in each level.
            other.getEntities(ANY_DOLL,
                    d -> player.getUUID().equals(d.getOwnerId()) && isIdleAndHerself(d, player),
                    found, 1);
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /**
     * Whether she is free to tidy: alive, owned by this player, herself, not busy, and away
     * from her owner.
     */
    private static boolean isIdleAndHerself(DollEntity doll, ServerPlayer owner) {
        if (!doll.isAlive()) return false;
        if (!owner.getUUID().equals(doll.getOwnerId())) return false;
        if (doll.isApparition()) return false;
        // Tier 3 and above counts as busy.
        if (doll.getDistortionTier() >= 3) return false;
        if (doll.isMonsterPending()) return false;
        if (doll.isDeparting()) return false;
        if (doll.isAtShrine() || doll.isCeremonyActive()) return false;
        EclipseEnding hers = doll.cachedEnding();
        if (hers == EclipseEnding.RELEASE || hers == EclipseEnding.BAD) return false;
        if (isOnErrand(doll)) return false;
        // A waiting doll counts as standing still; otherwise she must have stopped moving.
        if (!doll.isWaiting()) {
            if (!doll.getNavigation().isDone()) return false;
            if (doll.getDeltaMovement().horizontalDistanceSqr() > 1.0e-4) return false;
        }
        // The distance rule holds only within one level; a doll in another dimension always counts
        // as far enough away.
        if (doll.level() == owner.level() && doll.distanceToSqr(owner) < OWNER_MIN_DISTANCE_SQR) return false;
        return true;
    }

    /** Whether an errand is running for her owner. */
    private static boolean isOnErrand(DollEntity doll) {
        UUID owner = doll.getOwnerId();
        MinecraftServer server = doll.level().getServer();
        // Any running errand for this owner keeps every one of the owner's dolls from tidying.
        return owner != null && server != null && DollErrand.isRunning(server, owner);
    }

    private static List<BlockPos> findContainers(ServerLevel level, BlockPos centre) {
        List<BlockPos> out = new ArrayList<>();
        // Scans a 13×13×13 cube and stops at MAX_CONTAINERS, so containers earlier in iteration
        // order win.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-REACH, -REACH, -REACH), centre.offset(REACH, REACH, REACH))) {
            if (out.size() >= MAX_CONTAINERS) break;
            // Unloaded positions are skipped so the scan never loads chunks.
            if (!level.isLoaded(pos)) continue;
            // The iterator reuses one mutable position, so each kept position needs its own
            // immutable copy.
            if (tidyableAt(level, pos) != null) out.add(pos.immutable());
        }
        return out;
    }

    /** The container to touch at pos, or null; checked again before every step. */
    private static BaseContainerBlockEntity tidyableAt(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean chest = state.getBlock() instanceof ChestBlock;
        boolean barrel = state.getBlock() instanceof BarrelBlock;
        if (!chest && !barrel) return null;
        // Open = in use.
        if (barrel && state.getValue(BarrelBlock.OPEN)) return null;
        // A chest with any viewers is treated as in use.
        if (chest && ChestBlockEntity.getOpenCount(level, pos) > 0) return null;

        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || be.isRemoved()) return null;
        if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity)) return null;
        // This cast only binds the variable; the two instanceof checks above already restrict the
        // block entity to chests and barrels.
        if (!(be instanceof BaseContainerBlockEntity container)) return null;
        if (container.getContainerSize() <= 0) return null;
        // Loot that has not been rolled yet stays untouched.
        if (be instanceof RandomizableContainer lootable && lootable.getLootTable() != null) return null;
        // A locked container is never touched.
        if (be.saveWithoutMetadata(level.registryAccess()).contains("lock")) return null;
        return container;
    }

    private void step(ServerPlayer player, EclipseSavedData data, DollEntity doll,
                      ServerLevel level, Session session, long day) {
        UUID id = player.getUUID();
        // The cursor has run past the list, so the next phase starts on this step and the finished
        // phase does no more work.
        if (session.cursor >= session.containers.size()) {
            session.phase++;
            session.cursor = 0;
            // Gathering needs at least two containers.
            if (session.phase == PHASE_GATHER && session.containers.size() < 2) session.phase++;
            if (session.phase > PHASE_GATHER) {
                finish(player, data, doll, level, session, day);
                return;
            }
        }

        List<BlockPos> batch = new ArrayList<>(MAX_TOUCHED_PER_STEP);
        while (session.cursor < session.containers.size() && batch.size() < MAX_TOUCHED_PER_STEP) {
            batch.add(session.containers.get(session.cursor++));
        }

        // Re-check each container right before working on it.
        List<BaseContainerBlockEntity> live = new ArrayList<>(batch.size());
        for (BlockPos pos : batch) {
            BaseContainerBlockEntity c = tidyableAt(level, pos);
            if (c != null) live.add(c);
        }
        // If every container in the batch became invalid, the cursor still moves past them and
        // they are skipped for this phase.
        if (live.isEmpty()) return;

        // Snapshot and fingerprint before anything is written: the fingerprint lets this step
        // back off if a container changed in the meantime.
        List<List<ItemStack>> before = new ArrayList<>(live.size());
        List<Long> fingerprints = new ArrayList<>(live.size());
        Tally expected = new Tally();
        for (BaseContainerBlockEntity c : live) {
            List<ItemStack> slots = snapshot(c);
            before.add(slots);
            fingerprints.add(fingerprint(slots));
            for (ItemStack stack : slots) expected.add(stack);
        }

        // The planned result is built on deep copies, so before stays intact for the comparison
        // and for a rollback.
        List<List<ItemStack>> work = new ArrayList<>(before.size());
        for (List<ItemStack> slots : before) {
            List<ItemStack> copy = new ArrayList<>(slots.size());
            for (ItemStack stack : slots) copy.add(stack.copy());
            work.add(copy);
        }

        switch (session.phase) {
            case PHASE_MERGE:
                for (int i = 0; i < work.size(); i++) merge(work.get(i), live.get(i).getMaxStackSize());
                break;
            case PHASE_ORDER:
                for (List<ItemStack> slots : work) order(slots);
                break;
            case PHASE_GATHER:
                // Gathering pairs only the first two live containers of a batch; a batch of one is
                // just merged and ordered.
                if (work.size() >= 2) {
                    gather(work.get(0), work.get(1), live.get(0).getMaxStackSize(), live.get(1).getMaxStackSize());
                }
                for (int i = 0; i < work.size(); i++) {
                    merge(work.get(i), live.get(i).getMaxStackSize());
                    order(work.get(i));
                }
                break;
            default:
                return;
        }

        // The planned contents must hold exactly the same items as before.
        Tally planned = new Tally();
        for (List<ItemStack> slots : work) for (ItemStack stack : slots) planned.add(stack);
        // The check is made before any write, so a mistake in the plan never reaches the world.
        if (!expected.matches(planned)) {
            EclipseLog.warn("[{}] the doll's tidying did not add up at {} — NOTHING was written, "
                            + "and she will not touch {}'s containers again while this server is up.",
                    EclipseConstants.NAME, doll.blockPosition(), player.getName().getString());
            this.handsOff.add(id);
            this.sessions.remove(id);
            return;
        }

        for (int i = 0; i < live.size(); i++) {
            BaseContainerBlockEntity c = live.get(i);
            // A change made by anything else since the snapshot makes the step back off silently;
            // the cursor has already moved on, so those containers are not retried in this phase.
            if (c.isRemoved() || fingerprint(snapshot(c)) != fingerprints.get(i)) return;
        }

        boolean changed = false;
        for (int i = 0; i < live.size(); i++) if (!same(before.get(i), work.get(i))) changed = true;
        if (!changed) return; // nothing was untidy

        for (int i = 0; i < live.size(); i++) {
            BaseContainerBlockEntity c = live.get(i);
            List<ItemStack> slots = work.get(i);
            // The work list is as long as the snapshot, which holds the container's size, so every
            // slot is overwritten.
            for (int slot = 0; slot < slots.size(); slot++) c.setItem(slot, slots.get(slot));
            c.setChanged();
        }

        // Re-read what was written; on a mismatch the snapshot is put back.
        Tally written = new Tally();
        for (BaseContainerBlockEntity c : live) {
            for (int slot = 0; slot < c.getContainerSize(); slot++) written.add(c.getItem(slot));
        }
        // This re-read catches a container whose setItem changed or capped what it was given.
        if (!expected.matches(written)) {
            for (int i = 0; i < live.size(); i++) {
                BaseContainerBlockEntity c = live.get(i);
                List<ItemStack> slots = before.get(i);
                // The snapshot copies are copied again, so the container never shares stack
                // objects with before.
                for (int slot = 0; slot < slots.size(); slot++) c.setItem(slot, slots.get(slot).copy());
                c.setChanged();
            }
            EclipseLog.warn("[{}] a container disagreed with the doll after the write at {} — the "
                            + "snapshot was put back and tidying is off for {} while this server is up.",
                    EclipseConstants.NAME, doll.blockPosition(), player.getName().getString());
            this.handsOff.add(id);
            this.sessions.remove(id);
            return;
        }
        session.movedSomething = true;
        level.playSound(null, doll.getX(), doll.getY(), doll.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.18F, 1.35F);
    }

    private void finish(ServerPlayer player, EclipseSavedData data, DollEntity doll,
                        ServerLevel level, Session session, long day) {
        // The session is removed before the moved check, so a day on which nothing moved still
        // ends with no session.
        this.sessions.remove(player.getUUID());
        if (!session.movedSomething) return; // nothing was moved, so nothing to remember
        level.playSound(null, doll.getX(), doll.getY(), doll.getZ(),
                SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.35F, 1.0F);
        level.playSound(null, doll.getX(), doll.getY(), doll.getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.2F, 1.15F);
        MemoryManager.record(player, data, "tidied_for_you", MemoryCategory.IMPORTANT,
                "memory.solnolix.tidied_for_you", day, 1.0);
        EclipseLog.mind("[tidy] she finished {} container(s) for {}",
                session.containers.size(), player.getName().getString());
    }

    // --------------------------------------------------------------------------------------------
    // Pure functions of slot lists.
    // --------------------------------------------------------------------------------------------

    /** Top partial stacks up in place. Only ever lowers the number of used slots, never the totals. */
    private static void merge(List<ItemStack> slots, int containerLimit) {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack into = slots.get(i);
            if (into.isEmpty()) continue;
            // The limit is the smaller of the container's and the item's; for example, 16 ender
            // pearls in a 64-slot chest gives 16.
            int cap = Math.min(containerLimit, into.getMaxStackSize());
            for (int j = i + 1; j < slots.size() && into.getCount() < cap; j++) {
                ItemStack from = slots.get(j);
                if (from.isEmpty() || !ItemStack.isSameItemSameComponents(into, from)) continue;
                int moved = Math.min(cap - into.getCount(), from.getCount());
                into.setCount(into.getCount() + moved);
                from.setCount(from.getCount() - moved);
                // A stack emptied by the merge is replaced by the shared EMPTY so later empty
                // checks stay uniform.
                if (from.isEmpty()) slots.set(j, ItemStack.EMPTY);
            }
        }
    }

    /** A fixed, reproducible order: by kind, biggest pile first. */
    private static void order(List<ItemStack> slots) {
        List<ItemStack> kept = new ArrayList<>(slots.size());
        for (ItemStack stack : slots) if (!stack.isEmpty()) kept.add(stack);
        // Sorted by registry key, then largest count first; stacks of the same item with different
        // components may interleave.
        kept.sort(BY_KIND);
        for (int i = 0; i < slots.size(); i++) {
            // Filled slots are packed to the front and the rest are cleared; the list length stays
            // the same.
            slots.set(i, i < kept.size() ? kept.get(i) : ItemStack.EMPTY);
        }
    }

    private static final Comparator<ItemStack> BY_KIND = (a, b) -> {
        int byKind = BuiltInRegistries.ITEM.getKey(a.getItem()).compareTo(BuiltInRegistries.ITEM.getKey(b.getItem()));
        return byKind != 0 ? byKind : Integer.compare(b.getCount(), a.getCount());
    };

    /**
     * For each kind (item and components) found in both lists, the list holding more of it
     * takes the other's share; on a tie, {@code a} takes it.
     */
    private static void gather(List<ItemStack> a, List<ItemStack> b, int limitA, int limitB) {
        List<ItemStack> kinds = new ArrayList<>();
        for (ItemStack stack : a) {
            if (stack.isEmpty()) continue;
            boolean known = false;
            for (ItemStack k : kinds) if (ItemStack.isSameItemSameComponents(k, stack)) { known = true; break; }
            // A count-1 copy serves as the kind key, so changes to the source stack later do not
            // affect it.
            if (!known) kinds.add(stack.copyWithCount(1));
        }
        for (ItemStack kind : kinds) {
            long inA = countOf(a, kind), inB = countOf(b, kind);
            // Only kinds present in both containers move.
            if (inA == 0 || inB == 0) continue;
            // On a tie, a takes b's share.
            if (inA >= inB) handOver(b, a, kind, limitA);
            else handOver(a, b, kind, limitB);
        }
    }

    private static long countOf(List<ItemStack> slots, ItemStack kind) {
        long total = 0;
        for (ItemStack stack : slots) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, kind)) total += stack.getCount();
        }
        return total;
    }

    /** Top up matching stacks THEN fill empties, capped by the HOLDER's limit AND the item's own. */
    private static void handOver(List<ItemStack> from, List<ItemStack> to, ItemStack kind, int toLimit) {
        for (int i = 0; i < from.size(); i++) {
            ItemStack src = from.get(i);
            if (src.isEmpty() || !ItemStack.isSameItemSameComponents(src, kind)) continue;
            for (int j = 0; j < to.size() && !src.isEmpty(); j++) {
                ItemStack dst = to.get(j);
                if (dst.isEmpty() || !ItemStack.isSameItemSameComponents(dst, src)) continue;
                // A destination stack already at or over the limit is skipped rather than shrunk.
                int room = Math.min(toLimit, dst.getMaxStackSize()) - dst.getCount();
                if (room <= 0) continue;
                int moved = Math.min(room, src.getCount());
                dst.setCount(dst.getCount() + moved);
                src.setCount(src.getCount() - moved);
            }
            for (int j = 0; j < to.size() && !src.isEmpty(); j++) {
                if (!to.get(j).isEmpty()) continue;
                int moved = Math.min(Math.min(toLimit, src.getMaxStackSize()), src.getCount());
                // A nonpositive limit ends the fill early; what is left stays in from, so totals
                // are kept.
                if (moved <= 0) break;
                to.set(j, src.copyWithCount(moved));
                src.setCount(src.getCount() - moved);
            }
            if (src.isEmpty()) from.set(i, ItemStack.EMPTY);
        }
    }

    private static List<ItemStack> snapshot(Container container) {
        int size = container.getContainerSize();
        List<ItemStack> slots = new ArrayList<>(size);
        for (int i = 0; i < size; i++) slots.add(container.getItem(i).copy());
        return slots;
    }

    private static long fingerprint(List<ItemStack> slots) {
        // The per-slot index is mixed in, so the same items in different slots give a different
        // fingerprint.
        long hash = 1125899906842597L;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            hash = hash * 31 + i;
            // An empty slot still mixes in a factor, so it differs from a missing slot.
            if (stack.isEmpty()) { hash *= 31; continue; }
            hash = hash * 31 + BuiltInRegistries.ITEM.getId(stack.getItem());
            hash = hash * 31 + stack.getCount();
            hash = hash * 31 + stack.getComponentsPatch().hashCode();
        }
        return hash;
    }

    private static boolean same(List<ItemStack> left, List<ItemStack> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            ItemStack a = left.get(i), b = right.get(i);
            if (a.isEmpty() != b.isEmpty()) return false;
            if (a.isEmpty()) continue;
            if (a.getCount() != b.getCount() || !ItemStack.isSameItemSameComponents(a, b)) return false;
        }
        return true;
    }

    /**
     * What a set of stacks is worth: counts by kind, where a kind is the item together with its
     * data components, compared without using the stacks as map keys.
     */
    private static final class Tally {
        private final List<ItemStack> kinds = new ArrayList<>();
        private final List<Long> counts = new ArrayList<>();

        void add(ItemStack stack) {
            if (stack.isEmpty()) return;
            for (int i = 0; i < this.kinds.size(); i++) {
                if (ItemStack.isSameItemSameComponents(this.kinds.get(i), stack)) {
                    this.counts.set(i, this.counts.get(i) + stack.getCount());
                    return;
                }
            }
            this.kinds.add(stack.copyWithCount(1));
            this.counts.add((long) stack.getCount());
        }

        boolean matches(Tally other) {
            // Kinds with equal counts in a different order still match; each list holds every kind
            // at most once, so comparing sizes plus a one-way lookup is enough.
            if (this.kinds.size() != other.kinds.size()) return false;
            kinds:
            for (int i = 0; i < this.kinds.size(); i++) {
                for (int j = 0; j < other.kinds.size(); j++) {
                    if (ItemStack.isSameItemSameComponents(this.kinds.get(i), other.kinds.get(j))) {
                        if (!this.counts.get(i).equals(other.counts.get(j))) return false;
                        continue kinds;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /** One owner's containers, found once and walked in phases. */
    private static final class Session {
        private final List<BlockPos> containers;
        private final ResourceKey<Level> dimension;
        private final BlockPos anchor;
        private int phase = PHASE_MERGE;
        private int cursor;
        private boolean movedSomething;

        /**
         * The list is kept as given, not copied.
         */
        Session(List<BlockPos> containers,
                ResourceKey<Level> dimension, BlockPos anchor) {
            this.containers = containers;
            this.dimension = dimension;
            this.anchor = anchor.immutable();
        }
    }
}
