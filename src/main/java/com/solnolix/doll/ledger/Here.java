package com.solnolix.doll.ledger;

import com.solnolix.doll.tongue.Tongue;
import com.solnolix.doll.voice.VoiceLibrary;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.world.EclipseDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;

/**
 * The Doll's sense of the player's surroundings: a bitmask of perceived facts, re-sensed
 * periodically and rendered as a few short clauses.
 */
public final class Here {

    /** Her perceived-bit set (the single source behind both the scene and the questions). */
    public static final int INDOORS      = 1 << 0;
    public static final int UNDERGROUND  = 1 << 1;
    public static final int NEAR_BED     = 1 << 2;
    public static final int WATER        = 1 << 3;
    public static final int RAIN         = 1 << 4;
    public static final int DEEP_NIGHT   = 1 << 5;   // 13000-22999
    public static final int HURT         = 1 << 6;
    public static final int HAS_FOOD     = 1 << 7;
    public static final int WAITING_FAR  = 1 << 8;   // she's resting, the Player's more than 10 away
    public static final int FOREST       = 1 << 9;   // the Forgotten Forest dimension
    public static final int DAYLIGHT     = 1 << 10;  // plain daytime baseline
    public static final int DUSK         = 1 << 11;  // 11500-12999
    public static final int DAWN         = 1 << 12;  // 23000-23999 and 0-1999
    public static final int STORM        = 1 << 13;  // thundering and rained on here
    public static final int DRY          = 1 << 14;  // not rained on here

    /** Bit names, indexed by bit position. */
    private static final String[] NAMES = {"INDOORS", "UNDERGROUND", "NEAR_BED", "WATER",
            "RAIN", "DEEP_NIGHT", "HURT", "HAS_FOOD", "WAITING_FAR", "FOREST", "DAYLIGHT",
            "DUSK", "DAWN", "STORM", "DRY"};
    /** How many leading {@link #NAMES} are reported by {@link #askable}. */
    private static final int ASKABLE = 9;

    private static final long SENSE_INTERVAL_MS = 2000; // ~once per couple of seconds

    private static volatile int mask = 0;
    private static volatile int blocksAway = 0;
    private static volatile long sensedAtMs = 0L;

    private Here() {}

    /** A frame's perception snapshot: the fact bits plus WAITING_FAR's literal distance. */
    public record Perception(int mask, int blocksAway) {
        public boolean is(int bit) { return (this.mask & bit) != 0; }
    }

    /** The last sensed perception. */
    public static Perception snapshot() {
        return new Perception(mask, blocksAway);
    }

    /** Clears perception between sessions. */
    public static void reset() {
        mask = 0;
        blocksAway = 0;
        sensedAtMs = 0L;
    }

    /** Re-scans perception at most once per {@link #SENSE_INTERVAL_MS}. */
    public static void sense() {
        long now = System.currentTimeMillis();
        // Throttle check. Because sensedAtMs is updated before the null checks, a failed sense
        // still waits a full interval before retrying.
        if (now - sensedAtMs < SENSE_INTERVAL_MS) return;
        sensedAtMs = now;

        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer player = mc.player;
        // With no player or level every bit clears, so the next render and askable list are empty.
        if (player == null || mc.level == null) { mask = 0; blocksAway = 0; return; }

        BlockPos pos = player.blockPosition();

        // Indoors: a ceiling within six blocks overhead AND no direct skylight.
        boolean sky = mc.level.canSeeSky(pos);
        boolean roof = false;
        // Stops at the first block with a collision shape; leaves, glass and slabs count as roof,
        // and cross plants and air do not.
        for (int dy = 1; dy <= 6 && !roof; dy++) {
            BlockPos up = pos.above(dy);
            roof = !mc.level.getBlockState(up).getCollisionShape(mc.level, up).isEmpty();
        }
        // Underground: covered AND below sea level.
        boolean underground = !sky && pos.getY() < mc.level.getSeaLevel();
        boolean indoors = !underground && roof && !sky;

        // Near bed: scan a 7x5x7 box around the player.
        boolean nearBed = false;
        // The 7x5x7 box is 245 positions, checked each sense at most every two seconds.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 2, 3))) {
            if (mc.level.getBlockState(b).is(BlockTags.BEDS)) { nearBed = true; break; }
        }

        boolean water = player.isInWater();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (water) break;
            water = mc.level.getFluidState(pos.relative(d)).is(FluidTags.WATER);
        }

        // Time modulo a day: 25000 reads as 1000, which falls in dawn.
        long dayTime = mc.level.getOverworldClockTime() % 24000L;
        boolean deepNight = dayTime >= 13000 && dayTime < 23000;
        boolean dusk = dayTime >= 11500 && dayTime < 13000;
        boolean dawn = dayTime >= 23000 || dayTime < 2000;

        // Ratio below 0.4, e.g. 7 of 20 health (0.35) counts as hurt and 8 of 20 (0.4) does not.
        boolean hurt = (player.getHealth() / player.getMaxHealth()) < 0.4f;

        boolean food = player.getOffhandItem().has(DataComponents.FOOD);
        for (ItemStack s : player.getInventory().getNonEquipmentItems()) {
            if (food) break;
            food = s.has(DataComponents.FOOD);
        }

        boolean wetHere = mc.level.isRainingAt(pos);
        boolean storm = mc.level.isThundering() && wetHere;

        // The closest Doll is the one that matters for the resting-far line.
        DollEntity her = nearestDoll(mc, player);
        boolean waiting = her != null && her.isWaiting();
        // Truncated whole blocks: a squared distance of 120 gives 10, which is not above 10, so
        // waitingFar needs at least 11 blocks.
        int away = her != null ? (int) Math.sqrt(her.distanceToSqr(player)) : 0;
        boolean waitingFar = waiting && away > 10;

        int flags = 0;
        if (indoors) flags |= INDOORS;
        if (underground) flags |= UNDERGROUND;
        if (nearBed) flags |= NEAR_BED;
        if (water) flags |= WATER;
        if (wetHere) flags |= RAIN;
        if (deepNight) flags |= DEEP_NIGHT;
        if (hurt) flags |= HURT;
        if (food) flags |= HAS_FOOD;
        if (waitingFar) flags |= WAITING_FAR;
        if (mc.level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) flags |= FOREST;
        // At most one of dusk, dawn and daylight; deep night gets none of them.
        if (dusk) flags |= DUSK;
        else if (dawn) flags |= DAWN;
        else if (!deepNight) flags |= DAYLIGHT;
        // STORM and DRY exclude each other, and neither is set when it rains here without thunder.
        if (storm) flags |= STORM;
        // DRY only when no rain falls here at all.
        else if (!wetHere) flags |= DRY;

        // Distance is written before the mask so a reader seeing the new mask tends to see its
        // distance, though the two are not read atomically.
        blocksAway = away;
        mask = flags;
    }

    /**
     * Renders the perceived facts as a header plus short clauses: the time of day first, then at
     * most two further senses in priority order. Empty when nothing renders.
     */
    public static String render(Perception p, Tongue.Lang lang) {
        java.util.List<String> clauses = new java.util.ArrayList<>(3);
        // Time clauses come first and are not counted against the limit of two further senses.
        add(clauses, p, DEEP_NIGHT, lang);
        add(clauses, p, DUSK, lang);
        add(clauses, p, DAWN, lang);
        add(clauses, p, DAYLIGHT, lang);
        // At most two time-independent senses, in priority order.
        int before = clauses.size();
        for (int bit : new int[]{WAITING_FAR, UNDERGROUND, INDOORS, FOREST,
                STORM, RAIN, WATER, HURT, NEAR_BED, HAS_FOOD, DRY}) {
            // Counts clauses actually added since the time clauses, so a bit whose clause is blank
            // or duplicated does not use up a slot.
            if (clauses.size() - before >= 2) break;
            add(clauses, p, bit, lang);
        }
        if (clauses.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(VoiceLibrary.observed("here_header", lang));
        sb.append("\n  ");
        for (int i = 0; i < clauses.size(); i++) {
            if (i > 0) sb.append(" ");
            sb.append(clauses.get(i)).append(".");
        }
        return sb.append("\n").toString();
    }

    private static void add(java.util.List<String> into, Perception p, int bit,
            Tongue.Lang lang) {
        if (!p.is(bit)) return;
        String clause = VoiceLibrary.hereClause(nameOf(bit), lang);
        if (clause.isBlank()) return;
        // WAITING_FAR carries her literal distance when its clause has a %d slot.
        if (bit == WAITING_FAR && clause.contains("%d")) {
            // Only WAITING_FAR is formatted; other clauses containing a percent sign are passed
            // through untouched.
            clause = String.format(clause, p.blocksAway);
        }
        // Two bits whose clauses read the same render once.
        if (!into.contains(clause)) into.add(clause);
    }

    /** The names of the perceived bits among the first {@link #ASKABLE}, without prose. */
    public static java.util.List<String> askable(Perception p) {
        java.util.List<String> out = new java.util.ArrayList<>(ASKABLE);
        // Only the first nine bits (INDOORS through WAITING_FAR) are reported; the forest and
        // time-of-day bits never are.
        for (int i = 0; i < ASKABLE; i++) {
            if ((p.mask() & (1 << i)) != 0) out.add(NAMES[i]);
        }
        return out;
    }

    private static String nameOf(int bit) {
        // Assumes a single-bit argument; a combined mask would name only its lowest bit.
        return NAMES[Integer.numberOfTrailingZeros(bit)];
    }

    /** Nearest non-apparition Doll within a loose radius, or null when none is near. */
    private static DollEntity nearestDoll(Minecraft mc, net.minecraft.client.player.LocalPlayer player) {
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        // Loose radius — the resting-far line wants to see a Doll far away.
        for (DollEntity d : mc.level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(128.0))) {
            if (d.isApparition()) continue;
            double sqr = d.distanceToSqr(player);
            if (sqr < bestSqr) { bestSqr = sqr; best = d; }
        }
        return best;
    }
}
