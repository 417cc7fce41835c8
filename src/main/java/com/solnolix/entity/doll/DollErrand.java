/*
 * Sends the doll away on a timed fetch and brings a fresh doll body back beside its owner with the
 * haul. begin records an Errand in the per-owner Ledger with no return time set. beginAway, called
 * once the doll has set off, starts the clock from overworld game time and marks the doll as last
 * seen far off. The Director, ticked per player, waits until the errand is due and then runs
 * comeHome, which spawns the doll near the player, hands over the goods and speaks. recall and
 * cancel cut an errand short, an errand that never got under way goes stale and is dropped, and
 * the owner's trust plus attachment (bond) enlarges the haul and shortens the trip.
 */
package com.solnolix.entity.doll;

import com.mojang.serialization.Codec;
import com.solnolix.core.EclipseConstants;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.EclipseSavedDataTypes;
import com.solnolix.persistence.LegacySavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.registry.EclipseEntities;
import com.solnolix.relationship.RelationshipPillar;
import com.solnolix.relationship.RelationshipProfile;
import com.solnolix.world.EclipseEnding;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Errands: the doll walks off to fetch wood, stone, iron or food and, after a trip that trust
 * shortens, comes back near its owner with what it found. Outstanding errands are kept per owner
 * in a saved ledger and resolved by the {@link Director}.
 */
public final class DollErrand {

    /** How often the director looks at an owner's errand, in ticks. */
    private static final int CHECK_INTERVAL_TICKS = 40;

    /** An errand that never got under way is dropped after this many ticks. */
    private static final int STALE_LEAVING_TICKS = 2400;

    /** How far away the doll is marked as last seen while it is off on an errand. */
    private static final int OFF_TO_WORK = 4096;

    private DollErrand() {}

    /**
     * Memory recorded on the returned doll with weight 1.5 after a completed errand; a recalled
     * errand records none.
     */
    private static final String MEMORY_ID = "went_for_you";
    private static final String MEMORY_KEY = "memory.solnolix.went_for_you";

    /**
     * Return lines for an errand whose requested amount was clamped down; comeHome prefers
     * RECALLED_LINES over these, and these over the kind's own return lines.
     */
    private static final String[] ASKED_TOO_MUCH_LINES = {"You asked for more than I can hold. This is what my arms would take.",
        "I could not carry all of it. I am small. I did try.",
        "That was more than there is of me. This is the most of it I could hold."};
    /**
     * Spoken by recall when the errand is called off before the doll has left.
     */
    private static final String[] TURNED_BACK_LINES = {"Alright. I had not even gone yet.",
        "You changed your mind. That is allowed. So did I.", "Then I will stay. I would rather anyway."};
    /**
     * Spoken on return after a recall made once the doll was already away; no haul comes with
     * them.
     */
    private static final String[] RECALLED_LINES = {"I came back. I did not get anything. Is that alright?",
        "You called, so I turned round. I was nearly there.",
        "Empty hands. I walked the whole way back for you and I am not sorry."};

    /** An errand the doll can be sent on: its lines, trip length, haul range and possible goods. */
    public enum Kind {
        /**
         * Arguments in order: save key, plural word, base trip ticks, smallest and largest haul,
         * leaving, confirm and return lines, then the goods. Wood takes 2400 base ticks and brings
         * 8 to 24 logs.
         */
        WOOD("wood", "logs", 2400, 8, 24,
            new String[] {"Trees, then. I know where the old ones stand.",
                "Wood. I will not be long. Do not go anywhere."},
            new String[] {"%s. I heard you. I know where the old ones stand.",
                "%s, then. I will not be long. Do not go anywhere."},
            new String[] {"I found trees. I counted them on the way back.",
                "It smells like the inside of a tree out there. Here."},
            Items.OAK_LOG),
        STONE("stone", "stones", 3600, 12, 32,
            new String[] {"Stone. There is a grey place under the hill. I will come back.",
                "Alright. Down, then along, then down again. I remember the way."},
            new String[] {"%s. There is a grey place under the hill. I will come back.",
                "%s, then. Down, then along, then down again. I remember the way."},
            new String[] {"It was dark where the stone is. I did not mind. Much.",
                "The hill let me have this. I said thank you. It said nothing."},
            Items.COBBLESTONE),
        /**
         * The longest trip and the smallest haul: 6800 base ticks for 2 to 7 raw iron.
         */
        IRON("iron", "pieces of iron", 6800, 2, 7,
            new String[] {"The hard red kind. That one is deep. I will be a while.",
                "Iron. I have to go far down for that. Be here when I get back."},
            new String[] {"%s. That one is deep. I will be a while.",
                "%s, then. I have to go far down for that. Be here when I get back."},
            new String[] {"I had to go a long way down. Something was breathing. I did not look at it.",
                "There was water down there, and no light at all. I found it anyway."},
            Items.RAW_IRON),
        /**
         * The only kind with more than one good, so the only one that a Sort other than ANY can
         * narrow.
         */
        FOOD("food", "things to eat", 3000, 4, 10,
            new String[] {"Something to eat. I will look where things grow.",
                "Food. For you — I do not need any. I will still bring it."},
            new String[] {"%s. I will look where things grow.",
                "%s, then. For you — I do not need any. I will still bring them."},
            new String[] {"It was growing where nobody planted it. I took only what I could carry.",
                "I found these. I did not eat one. I thought about it."},
            Items.COOKED_PORKCHOP, Items.COOKED_BEEF, Items.COOKED_CHICKEN,
            Items.BREAD, Items.APPLE, Items.CARROT, Items.SWEET_BERRIES);

        /**
         * Id written to the ledger and matched by byKey when it is loaded.
         */
        private final String key;
        /** Plural words for the haul. */
        private final String counted;
        /** Base trip length in ticks; trust shortens it. */
        private final int awayBase;
        /**
         * Inclusive haul bounds; begin clamps every amount it computes into them.
         */
        private final int min, max;
        private final String[] leavingLines;
        /** Acknowledgements with a {@code %s} for what the player named. */
        private final String[] confirmLines;
        private final String[] returnLines;
        /** What the doll can bring back; one is picked per errand, narrowed by {@link Sort}. */
        private final Item[] goods;

        Kind(String key, String counted, int awayBase, int min, int max,
             String[] leavingLines, String[] confirmLines, String[] returnLines, Item... goods) {
            this.key = key;
            this.counted = counted;
            this.awayBase = awayBase;
            this.min = min;
            this.max = max;
            this.leavingLines = leavingLines;
            this.confirmLines = confirmLines;
            this.returnLines = returnLines;
            this.goods = goods;
        }

        public String key() {
            return key;
        }

        String counted() {
            return counted;
        }

        String[] leavingLines() {
            return leavingLines;
        }

        String[] confirmLines() {
            return confirmLines;
        }

        String[] returnLines() {
            return returnLines;
        }

        /**
         * Returns null for an unknown key; Ledger.load skips entries that get null here.
         */
        public static Kind byKey(String key) {
            for (Kind kind : values()) {
                if (kind.key.equals(key)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /** Narrows which of a kind's goods may be brought. ANY takes them all. */
    public enum Sort {
        ANY, MEAT, BAKED, GROWN;

        /**
         * MEAT, BAKED and GROWN each accept a fixed set of cooked, baked or grown items; ANY
         * accepts everything.
         */
        boolean wants(Item item) {
            return switch (this) {
                case ANY -> true;
                case MEAT -> item == Items.COOKED_PORKCHOP || item == Items.COOKED_BEEF
                    || item == Items.COOKED_CHICKEN || item == Items.COOKED_MUTTON
                    || item == Items.COOKED_RABBIT || item == Items.COOKED_COD
                    || item == Items.COOKED_SALMON;
                case BAKED -> item == Items.BREAD || item == Items.COOKIE || item == Items.PUMPKIN_PIE;
                case GROWN -> item == Items.APPLE || item == Items.CARROT || item == Items.SWEET_BERRIES
                    || item == Items.POTATO || item == Items.BEETROOT || item == Items.MELON_SLICE;
            };
        }
    }

    // --- Accessors / start. ------------------------------------------------------------------------

    /** Whether this owner has an errand outstanding that has not gone stale. */
    public static boolean isRunning(MinecraftServer server, UUID owner) {
        // Stale errands stay in the ledger until the Director removes them, so the stale test is
        // applied here as well.
        Errand errand = Ledger.get(server).errands.get(owner);
        return errand != null && !isStale(server, errand);
    }

    /** Asked, but not yet gone away (no return time set). */
    static boolean isLeaving(MinecraftServer server, UUID owner) {
        Errand errand = Ledger.get(server).errands.get(owner);
        // A negative dueTime is the not-yet-away marker that begin sets and beginAway replaces.
        return errand != null && errand.dueTime < 0L && !isStale(server, errand);
    }

    /** The trip length for this doll and this errand: base, shortened by trust. */
    public static int awayTicksFor(MinecraftServer server, UUID owner, Kind kind) {
        // bond runs from 0 to 1, so the factor runs from 1.2 down to 0.95: wood's 2400 base
        // becomes 2880 ticks with no bond and about 2280 with full bond.
        return Mth.floor(kind.awayBase * (1.2 - 0.25 * bond(server, owner)));
    }

    /** Starts an errand with the amount left to the doll; the fate values are restored on return. */
    static void begin(ServerPlayer owner, Kind kind, int agitation, boolean monsterTonight,
                      int nightDelay, long fateDay) {
        // Amount 0 with Sort.ANY: the bond decides how much, and any of the kind's goods may be
        // picked.
        begin(owner, kind, 0, Sort.ANY, agitation, monsterTonight, nightDelay, fateDay);
    }

    /** Starts an errand: {@code amount} 0 leaves the amount to the doll's bond with its owner. */
    static void begin(ServerPlayer owner, Kind kind, int amount, Sort sort, int agitation,
                      boolean monsterTonight, int nightDelay, long fateDay) {
        MinecraftServer server = owner.level().getServer();
        // With no server there is no ledger to write to, so nothing is recorded.
        if (server == null) {
            return;
        }
        Errand errand = new Errand();
        errand.kind = kind;
        errand.goods = pickGoods(kind, sort, owner.getRandom());
        // A zero or negative amount takes the bond branch below.
        if (amount > 0) {
            // Clamped to what this kind allows; asking too much is remembered for the return line.
            errand.amount = Mth.clamp(amount, kind.min, kind.max);
            // Asking 40 wood gives 24 with askedTooMuch set; asking 3 gives 8 and is not flagged,
            // since only going over the maximum counts.
            errand.askedTooMuch = amount > kind.max;
        } else {
            // Trust widens the haul, with a little jitter.
            double bond = bond(server, owner.getUUID());
            int span = kind.max - kind.min;
            // Example for wood (8 to 24, span 16) at bond 0.5: 8 + 8 plus a jitter of -1, 0 or 1
            // gives 15 to 17; at bond 0 a result of 7 is clamped up, giving 8 or 9.
            errand.amount = Mth.clamp(kind.min + Mth.floor(span * bond) + owner.getRandom().nextInt(3) - 1,
                kind.min, kind.max);
        }
        // Trip length is fixed here, from the bond at asking time; beginAway adds it to the clock
        // later.
        errand.awayTicks = awayTicksFor(server, owner.getUUID(), kind);
        errand.dueTime = -1L; // not gone yet; the stale bound collects it if it never leaves
        // Overworld time, the same clock that isStale and the Director compare against, whatever
        // dimension the owner is in.
        errand.leftAt = server.overworld().getGameTime();
        errand.agitation = agitation;
        errand.monsterTonight = monsterTonight;
        errand.nightDelay = nightDelay;
        errand.fateDay = fateDay;
        Ledger ledger = Ledger.get(server);
        // One errand per owner: asking again replaces any errand already outstanding.
        ledger.errands.put(owner.getUUID(), errand);
        ledger.setDirty();
    }

    /**
     * Two passes over the goods: count those the sort wants, then walk to the randomly chosen one
     * of them. FOOD with MEAT counts porkchop, beef and chicken, so nextInt(3) picks among those
     * three; a sort that matches none of a kind's goods falls back to a uniform pick from all of
     * them.
     */
    private static Item pickGoods(Kind kind, Sort sort, RandomSource random) {
        // A null sort is read as ANY.
        Sort want = sort == null ? Sort.ANY : sort;
        int matches = 0;
        for (Item item : kind.goods) {
            if (want.wants(item)) {
                matches++;
            }
        }
        if (matches == 0) {
            return kind.goods[random.nextInt(kind.goods.length)];
        }
        int pick = random.nextInt(matches);
        for (Item item : kind.goods) {
            if (want.wants(item) && pick-- == 0) {
                return item;
            }
        }
        // Reached only if the second pass finds fewer matches than the first counted; both use the
        // same test, so with matches above zero the loop returns first.
        return kind.goods[0];
    }

    /** The doll has set off: start the return clock and mark it as last seen far away. */
    static void beginAway(DollEntity doll) {
        MinecraftServer server = doll.level().getServer();
        UUID owner = doll.getOwnerId();
        if (server == null || owner == null || !(doll.level() instanceof ServerLevel level)) {
            return;
        }
        Ledger ledger = Ledger.get(server);
        Errand errand = ledger.errands.get(owner);
        // Without a recorded errand there is no trip to time.
        if (errand == null) {
            return;
        }
        // A repeated call restarts the clock from now.
        errand.dueTime = server.overworld().getGameTime() + errand.awayTicks;
        ledger.setDirty();

        EclipseSavedData data = EclipseSavedData.get(server);
        // Last-seen is moved to a distant point for the length of the trip; comeHome later sets it
        // to the return spot.
        data.state(owner).setDollLastSeen(
            GlobalPos.of(level.dimension(), offToWork(level, doll.blockPosition())));
        data.setDirty();
    }

    /** Drops whatever errand is outstanding for this player. */
    static void cancel(MinecraftServer server, UUID owner) {
        // Removes the errand silently, stale or not, with no lines, haul or return; the ledger is
        // marked dirty only if something was removed.
        Ledger ledger = Ledger.get(server);
        if (ledger.errands.remove(owner) != null) {
            ledger.setDirty();
        }
    }

    /** Brings the doll back now: before it has gone this calls the errand off, once away it returns
     *  empty-handed. */
    public static boolean recall(ServerPlayer owner) {
        MinecraftServer server = owner.level().getServer();
        if (server == null) {
            return false;
        }
        Ledger ledger = Ledger.get(server);
        Errand errand = ledger.errands.get(owner.getUUID());
        // False when there is nothing to recall, including a stale errand the Director has not yet
        // dropped.
        if (errand == null || isStale(server, errand)) {
            return false;
        }
        if (errand.dueTime < 0L) {
            // Not gone yet: call it off on the spot.
            ledger.errands.remove(owner.getUUID());
            ledger.setDirty();
            DollEntity.speak(owner, TURNED_BACK_LINES[owner.getRandom().nextInt(TURNED_BACK_LINES.length)]);
            return true;
        }
        // A second recall while the first is still pending changes nothing and reports false.
        if (errand.recalled) {
            return false;
        }
        errand.recalled = true;
        // Due now: the Director brings the doll back at its next check, and comeHome sees
        // recalled, so it skips the haul and the memory.
        errand.dueTime = server.overworld().getGameTime();
        ledger.setDirty();
        return true;
    }

    /**
     * Tries the eight compass points 4096 blocks out in turn, starting at +x and turning toward
     * +z, and returns the first whose chunk has no entities loaded; i=0 gives (+4096, 0) and i=2
     * gives (0, +4096). If all eight are loaded, it falls back to the i=0 offset.
     */
    private static BlockPos offToWork(ServerLevel level, BlockPos from) {
        for (int i = 0; i < 8; i++) {
            double angle = i * (Math.PI / 4.0);
            BlockPos out = from.offset(Mth.floor(Math.cos(angle) * OFF_TO_WORK), 0, Mth.floor(Math.sin(angle) * OFF_TO_WORK));
            if (!level.areEntitiesLoaded(ChunkPos.pack(out))) {
                return out;
            }
        }
        return from.offset(OFF_TO_WORK, 0, 0);
    }

    /**
     * Sum of trust and attachment over 200, clamped to 0..1: trust 60 with attachment 40 gives
     * 0.5, and a sum of 250 still gives 1.
     */
    private static double bond(MinecraftServer server, UUID owner) {
        RelationshipProfile relationship = EclipseSavedData.get(server).state(owner).relationship();
        double sum = relationship.get(RelationshipPillar.TRUST)
            + relationship.get(RelationshipPillar.ATTACHMENT);
        return Mth.clamp(sum / 200.0, 0.0, 1.0);
    }

    /**
     * Only errands that never left can go stale: one begun at game time 1000 that still has no
     * return time at 3401, more than 2400 ticks later, is stale. Once away, an errand waits
     * however long comeHome takes.
     */
    private static boolean isStale(MinecraftServer server, Errand errand) {
        return errand.dueTime < 0L && server.overworld().getGameTime() - errand.leftAt > STALE_LEAVING_TICKS;
    }

    // --- The ticker. --------------------------------------------------------------------------------

    public static final class Director {
        /**
         * Runs only on every 40th tick of the player's own level, while due times are read from
         * the overworld clock. The errand leaves the ledger only when it is stale, when the
         * RELEASE ending is set, or when comeHome succeeds; a failed return leaves it in place to
         * retry at the next check.
         */
        public void tick(ServerPlayer player) {
            ServerLevel level = player.level();
            if (level.getGameTime() % CHECK_INTERVAL_TICKS != 0) {
                return;
            }
            MinecraftServer server = level.getServer();
            if (server == null) {
                return;
            }
            Ledger ledger = Ledger.get(server);
            Errand errand = ledger.errands.get(player.getUUID());
            if (errand == null) {
                return;
            }
            if (isStale(server, errand)) {
                ledger.errands.remove(player.getUUID());
                ledger.setDirty();
                return;
            }
            // Still leaving, or away but not yet due.
            if (errand.dueTime < 0L || server.overworld().getGameTime() < errand.dueTime) {
                return;
            }

            EclipseSavedData data = EclipseSavedData.get(server);
            PlayerEclipseState state = data.state(player);
            // The release ending drops the errand without a return.
            if (state.ending() == EclipseEnding.RELEASE) {
                ledger.errands.remove(player.getUUID());
                ledger.setDirty();
                return;
            }
            if (!comeHome(player, level, data, state, errand)) {
                // No safe spot near the player right now — try again on a later check.
                return;
            }
            ledger.errands.remove(player.getUUID());
            ledger.setDirty();
        }
    }

    /** The return: retire any other body the doll has, spawn it near the player carrying over its
     *  agitation and fate, hand over the haul and speak. */
    private static boolean comeHome(ServerPlayer player, ServerLevel level, EclipseSavedData data,
                                    PlayerEclipseState state, Errand errand) {
        BlockPos spot = safeSpotNear(player, level);
        // No place to stand: false is returned before anything changes, and the Director keeps the
        // errand.
        if (spot == null) {
            return false;
        }
        int agitation = errand.agitation;
        // Retire any body the doll already has; the highest agitation carries over.
        for (ServerLevel other : level.getServer().getAllLevels()) {
            // Searches every level for this owner's non-apparition dolls, so the returning body is
            // the only one left; apparitions are left alone.
            for (DollEntity old : other.getEntities(EclipseEntities.DOLL.get(),
                d -> !d.isApparition() && player.getUUID().equals(d.getOwnerId()))) {
                agitation = Math.max(agitation, old.getAgitation());
                old.discard();
            }
        }
        DollEntity doll = EclipseEntities.DOLL.get().create(level, EntitySpawnReason.EVENT);
        // A null create returns false, which keeps the errand for the next check.
        if (doll == null) {
            return false;
        }
        // Centred on the block, with a random yaw.
        doll.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5,
            player.getRandom().nextFloat() * 360.0F, 0.0F);
        doll.setOwner(player);
        doll.setAgitation(agitation);
        // Puts back the fate values that begin stored when the doll left.
        doll.restoreFate(errand.monsterTonight, errand.nightDelay, errand.fateDay);
        level.addFreshEntity(doll);

        // Last-seen moves from the far-off marker to the real return spot.
        state.setDollLastSeen(GlobalPos.of(level.dimension(), spot));
        data.setDirty();

        // Hand over before the doll starts talking.
        if (!errand.recalled) {
            handOver(player, level, errand);
        }

        // Recalled wins over askedTooMuch, which wins over the kind's own return lines.
        String[] said;
        if (errand.recalled) {
            said = RECALLED_LINES;
        } else if (errand.askedTooMuch) {
            said = ASKED_TOO_MUCH_LINES;
        } else {
            said = errand.kind.returnLines();
        }
        DollEntity.speak(player, said[player.getRandom().nextInt(said.length)]);

        level.playSound(null, spot.getX(), spot.getY(), spot.getZ(), SoundEvents.WOOL_STEP,
            SoundSource.NEUTRAL, 0.5F, 1.1F);

        // Only a completed errand is remembered.
        if (!errand.recalled) {
            doll.rememberEvent(MEMORY_ID, MEMORY_KEY, 1.5);
        }
        return true;
    }

    /** Gives the haul to the player; whatever does not fit is dropped at their feet. */
    private static void handOver(ServerPlayer player, ServerLevel level, Errand errand) {
        ItemStack stack = new ItemStack(errand.goods, errand.amount);
        // addItem shrinks the stack by what it stores, so what remains after a false result is the
        // part that did not fit; it drops at the player's feet and can be picked up at once.
        if (!player.addItem(stack) && !stack.isEmpty()) {
            ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.1D, player.getZ(), stack);
            drop.setPickUpDelay(0);
            level.addFreshEntity(drop);
        }
    }

    private static BlockPos safeSpotNear(ServerPlayer player, ServerLevel level) {
        // Up to ten random tries on a ring 3 to 6 blocks from the player; null if none passes.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = 3.0 + player.getRandom().nextDouble() * 3.0;
            int x = Mth.floor(player.getX() + Math.cos(angle) * dist);
            int z = Mth.floor(player.getZ() + Math.sin(angle) * dist);
            int y = Integer.MIN_VALUE;
            // Without a ceiling the surface heightmap is used, but only within 12 blocks of the
            // player's height, so a player underground or on a ledge falls through to the local
            // scan below.
            if (!level.dimensionType().hasCeiling()) {
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (Math.abs(surface - player.getY()) <= 12) {
                    y = surface;
                }
            }
            if (y == Integer.MIN_VALUE) {
                int py = Mth.floor(player.getY());
                // Scans from two blocks above the player's feet down to six below for two clear
                // blocks over a non-air, fluid-free block.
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
            if (y != Integer.MIN_VALUE) {
                BlockPos pos = new BlockPos(x, y, z);
                // Checks the floor and the spot again, which a heightmap result has not yet had; a
                // surface over water fails here because the block below holds fluid.
                boolean solidBelow = !level.getBlockState(pos.below()).isAir()
                    && level.getFluidState(pos.below()).isEmpty() && level.getFluidState(pos).isEmpty();
                boolean roomHere = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
                if (solidBelow && roomHere) {
                    return pos;
                }
            }
        }
        return null;
    }

    // --- Persistence. -------------------------------------------------------------------------------

    private static final class Errand {
        private Kind kind = Kind.WOOD;
        private Item goods = Items.OAK_LOG;
        private int amount;
        /** Asked for more than the doll could carry. */
        private boolean askedTooMuch;
        /**
         * Set by recall once the doll is away; it makes the return empty-handed.
         */
        private boolean recalled;
        private int awayTicks;
        /**
         * Negative until beginAway sets game time plus awayTicks; recall sets it to the current
         * time.
         */
        private long dueTime = -1L;
        /**
         * Overworld time when begin ran; isStale measures from here.
         */
        private long leftAt;
        /**
         * Carried over to the new body by comeHome.
         */
        private int agitation;
        private boolean monsterTonight;
        private int nightDelay;
        private long fateDay = -1L;
    }

    /**
     * Saved map from each owner to their single outstanding errand, stored as a compound with a
     * list under "errands".
     */
    private static final class Ledger extends SavedData {
        private static final String DATA_NAME = "solnolix_errands";
        /**
         * Decoding is load and encoding is save, both over a plain compound tag.
         */
        private static final Codec<Ledger> CODEC =
            CompoundTag.CODEC.xmap(Ledger::load, Ledger::save);
        private static final SavedDataType<Ledger> TYPE =
            EclipseSavedDataTypes.of(Identifier.fromNamespaceAndPath(
                EclipseConstants.MODID, DATA_NAME), Ledger::new, CODEC);

        private final Map<UUID, Errand> errands = new HashMap<>();

        private static Ledger get(MinecraftServer server) {
            return LegacySavedData.computeIfAbsent(server, TYPE, Ledger::load);
        }

        /**
         * Writes one compound per owner, with kind stored by its key and goods by its item
         * registry id.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            for (Map.Entry<UUID, Errand> entry : errands.entrySet()) {
                Errand errand = entry.getValue();
                CompoundTag one = new CompoundTag();
                one.store("owner", UUIDUtil.CODEC, entry.getKey());
                one.putString("kind", errand.kind.key());
                Identifier goods = BuiltInRegistries.ITEM
                    .getKey(errand.goods);
                one.putString("goods", goods.toString());
                one.putInt("amount", errand.amount);
                one.putBoolean("askedTooMuch", errand.askedTooMuch);
                one.putInt("awayTicks", errand.awayTicks);
                one.putBoolean("recalled", errand.recalled);
                one.putLong("dueTime", errand.dueTime);
                one.putLong("leftAt", errand.leftAt);
                one.putInt("agitation", errand.agitation);
                one.putBoolean("monsterTonight", errand.monsterTonight);
                one.putInt("nightDelay", errand.nightDelay);
                one.putLong("fateDay", errand.fateDay);
                list.add(one);
            }
            tag.put("errands", list);
            return tag;
        }

        /**
         * Entries without an owner or with an unknown kind are skipped; the kind is lowercased
         * before lookup.
         */
        private static Ledger load(CompoundTag tag) {
            Ledger ledger = new Ledger();
            ListTag list = tag.getListOrEmpty("errands");
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.getCompoundOrEmpty(i);
                UUID owner = one.read("owner", UUIDUtil.CODEC).orElse(null);
                if (owner == null) {
                    continue;
                }
                Kind kind = Kind.byKey(one.getStringOr("kind", "").toLowerCase(Locale.ROOT));
                if (kind == null) {
                    continue;
                }
                Errand errand = new Errand();
                errand.kind = kind;
                Identifier goods = Identifier.tryParse(
                    one.getStringOr("goods", ""));
                Item item = goods == null ? null : BuiltInRegistries.ITEM.getValue(goods);
                // An unparsable id, one that resolves to nothing, or air falls back to the kind's
                // first good.
                errand.goods = item == null || item == Items.AIR ? kind.goods[0] : item;
                errand.amount = one.getIntOr("amount", 0);
                errand.askedTooMuch = one.getBooleanOr("askedTooMuch", false);
                errand.awayTicks = one.getIntOr("awayTicks", 0);
                errand.recalled = one.getBooleanOr("recalled", false);
                // A missing dueTime reads as 0, not -1, so such an entry counts as away and is due
                // at the first check.
                errand.dueTime = one.getLongOr("dueTime", 0L);
                errand.leftAt = one.getLongOr("leftAt", 0L);
                errand.agitation = one.getIntOr("agitation", 0);
                errand.monsterTonight = one.getBooleanOr("monsterTonight", false);
                errand.nightDelay = one.getIntOr("nightDelay", 0);
                errand.fateDay = one.getLongOr("fateDay", 0L);
                ledger.errands.put(owner, errand);
            }
            return ledger;
        }
    }
}
