package com.solnolix.world;

import com.solnolix.core.EclipseConfig;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.memory.MemoryCategory;
import com.solnolix.memory.MemoryManager;
import com.solnolix.notebook.NotebookService;
import com.solnolix.persistence.EclipseSavedData;
import com.solnolix.persistence.PlayerEclipseState;
import com.solnolix.platform.EclipsePlatform;
import com.solnolix.registry.EclipseBlocks;
import com.solnolix.util.EclipseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * THE DEAD ANIMALS — scenes left for the player, escalating with the doll's
 * agitation ({@link DollAgitation}) in rungs:
 *
 * <ol>
 *   <li><b>Rung 1 — a trace.</b> No body, a single bloodstain.</li>
 *   <li><b>Rung 2 — a casualty.</b> One body and a short stain run.</li>
 *   <li><b>Rung 3 — two, facing.</b> Two bodies turned toward each other and a
 *       longer stain run.</li>
 *   <li><b>Rung 4 — three or four.</b> A row of bodies, all turned toward the
 *       player's respawn point, and the longest stain run.</li>
 * </ol>
 *
 * <p>When {@code corpsesRemain} is on, each body is kept as a frozen, silent,
 * invulnerable animal with its loot laid in a ring around it; otherwise only
 * the loot is left. Bodies and scene drops age out after three world-days, and
 * the number of live corpses around a player is capped.
 *
 * <p>Candidates are collected and rejected with a reason ({@link Reject}), so a
 * forced QA scene can explain why nothing was placed.
 */
public final class DreadDirector {

    /**
     * Holds the most recently constructed director; makeCorpse registers new corpses through it,
     * so a director must exist before any scene is composed.
     */
    private static DreadDirector active;

    /**
     * Constructing a second director replaces the shared instance, and new corpses are tracked
     * only by the newest one.
     */
    public DreadDirector() { active = this; }

    public static DreadDirector active() { return active; }

    // ----- cadence -----
    private static final int CHECK_INTERVAL_TICKS = 200;
    /**
     * A multiple of the check interval, so every third check tick also sweeps; the sweep runs
     * first on those ticks.
     */
    private static final int SWEEP_INTERVAL_TICKS = 600;

    // ----- geometry -----
    private static final double SCENE_RANGE = 48.0;           // search size for bodies
    private static final double SWEEP_RANGE = 128.0;          // where corpse/scene cleanup runs
    private static final long CORPSE_LIFETIME_DAYS = 3L;      // age a body out after three world-days
    /**
     * Counts every tagged corpse in the sweep box around the player, whichever player's scene made
     * it.
     */
    private static final int MAX_LIVE_CORPSES = 6;            // population cap within sweep range
    private static final double RESPAWN_SANCTUARY = 24.0;
    private static final double MIN_SCENE_DISTANCE = 16.0;    // a body never spawns at your feet
    /**
     * Kept squared so noticeScene can compare it with distanceToSqr without a square root: 10
     * blocks is 100.
     */
    private static final double FOUND_RANGE_SQR = 10.0 * 10.0;

    /**
     * Persistent-data keys. Renaming any of them orphans corpses and drops already saved with the
     * old key: they are no longer pinned, swept or counted.
     */
    private static final String CORPSE = "EclipseCorpse";
    private static final String CORPSE_DAY = "EclipseCorpseDay";
    private static final String CORPSE_YAW = "EclipseCorpseYaw";
    private static final String CORPSE_PITCH = "EclipseCorpsePitch";
    private static final String CORPSE_X = "EclipseCorpseX";
    private static final String CORPSE_Y = "EclipseCorpseY";
    private static final String CORPSE_Z = "EclipseCorpseZ";
    private static final String SCENE_DROP = "EclipseSceneDrop";
    private static final String SCENE_DROP_DAY = "EclipseSceneDropDay";

    /** Pitch a corpse is posed and pinned at: tilted head-up. */
    private static final float CORPSE_PITCH_UP = -78.0f;

    /** Agitation from which the doll counts as turning. */
    public static final int AGITATION_TURNING = 250;

    /** Why a candidate animal was turned down. */
    private enum Reject {
        NOT_LIVESTOCK("not a cow, sheep, pig or chicken"),
        BABY("a baby"),
        HAS_BABY("has a baby within 8 blocks"),
        NAMED("has a name"),
        TAMED("tamed, saddled or leashed"),
        PENNED("fencing within 6 blocks — somebody is farming it"),
        BUILT("something player-built within 1 block"),
        NO_SKY("indoors / no sky above it"),
        NEAR_RESPAWN("within 24 blocks of the respawn point"),
        TOO_CLOSE("closer than 16 blocks to you"),
        IN_VIEW("roughly in your view — it must be FOUND, never watched"),
        OTHER_PLAYER("another player is within 32 blocks of it"),
        ALREADY_CORPSE("already one of ours");

        final String why;
        Reject(String why) { this.why = why; }
    }

    // =====================================================================
    //  The tick
    // =====================================================================

    /** Called on every server player tick; cheap-gated to the check interval. */
    public void onPlayerTick(ServerPlayer player) {
        ServerLevel level = player.level();
        long now = level.getGameTime();
        EclipseConfig.SceneMode mode = EclipseConfig.deadAnimalScenes();

        // Cleanup runs on its own cadence, even when placement is switched off.
        if (now % SWEEP_INTERVAL_TICKS == 0L) {
            sweep(player, level);
        }
        if (mode == EclipseConfig.SceneMode.OFF) {
            return;
        }
        if (now % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // Release and Love stop the Director: no scene is left.
        EclipseEnding ending = state.ending();
        if (ending == EclipseEnding.RELEASE || ending == EclipseEnding.LOVE) {
            return;
        }
        if (mode == EclipseConfig.SceneMode.LEGACY) {
            legacyTick(player, level, data, state);
            return;
        }

        // Always sampling, so a trail exists to anchor on once scenes start.
        Breadcrumbs.sample(player);

        // Runs even at night — walking into an already placed scene still counts.
        noticeScene(player, data, state);

        DollAgitation.Reading reading = DollAgitation.read(player);
        DollAgitation.remember(player, reading);
        long day = worldDay(level);
        int rung = rungFor(reading);
        int was = state.lastRung();
        // A change in either direction is stored, so stepping down and back up counts as a fresh
        // step up and forgives the tally again.
        if (was != rung) {
            state.setLastRung(rung);
            data.setDirty();
        }
        // A step up forgives the day's scene tally. The first-ever tick
        // (was < 0) only establishes the rung.
        if (was >= 0 && rung > was) {
            state.forgiveScenesToday();
            data.setDirty();
        }
        if (rung == 0) {
            return;
        }
        if (!level.isBrightOutside()) {
            return; // never place at night
        }
        // The tally resets lazily, on the first daytime check of a new world day that reaches this
        // point, not at midnight.
        if (state.sceneDay() != day) {
            state.beginSceneDay(day);
            data.setDirty();
        }
        if (state.scenesToday() >= EclipseConfig.maxScenesPerDay()) {
            return;
        }
        BlockPos at = compose(player, level, rung, null);
        if (at == null) {
            return;
        }
        // Counted only after compose returns a position; a pass that finds no anchor or no animal
        // does not use up the allowance.
        state.countScene();
        state.setScene(GlobalPos.of(level.dimension(), at), rung);
        data.setDirty();
        EclipseLog.mind("[dread] rung {} scene left for {} at {} (agitation {})",
                rung, player.getName().getString(), at, reading.describe());
    }

    /** Drop the player's breadcrumb trail on logout. */
    public void onLogout(ServerPlayer player) {
        Breadcrumbs.forget(player.getUUID());
    }

    // =====================================================================
    //  Corpse pinning + punching
    // =====================================================================

    /**
     * The corpses currently loaded, per dimension. Populated on entity load,
     * pruned on unload and by {@link #pinCorpses} once an entry is removed or
     * no longer tagged.
     */
    private final Map<ResourceKey<Level>, Set<Animal>> corpses = new HashMap<>();

    /** An animal came into a level: track it if it is one of our corpses. */
    public void onEntityLoad(Entity entity, ServerLevel level) {
        if (!(entity instanceof Animal animal)) {
            return;
        }
        if (!isCorpse(animal)) {
            return;
        }
        track(level, animal);
    }

    /** An animal is leaving the level: stop tracking it. */
    public void onEntityUnload(Entity entity, ServerLevel level) {
        if (!(entity instanceof Animal animal)) {
            return;
        }
        Set<Animal> set = corpses.get(level.dimension());
        if (set != null) {
            set.remove(animal);
        }
    }

    private void track(ServerLevel level, Animal animal) {
        this.corpses.computeIfAbsent(level.dimension(),
                k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(animal);
    }

    /**
     * Re-impose every tracked corpse's stored pose in this level: zero the
     * motion, write the angles back and snap it back to its stored position.
     */
    public void pinCorpses(ServerLevel level) {
        // Per-dimension set, so pinning one level never touches corpses loaded in another.
        Set<Animal> set = this.corpses.get(level.dimension());
        if (set == null || set.isEmpty()) {
            return;
        }
        Iterator<Animal> it = set.iterator();
        while (it.hasNext()) {
            Animal animal = it.next();
            // The tag is re-read each pass, so an entity whose data lost the flag is dropped here
            // instead of being pinned forever.
            if (animal.isRemoved() || !isCorpse(animal)) {
                it.remove(); // gone / aged out / shed the tag — forget it
                continue;
            }
            pin(animal);
        }
    }

    /** Zero the corpse's motion, pin its facing to the stored pose and pull it
     *  back to its stored position if it drifted. */
    private void pin(Animal animal) {
        CompoundTag data = EclipsePlatform.get().persistentData(animal);
        // A corpse tagged without stored angles or position falls back to 0, and then to the world
        // origin in the position check below.
        float yaw = data.getFloatOr(CORPSE_YAW, 0f);
        float pitch = data.getFloatOr(CORPSE_PITCH, 0f);
        animal.setDeltaMovement(Vec3.ZERO);
        animal.setYRot(yaw);
        // The previous-tick angles are written too, so the client has no old rotation to
        // interpolate from and the body does not visibly twitch.
        animal.yRotO = yaw;
        animal.setYBodyRot(yaw);
        animal.yBodyRotO = yaw;
        animal.setYHeadRot(yaw);
        animal.yHeadRotO = yaw;
        animal.setXRot(pitch);
        animal.xRotO = pitch;
        // Clearing hurtTime keeps a struck corpse from showing the red damage flash.
        animal.hurtTime = 0;
        // Only move it when it has actually drifted from the stored spot.
        double px = data.getDoubleOr(CORPSE_X, 0.0);
        double py = data.getDoubleOr(CORPSE_Y, 0.0);
        double pz = data.getDoubleOr(CORPSE_Z, 0.0);
        // 0.01 is a squared distance, i.e. 0.1 blocks; smaller drift is ignored so setPos is not
        // called every tick.
        if (animal.distanceToSqr(px, py, pz) > 0.01) {
            animal.setPos(px, py, pz);
        }
    }

    /**
     * Punching a corpse makes it vanish with a soft wool sound and a few
     * particles. Returns true when the target was one of our corpses.
     */
    public boolean onAttack(Player attacker, Entity target) {
        // The return value tells the caller whether the hit was consumed; a false return leaves
        // ordinary attacks on live animals untouched.
        if (!(target instanceof Animal animal) || !isCorpse(animal)) {
            return false;
        }
        // Effects only on the server side; the discard still runs on any side.
        if (animal.level() instanceof ServerLevel level) {
            level.playSound(null, animal.blockPosition(), SoundEvents.WOOL_BREAK,
                    SoundSource.NEUTRAL, 0.7f, 0.6f);
            level.sendParticles(ParticleTypes.ITEM_SLIME, animal.getX(), animal.getY() + 0.4,
                    animal.getZ(), 8, 0.3, 0.2, 0.3, 0.0);
        }
        // The corpse is discarded without dying, so no death loot drops; its loot was already laid
        // out when it was posed.
        animal.discard();
        return true;
    }

    // =====================================================================
    //  Reading + placement
    // =====================================================================

    /** Agitation to rung (0 = nothing is placed). */
    private static int rungFor(DollAgitation.Reading reading) {
        int agitation = reading.agitation();
        // Rung 4 at very high agitation, or once the doll is turning and the
        // distortion has reached tier 3.
        if (agitation >= 520 || (agitation >= AGITATION_TURNING && reading.distortionTier() >= 3)) {
            return 4;
        }
        if (agitation >= 400) {
            return 3;
        }
        if (agitation >= AGITATION_TURNING) {
            return 2;
        }
        // The entry threshold only matters below 250. An entry value of 250 or more means rung 1
        // is never reached.
        if (agitation >= EclipseConfig.sceneEntryAgitation()) {
            return 1;
        }
        return 0;
    }

    /**
     * Compose a scene for the given rung, or return null. Rung 1 lays a single
     * stain; rung 2+ turns eligible animals into corpses, lays their loot and
     * a stain run beside the row.
     */
    private static BlockPos compose(ServerPlayer player, ServerLevel level, int rung,
                                    Map<Reject, Integer> rejections) {
        // Rejections may be null; only the QA path passes a map to fill.
        RandomSource rng = level.getRandom();
        BlockPos anchor = anchorFor(player, level);
        if (anchor == null) {
            return null;
        }
        if (rung == 1) {
            // Rung 1 needs no animal, so it returns before any candidate search or corpse cap is
            // applied.
            List<BlockPos> stains = layStains(level, anchor,
                    Direction.Plane.HORIZONTAL.getRandomDirection(rng), 1, rng);
            return stains.isEmpty() ? null : stains.get(0);
        }

        int wanted = switch (rung) {
            case 2 -> 1;
            case 3 -> 2;
            // Rung 4 asks for 3 or 4 bodies, but count below is capped by the eligible animals, so
            // a rung 4 scene can still hold a single body.
            default -> 3 + rng.nextInt(2); // 3 or 4
        };
        List<Animal> candidates = eligible(player, level, anchor, rejections);
        if (candidates.isEmpty()) {
            return null;
        }
        int count = Math.min(wanted, candidates.size());
        // Room is made for the planned count before any body is posed, so the cap holds once the
        // new corpses exist.
        makeRoomForCorpses(player, level, count);

        BlockPos respawn = respawnPoint(player, level);
        // Rung 4 lays the whole row toward the respawn point.
        Direction dir = rung >= 4
                ? Direction.getApproximateNearest(
                        respawn.getX() - anchor.getX(), 0, respawn.getZ() - anchor.getZ())
                : Direction.Plane.HORIZONTAL.getRandomDirection(rng);
        long day = worldDay(level);

        // Pick all ground spots before posing: rung 3 faces each body at the
        // other one.
        List<BlockPos> spots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Animal animal = candidates.get(i);
            BlockPos slot = MarkRun.groundNear(level,
                    anchor.getX() + dir.getStepX() * i * 3,
                    anchor.getY() + 2,
                    anchor.getZ() + dir.getStepZ() * i * 3);
            // Slots go through the same ground test; otherwise the body stays
            // where it stood.
            BlockPos at = (slot != null && groundIsUsable(player, level, slot))
                    ? slot : animal.blockPosition();
            spots.add(at);
        }
        for (int i = 0; i < count; i++) {
            Animal animal = candidates.get(i);
            BlockPos at = spots.get(i);
            float yaw;
            // Only an exact pair faces each other; rung 3 with a single eligible animal falls to
            // the plain row direction.
            if (rung == 3 && count == 2) {
                // With two bodies, 1 - i is the other index: 0 faces 1 and 1 faces 0.
                BlockPos other = spots.get(1 - i);
                yaw = yawTowards(at, other);
            } else if (rung >= 4) {
                yaw = yawTowards(at, respawn);
            } else {
                yaw = dir.toYRot();
            }
            makeCorpse(level, animal, at, yaw, day);
        }

        // The stain run starts one block to the side of the anchor and follows
        // the row's direction.
        int stainRun = switch (rung) { case 2 -> 3; case 3 -> 5; default -> 7; };
        // Offset one block counter-clockwise of the row so the stains run beside the bodies rather
        // than under them.
        BlockPos stainStart = anchor.relative(dir.getCounterClockWise(), 1);
        layStains(level, stainStart, dir, stainRun, rng);
        // The anchor is returned even when no body landed on it; noticeScene measures the found
        // range from this point.
        return anchor;
    }

    /** Where the scene starts: an older breadcrumb of the player's, else a spot
     *  behind them, on usable ground. */
    private static BlockPos anchorFor(ServerPlayer player, ServerLevel level) {
        Breadcrumbs.Crumb crumb = Breadcrumbs.pick(player, 2400L, 9600L, 30.0, 90.0);
        if (crumb != null) {
            BlockPos ground = MarkRun.groundNear(level, crumb.pos().getX(),
                    crumb.pos().getY() + 2, crumb.pos().getZ());
            if (ground != null && groundIsUsable(player, level, ground)) {
                return ground;
            }
        }
        Vec3 look = player.getLookAngle();
        // The look vector's vertical part is dropped below, so the horizontal offset shrinks as
        // the player looks up or down; looking straight down it lands at the player's own
        // position.
        Vec3 behind = look.scale(-28.0); // behind you
        BlockPos fallback = MarkRun.groundNear(level,
                (int) (player.getX() + behind.x), (int) player.getY() + 3,
                (int) (player.getZ() + behind.z));
        // Null here means neither the trail nor the spot behind the player gave usable ground, and
        // no scene is composed.
        return (fallback != null && groundIsUsable(player, level, fallback)) ? fallback : null;
    }

    /**
     * Whether a scene may be placed on this ground block: open sky, nothing
     * built or fenced nearby, and outside the respawn sanctuary.
     */
    private static boolean groundIsUsable(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!level.canSeeSky(pos)) {                                          // NO_SKY
            return false;
        }
        if (BuiltHeuristic.touchesSomethingBuilt(level, pos)) {               // BUILT
            return false;
        }
        if (BuiltHeuristic.penned(level, pos, 6)) {                           // PENNED
            return false;
        }
        // The respawn point's dimension is checked in respawnPoint, so a bed in another dimension
        // falls back to the level's own respawn.
        return respawnPoint(player, level).distSqr(pos)
                >= RESPAWN_SANCTUARY * RESPAWN_SANCTUARY;                     // NEAR_RESPAWN
    }

    /** Collect eligible animals, nearest to the anchor first. Looks around the
     *  anchor; falls back to the player's surroundings if nothing is found. */
    private static List<Animal> eligible(ServerPlayer player, ServerLevel level,
            BlockPos anchor, Map<Reject, Integer> rejections) {
        List<Animal> found = new ArrayList<>();
        // The box is 48 blocks wide and deep, i.e. 24 either side of the anchor, and 24 tall.
        AABB site = AABB.ofSize(Vec3.atCenterOf(anchor), SCENE_RANGE, 24.0, SCENE_RANGE);
        collect(player, level, site, found, rejections);
        if (found.isEmpty()) {
            // The fallback box is 48 blocks in every direction, and the sort below still orders by
            // distance to the anchor.
            collect(player, level, player.getBoundingBox().inflate(SCENE_RANGE), found, rejections);
        }
        // The comparator recomputes the anchor centre and distance on every comparison.
        found.sort(Comparator.comparingDouble(a -> a.distanceToSqr(Vec3.atCenterOf(anchor))));
        return found;
    }

    private static void collect(ServerPlayer player, ServerLevel level, AABB box,
                                List<Animal> out, Map<Reject, Integer> rejections) {
        for (Animal animal : level.getEntitiesOfClass(Animal.class, box)) {
            Reject why = rejectionFor(player, level, animal);
            if (why == null) {
                out.add(animal);
            } else if (rejections != null) {
                // Only the first failing reason per animal is counted, so the order of checks in
                // rejectionFor decides the tally.
                rejections.merge(why, 1, Integer::sum);
            }
        }
    }

    /** Why this animal may not become a corpse; null = eligible. */
    private static Reject rejectionFor(ServerPlayer player, ServerLevel level, Animal animal) {
        // Mooshrooms extend Cow and are excluded explicitly. NOT_LIVESTOCK is tested first, so
        // every other animal in range adds to that count in the QA report.
        boolean livestock = animal instanceof Cow && !(animal instanceof MushroomCow)
                || animal instanceof Sheep || animal instanceof Pig || animal instanceof Chicken;
        if (!livestock) {
            return Reject.NOT_LIVESTOCK;
        }
        if (isCorpse(animal)) {
            return Reject.ALREADY_CORPSE;
        }
        if (animal.isBaby()) {
            return Reject.BABY;
        }
        if (animal.hasCustomName()) {
            return Reject.NAMED;
        }
        if (animal.isLeashed()) {
            return Reject.TAMED;
        }
        if (animal.isSaddled()) {
            return Reject.TAMED;
        }
        if (animal instanceof TamableAnimal t && t.isTame()) {
            return Reject.TAMED;
        }
        double dist = animal.distanceTo(player);
        if (dist < MIN_SCENE_DISTANCE) {
            return Reject.TOO_CLOSE;
        }
        // Direction is normalized so the dot product is the cosine of the angle off the look
        // direction.
        Vec3 to = animal.position().subtract(player.position()).normalize();
        // A cosine above 0.25 is within about 75.5 degrees of the look direction, so only animals
        // well to the side or behind survive.
        if (player.getLookAngle().dot(to) > 0.25) {
            return Reject.IN_VIEW; // it must be FOUND — never placed where you can already see it
        }
        for (ServerPlayer other : level.players()) {
            // 32 squared is compared against a squared distance.
            if (other != player && other.distanceToSqr(animal) < 32.0 * 32.0) {
                return Reject.OTHER_PLAYER;
            }
        }
        BlockPos pos = animal.blockPosition();
        if (!level.canSeeSky(pos)) {                                           // NO_SKY
            return Reject.NO_SKY;
        }
        if (respawnPoint(player, level).distSqr(pos) < RESPAWN_SANCTUARY * RESPAWN_SANCTUARY) {
            return Reject.NEAR_RESPAWN;                                        // NEAR_RESPAWN
        }
        // The animal's own box is included and an adult is not a baby, so only other nearby babies
        // match.
        for (Animal near : level.getEntitiesOfClass(Animal.class, animal.getBoundingBox().inflate(8.0))) {
            if (near.isBaby()) {
                return Reject.HAS_BABY;
            }
        }
        // The costlier block scans run last, after every cheap entity test.
        if (BuiltHeuristic.touchesSomethingBuilt(level, pos)) {                // BUILT
            return Reject.BUILT;
        }
        if (BuiltHeuristic.penned(level, pos, 6)) {                            // PENNED
            return Reject.PENNED;
        }
        return null;
    }

    /**
     * Turn a living animal into a corpse at the given spot, or, when corpses
     * are not kept, remove it. Either way its loot is rolled now and laid
     * around the spot.
     */
    private static void makeCorpse(ServerLevel level, Animal animal, BlockPos at,
                                   float yaw, long day) {
        List<ItemStack> loot = lootOf(level, animal);
        double cx = at.getX() + 0.5;
        double cz = at.getZ() + 0.5;
        // A quarter block below the ground so the tilted body sits into the surface; gravity is
        // off, so it stays there.
        double cy = at.getY() - 0.25;
        if (!EclipseConfig.corpsesRemain()) {
            // When corpses are not kept the loot is still laid and the living animal is removed
            // outright.
            arrange(level, cx, at.getY(), cz, loot, day);
            animal.discard();
            return;
        }
        animal.setNoAi(true);
        animal.setSilent(true);
        animal.setInvulnerable(true);
        animal.setNoGravity(true);
        animal.setPersistenceRequired();
        // Raises a damaged animal to at least 1 health and leaves a healthy one as it is.
        animal.setHealth(Math.max(1.0f, animal.getHealth()));
        animal.setDeltaMovement(Vec3.ZERO);
        // snapTo sets position and angles together; the body and head yaw are not covered by it
        // and are written next.
        animal.snapTo(cx, cy, cz, yaw, CORPSE_PITCH_UP);
        animal.setYBodyRot(yaw);
        animal.setYHeadRot(yaw);
        // The pose and placement day the corpse must remember after a reload.
        CompoundTag data = EclipsePlatform.get().persistentData(animal);
        // The tag is written before track, so the set never holds an untagged animal that the next
        // pinCorpses pass would drop at once.
        data.putBoolean(CORPSE, true);
        active().track(level, animal);
        data.putLong(CORPSE_DAY, day);
        data.putFloat(CORPSE_YAW, yaw);
        data.putFloat(CORPSE_PITCH, CORPSE_PITCH_UP);
        data.putDouble(CORPSE_X, cx);
        data.putDouble(CORPSE_Y, cy);
        data.putDouble(CORPSE_Z, cz);
        arrange(level, cx, at.getY(), cz, loot, day);
    }

    /** Roll the animal's own loot table as if it had died; empty on failure. */
    private static List<ItemStack> lootOf(ServerLevel level, Animal animal) {
        try {
            Optional<ResourceKey<LootTable>> lootKey = animal.getLootTable();
            if (lootKey.isEmpty()) {
                return List.of();
            }
            // Any failure from the registry lookup or the roll is caught below and yields no loot,
            // so a scene is still placed.
            LootTable table = level.getServer().reloadableRegistries().getLootTable(lootKey.get());
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.THIS_ENTITY, animal)
                    .withParameter(LootContextParams.ORIGIN, animal.position())
                    .withParameter(LootContextParams.DAMAGE_SOURCE, level.damageSources().generic())
                    .create(LootContextParamSets.ENTITY);
            return new ArrayList<>(table.getRandomItems(params));
        } catch (RuntimeException ex) {
            EclipseLog.mind("[dread] no loot for {}: {}", animal.getType(), ex.toString());
            return List.of();
        }
    }

    /** Lay the loot in a still ring around the corpse, tagged with the day so
     *  the sweep can age it out. */
    private static void arrange(ServerLevel level, double cx, int groundY, double cz,
                                List<ItemStack> loot, long day) {
        if (loot.isEmpty()) {
            return;
        }
        // Six stacks or fewer are laid as rolled; more are merged, and stacks beyond six that
        // cannot merge are dropped.
        List<ItemStack> laid = loot.size() <= 6 ? loot : merge(loot);
        for (int i = 0; i < laid.size(); i++) {
            // Evenly spaced around a 1.4-block radius: four stacks sit at 0, 90, 180 and 270
            // degrees.
            double angle = 2 * Math.PI * i / laid.size();
            ItemEntity drop = new ItemEntity(level, cx + Math.cos(angle) * 1.4, groundY + 0.1,
                    cz + Math.sin(angle) * 1.4, laid.get(i));
            drop.setDeltaMovement(Vec3.ZERO);
            drop.setDefaultPickUpDelay();
            // Unlimited lifetime stops the game's despawn timer; the sweep's day tag is the only
            // thing that ages these drops out.
            drop.setUnlimitedLifetime();
            CompoundTag data = EclipsePlatform.get().persistentData(drop);
            data.putBoolean(SCENE_DROP, true);
            data.putLong(SCENE_DROP_DAY, day);
            level.addFreshEntity(drop);
        }
    }

    /** Merge stacks of the same item, keeping at most six stacks. */
    private static List<ItemStack> merge(List<ItemStack> loot) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : loot) {
            boolean merged = false;
            for (ItemStack existing : out) {
                if (ItemStack.isSameItemSameComponents(existing, stack)
                        && existing.getCount() + stack.getCount() <= existing.getMaxStackSize()) {
                    // Growing a stack in out only touches copies, never the rolled stacks
                    // themselves.
                    existing.grow(stack.getCount());
                    merged = true;
                    break;
                }
            }
            if (!merged && out.size() < 6) {
                out.add(stack.copy());
            }
        }
        return out;
    }

    // =====================================================================
    //  The stain run
    // =====================================================================

    private static List<BlockPos> layStains(ServerLevel level, BlockPos start, Direction dir,
                                            int length, RandomSource rng) {
        return MarkRun.lay(level, start, dir, length, rng, (lvl, pos, facing, index) -> {
            // Never stain over a build.
            if (BuiltHeuristic.touchesSomethingBuilt(lvl, pos)) {
                return false;
            }
            BlockState stain = EclipseBlocks.BLOODSTAIN.get().defaultBlockState()
                    .setValue(FlatMarkBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(rng))
                    .setValue(BloodstainBlock.AGE, index == 0 ? 0 : rng.nextInt(2));
            lvl.setBlockAndUpdate(pos, stain);
            return true;
        });
    }

    // =====================================================================
    //  Corpse cleanup
    // =====================================================================

    /** Whether this animal carries the corpse tag. */
    public static boolean isCorpse(Animal animal) {
        return EclipsePlatform.get().persistentData(animal).getBooleanOr(CORPSE, false);
    }

    /** Remove corpses and scene drops near the player once they are old enough. */
    private void sweep(ServerPlayer player, ServerLevel level) {
        long day = worldDay(level);
        AABB box = player.getBoundingBox().inflate(SWEEP_RANGE);
        for (Animal animal : level.getEntitiesOfClass(Animal.class, box, DreadDirector::isCorpse)) {
            // A corpse with no stored day reads as day 0 and is expired on the first sweep once
            // the world is three days old.
            if (day - EclipsePlatform.get().persistentData(animal).getLongOr(CORPSE_DAY, 0L) < CORPSE_LIFETIME_DAYS) {
                continue;
            }
            // Aged-out corpses are discarded here; pinCorpses drops them from its tracked set on
            // its next pass.
            expire(level, animal);
        }
        for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, box,
                e -> EclipsePlatform.get().persistentData(e).getBooleanOr(SCENE_DROP, false))) {
            if (day - EclipsePlatform.get().persistentData(drop).getLongOr(SCENE_DROP_DAY, 0L) < CORPSE_LIFETIME_DAYS) {
                continue;
            }
            drop.discard();
        }
    }

    private static void expire(ServerLevel level, Animal animal) {
        // The sound plays only when a player stands within 8 blocks of the body; the corpse goes
        // either way.
        if (!level.getEntitiesOfClass(ServerPlayer.class, animal.getBoundingBox().inflate(8.0)).isEmpty()) {
            level.playSound(null, animal.blockPosition(), SoundEvents.WOOL_FALL,
                    SoundSource.AMBIENT, 0.4f, 0.7f);
        }
        animal.discard();
    }

    /** Keep the corpses around the player under the cap by expiring the OLDEST first. */
    private static void makeRoomForCorpses(ServerPlayer player, ServerLevel level, int incoming) {
        List<Animal> live = new ArrayList<>(level.getEntitiesOfClass(Animal.class,
                player.getBoundingBox().inflate(SWEEP_RANGE), DreadDirector::isCorpse));
        // Sorted by placement day, oldest first; corpses from the same day keep the order the
        // entity query returned.
        live.sort(Comparator.comparingLong(a -> EclipsePlatform.get().persistentData(a).getLongOr(CORPSE_DAY, 0L)));
        // With 5 live and 3 incoming, over is 2 and the two oldest are expired. A negative value
        // expires nothing.
        int over = (live.size() + incoming) - MAX_LIVE_CORPSES;
        for (int i = 0; i < over && i < live.size(); i++) {
            expire(level, live.get(i));
        }
    }

    // =====================================================================
    //  Scene found → memory
    // =====================================================================

    /**
     * The first time the player comes within ten blocks of their last scene,
     * mark it found and record the memory.
     */
    private static void noticeScene(ServerPlayer player, EclipseSavedData data, PlayerEclipseState state) {
        GlobalPos at = state.sceneAt();
        // Only the latest scene is watched; placing a new one replaces the target before an older
        // one is found.
        if (at == null || state.isSceneFound()) {
            return;
        }
        if (!at.dimension().equals(player.level().dimension())) {
            return;
        }
        if (player.distanceToSqr(at.pos().getX() + 0.5, at.pos().getY() + 0.5, at.pos().getZ() + 0.5)
                > FOUND_RANGE_SQR) {
            return;
        }
        state.setSceneFound(true);
        data.setDirty();
        // Rung 2+ scenes are kept as important memories.
        MemoryManager.record(player, data, "found_a_scene",
                state.sceneRung() >= 2 ? MemoryCategory.IMPORTANT : MemoryCategory.TEMPORARY,
                "memory.solnolix.found_a_scene", NotebookService.worldDay(player),
                0.6 + 0.2 * state.sceneRung());
    }

    // =====================================================================
    //  Clock + respawn
    // =====================================================================

    /** The world day, from whichever is later: the overworld clock or the game time. */
    private static long worldDay(ServerLevel level) {
        // Each day is 24000 ticks, so 50000 ticks reads as day 2. Taking the larger value keeps
        // the day from stepping back when the clock is set earlier.
        return Math.max(level.getOverworldClockTime(), level.getGameTime()) / 24000L;
    }

    private static BlockPos respawnPoint(ServerPlayer player, ServerLevel level) {
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        // A respawn in another dimension is ignored in favour of this level's shared respawn
        // point.
        if (respawn != null && level.dimension().equals(respawn.respawnData().dimension())) {
            return respawn.respawnData().pos();
        }
        return level.getRespawnData().pos();
    }

    private static float yawTowards(BlockPos from, BlockPos to) {
        // atan2 measures from +X while yaw 0 faces +Z, hence the 90-degree shift: a target
        // straight toward +Z gives 90 - 90 = 0.
        return (float) (Mth.atan2(to.getZ() - from.getZ(), to.getX() - from.getX())
                * (180.0 / Math.PI)) - 90.0f;
    }

    // =====================================================================
    //  LEGACY frontend — the older kill-an-animal action, kept behind its
    //  switch. At most one per world-day, out of the player's view.
    // =====================================================================

    private void legacyTick(ServerPlayer player, ServerLevel level,
                            EclipseSavedData data, PlayerEclipseState state) {
        if (!level.isBrightOutside()) {
            return;
        }
        long day = worldDay(level);
        // Any scene stamp for today, including one from the rung path, blocks the legacy kill for
        // the rest of the day.
        if (state.sceneDay() == day) {
            return;
        }
        DollEntity doll = nearestOwnedDoll(level, player);
        if (doll == null) {
            return;
        }
        // Only the owner's nearest doll within 96 blocks is consulted, not the combined agitation
        // reading.
        boolean turning = doll.getAgitation() >= AGITATION_TURNING;
        if (!turning) {
            return;
        }
        List<Animal> animals = level.getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(SCENE_RANGE));
        Vec3 look = player.getLookAngle();
        boolean mobGriefing = level.getGameRules().get(GameRules.MOB_GRIEFING);
        for (Animal animal : animals) {
            double dist = animal.distanceTo(player);
            // At 12 blocks this minimum is looser than the 16 blocks of the rung path.
            if (dist < 12.0 || animal.isBaby() || animal.hasCustomName()) {
                continue;
            }
            if (animal instanceof TamableAnimal tamable && tamable.isTame()) {
                continue;
            }
            if (animal instanceof AbstractHorse horse && horse.isTamed()) {
                continue;
            }
            boolean livestock = animal instanceof Cow && !(animal instanceof MushroomCow)
                    || animal instanceof Sheep || animal instanceof Pig || animal instanceof Chicken;
            if (!livestock || isCorpse(animal)) {
                continue;
            }
            if (animal.isLeashed() || animal.isSaddled() || BuiltHeuristic.penned(level, animal.blockPosition(), 6)) {
                continue;
            }
            Vec3 to = animal.position().subtract(player.position()).normalize();
            if (look.dot(to) > 0.25) {
                continue;
            }
            // The animal is killed outright; stains only when mob griefing is allowed.
            BlockPos at = animal.blockPosition();
            // Maximum damage kills through any armour or health, and the animal dies normally and
            // drops its own loot.
            animal.hurt(level.damageSources().generic(), Float.MAX_VALUE);
            if (mobGriefing) {
                legacyStain(level, at);
                legacyStain(level, at.relative(Direction.Plane.HORIZONTAL.getRandomDirection(level.getRandom())));
                legacyStain(level, at.relative(Direction.Plane.HORIZONTAL.getRandomDirection(level.getRandom())));
            }
            level.sendParticles(new DustParticleOptions(0x590000, 1.6f),
                    at.getX() + 0.5, at.getY() + 0.6, at.getZ() + 0.5, 30, 0.7, 0.3, 0.7, 0.0);
            // Stamps the day so the check above stops further kills until the next world day.
            state.beginSceneDay(day);
            state.countScene();
            data.setDirty();
            EclipseLog.mind("[dread/legacy] a scene was left for {} at {}", player.getName().getString(), at);
            return; // one per pass, and only one
        }
    }

    private static void legacyStain(ServerLevel level, BlockPos near) {
        // Tries one block above the given spot, then the spot itself, then one below, and stains
        // only the first air block over a solid one.
        for (int dy = 1; dy >= -1; dy--) {
            BlockPos pos = near.above(dy);
            if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolidRender()) {
                level.setBlockAndUpdate(pos, EclipseBlocks.BLOODSTAIN.get().defaultBlockState());
                return;
            }
        }
    }

    private static DollEntity nearestOwnedDoll(ServerLevel level, ServerPlayer player) {
        // Dolls without an owner id never match, because the player's UUID is the receiver of
        // equals.
        List<DollEntity> dolls = level.getEntitiesOfClass(DollEntity.class,
                player.getBoundingBox().inflate(96.0),
                candidate -> player.getUUID().equals(candidate.getOwnerId()));
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (DollEntity d : dolls) {
            double sqr = d.distanceToSqr(player);
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = d;
            }
        }
        return best;
    }

    // =====================================================================
    //  QA / observability
    // =====================================================================

    /**
     * Force a scene of a given rung right now, ignoring the mode, time of day
     * and daily allowance. Reports where it was placed, or, if nothing could
     * be placed, how many candidates were turned down and why.
     */
    public static String qaScene(ServerPlayer player, int rung) {
        ServerLevel level = player.level();
        // A fresh sample so the trail includes where you stand now.
        Breadcrumbs.sample(player);
        Map<Reject, Integer> rejections = new EnumMap<>(Reject.class);
        StringBuilder out = new StringBuilder("— forcing a rung ").append(rung).append(" scene —\n");
        if (EclipseConfig.deadAnimalScenes() != EclipseConfig.SceneMode.FULL) {
            out.append("  NOTE: signs.deadAnimalScenes is ")
                    .append(EclipseConfig.deadAnimalScenes())
                    .append(" — normal play would not run this path\n");
        }
        // The rejection tally fills only when the anchor was found; with no anchor it stays empty,
        // which the empty message below covers.
        BlockPos at = compose(player, level, rung, rejections);
        if (at == null) {
            out.append("  NOTHING PLACED.\n");
            if (rejections.isEmpty()) {
                out
                        .append("  no animals at all near the site or near you (and no usable ground behind you for the anchor)");
            } else {
                for (Map.Entry<Reject, Integer> e : rejections.entrySet()) {
                    out.append(String.format(Locale.ROOT, "  %2d x %s%n", e.getValue(), e.getKey().why));
                }
            }
            return out.toString();
        }
        EclipseSavedData data = EclipseSavedData.get(player);
        PlayerEclipseState state = data.state(player);
        // The QA scene is stored as the current scene but not counted against the day's allowance.
        state.setScene(GlobalPos.of(level.dimension(), at), rung);
        data.setDirty();
        out.append("  placed at ").append(at.toShortString()).append('\n');
        if (!rejections.isEmpty()) {
            out.append("  (candidates turned down: ");
            for (Map.Entry<Reject, Integer> e : rejections.entrySet()) {
                // The placed report uses enum names; the failure report above uses the readable
                // reasons.
                out.append(e.getValue()).append("x ").append(e.getKey().name().toLowerCase(Locale.ROOT)).append(' ');
            }
            out.append(")\n");
        }
        return out.append("  walk within 10 blocks to record the memory").toString();
    }

    /**
     * The signs report: the config, the agitation and the rung it reads to,
     * today's scene count against the per-day allowance, the breadcrumb state,
     * and how many corpses are live within sweep range.
     */
    public String signsReport(ServerPlayer player) {
        ServerLevel level = player.level();
        DollAgitation.Reading reading = DollAgitation.read(player);
        long day = worldDay(level);
        UUID id = player.getUUID();
        StringBuilder out = new StringBuilder("— the signs —\n");
        out.append("  mode: ").append(EclipseConfig.deadAnimalScenes())
                .append("   corpses: ").append(EclipseConfig.corpsesRemain())
                .append("   perDay: ").append(EclipseConfig.maxScenesPerDay())
                .append("   entry: ").append(EclipseConfig.sceneEntryAgitation())
                .append('\n');
        out.append("  agitation: ").append(reading.describe())
                .append("   tier ").append(reading.distortionTier())
                .append("   -> rung ").append(rungFor(reading)).append('\n');
        PlayerEclipseState state = EclipseSavedData.get(player).state(player);
        out.append("  day ").append(day)
                .append("   scenes today: ").append(state.scenesToday()).append('/')
                .append(EclipseConfig.maxScenesPerDay())
                .append(state.sceneDay() == day ? "" : " (stamp is from another day)")
                .append("   rung was ").append(state.lastRung())
                .append(level.isBrightOutside() ? "   daytime" : "   NIGHT — scenes wait for dawn")
                .append('\n');
        out.append("  breadcrumbs: ").append(Breadcrumbs.trail(id).size())
                .append("   travelled: ").append(Math.round(Breadcrumbs.travelled(id))).append(" blocks\n");
        // Counts loaded entities only; corpses in unloaded chunks are not in this number.
        long corpses = level.getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(SWEEP_RANGE),
                DreadDirector::isCorpse).size();
        out.append("  live corpses within ").append((int) SWEEP_RANGE).append(" blocks: ")
                .append(corpses).append(" / ").append(MAX_LIVE_CORPSES).append('\n');
        return out.append("  ").append(SeamDirector.status(player)).toString();
    }
}
