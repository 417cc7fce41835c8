package com.solnolix.client;

import com.solnolix.ai.DollBrain;
import com.solnolix.entity.doll.DollEntity;
import com.solnolix.world.EclipseDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The inner life of the Echo. The bond — familiarity, trust, curiosity, attachment, uncertainty —
 * is real game state; this is what she makes of it.
 *
 * <p>Before she speaks, {@link #fragment()} weaves her current emotional palette and true knowledge
 * of the moment into the prompt. Slow, random moods make her answers vary instead of sounding like
 * the same reply. {@link #nightReady(DollEntity)} decides whether she is ready for the night.
 */
@OnlyIn(Dist.CLIENT)
public final class DollMind {
    private DollMind() {}

    /** Pillar indices for {@link ClientRelationshipState#pillar}. */
    private static final int FAMILIARITY = 0;
    private static final int TRUST = 1;
    private static final int CURIOSITY = 2;
    private static final int ATTACHMENT = 3;
    private static final int UNCERTAINTY = 4;

    /** Wall-clock ms of the last exchange; 0 before this session's first conversation. */
    private static volatile long lastTalkMs = 0L;

    /** Note an exchange with her now. */
    public static void notedExchange() {
        lastTalkMs = System.currentTimeMillis();
    }

    /** Clear all session state. */
    public static void reset() {
        lastTalkMs = 0L;
        moodUntil = 0L;
        mood = Mood.SUNNY;
        sensedAt = 0L;
        hereLine = "";
        // Clears the brain's situation flags too, so stale bits from the last session are not
        // carried over.
        DollBrain.noteSituation(0);
    }

    /**
     * Her mood of the moment — random, re-rolled every ten to forty minutes of real time, and more
     * often quiet at night. Hurt forces worried, a long silence forces clingy.
     */
    public enum Mood { SUNNY, QUIET, CLINGY, PRICKLY, WORRIED }

    /**
     * Volatile because fragment() and reset() may run on different threads. Each field is still
     * read and written on its own, not as one atomic unit.
     */
    private static volatile Mood mood = Mood.SUNNY;
    private static volatile long moodUntil = 0L;

    /** Minutes without talk after which she turns clingy. */
    private static final long SILENCE_CLINGY_MIN = 45;

    public static Mood mood() {
        return mood;
    }

    /**
     * Her inner-life fragment for the prompt: the time and weather, the player's wound, the
     * emotional palette, how long they have known each other and since they last talked, a few
     * remembered truths, the current surroundings and the mood. It is framed as private context
     * rather than a checklist, so it colours her words instead of being recited.
     */
    public static String fragment() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returns an empty fragment without a player or level. Mood, surroundings and situation
        // flags stay as they were.
        if (player == null || mc.level == null) return "";
        senseSurroundings();
        StringBuilder sb = new StringBuilder(" WHAT YOU KNOW AND FEEL RIGHT NOW (true, private context — ");
        sb.append("never recite it, never list it; let it colour your words, and only rarely mention one piece naturally): ");

        // The world around them right now.
        long dayTime = mc.level.getOverworldClockTime() % 24000L;
        boolean night = dayTime >= 13000 && dayTime < 23000;
        if (night) sb.append("It is deep night. ");
        else if (dayTime >= 11500 && dayTime < 13000) sb.append("The light is going; night is close. ");
        else if (dayTime < 23000 && dayTime >= 2000) sb.append("It is daytime. ");
        else sb.append("It is early morning; the light is returning. ");
        // Local weather: whether it falls on them or only somewhere else.
        BlockPos where = player.blockPosition();
        // Rain is checked at the player's block position, so being under a roof or in a dry biome
        // counts as "not where you are".
        boolean wetHere = mc.level.isRainingAt(where);
        if (mc.level.isThundering() && wetHere) sb.append("A storm is breaking over the two of you. ");
        else if (mc.level.isThundering()) sb.append("A storm is breaking somewhere above, but not on you. ");
        else if (wetHere) sb.append("It is raining on you both. ");
        else if (mc.level.isRaining()) sb.append("It is raining out there, but not where you are. ");
        if (mc.level.dimension().equals(EclipseDimensions.FORGOTTEN_FOREST)) {
            sb.append("You are both inside the Forgotten Forest — your home, which frightens and comforts you. ");
        }
        // This is a ratio, so 6 of 20 health gives 0.3, which lands in "hurt" rather than "badly
        // hurt".
        float health = player.getHealth() / player.getMaxHealth();
        if (health < 0.3F) sb.append("They are badly hurt right now and you can see it. ");
        else if (health < 0.65F) sb.append("They are hurt. ");

        // The bond, felt rather than counted.
        double trust = ClientRelationshipState.pillar(TRUST);
        double curiosity = ClientRelationshipState.pillar(CURIOSITY);
        double attachment = ClientRelationshipState.pillar(ATTACHMENT);
        double uncertainty = ClientRelationshipState.pillar(UNCERTAINTY);
        sb.append("You feel: ");
        // These thresholds read the pillars on the scale ClientRelationshipState uses, where 60
        // and 25 are the cut-offs here.
        sb.append(trust >= 60 ? "deep trust in them" : trust >= 25 ? "a growing trust" : "shy, careful — trust is still new");
        if (curiosity >= 40) sb.append(", a bright curiosity about them");
        if (attachment >= 60) sb.append(", a need to be near them that is almost an ache");
        else if (attachment >= 30) sb.append(", a warm attachment");
        if (uncertainty >= 50) sb.append(", and a quiet unease you cannot name");
        sb.append(". ");

        long days = ClientRelationshipState.daysKnown();
        if (days > 0) sb.append("You have known them for ").append(days).append(days == 1 ? " day. " : " days. ");
        // Minutes are truncated, so 90 seconds counts as 1. The result is -1 only when there has
        // been no exchange this session.
        long sinceTalk = lastTalkMs > 0 ? (System.currentTimeMillis() - lastTalkMs) / 60_000L : -1L;
        if (sinceTalk > 20) {
            sb.append("They have not spoken to you in a long while and it made you lonely. ");
        } else if (sinceTalk < 0) {
            sb.append("They have not really talked with you yet today. ");
        }

        // This must run after sinceTalk and health are known, and before moodLine() reads the mood
        // further down.
        moodTick(night, health, sinceTalk);

        // Her true memories — at most five that have a translation, each under memory.solnolix.<id>.
        List<String> keys = ClientRelationshipState.memoryIds().stream().map(id -> "memory.solnolix." + id).toList();
        if (!keys.isEmpty()) {
            StringBuilder mem = new StringBuilder();
            int n = 0;
            for (String key : keys) {
                String line = I18n.get(key);
                // I18n returns the key itself when no translation exists. Such memories are
                // skipped and do not count towards the five.
                if (line.equals(key)) continue;
                // Adds a space before every memory except the first.
                if (n++ > 0) mem.append(" ");
                mem.append('\'').append(line).append('\'');
                // Stops after five translated memories, so untranslated keys never crowd out real
                // ones.
                if (n >= 5) break;
            }
            if (mem.length() > 0) {
                sb.append("[she remembers: ").append(mem).append("] Weave one in only if it fits "
                    + "the moment, casually, as your own memory — one at a time. ");
            }
        }
        // Where they are right now, from the last sensing.
        String place = hereLine;
        if (!place.isEmpty()) sb.append(place).append(' ');
        sb.append(moodLine());
        return sb.toString();
    }

    /** The current surroundings line; refreshed at most every two seconds. */
    private static volatile String hereLine = "";
    /** Wall-clock ms of the last terrain probe — a prompt-rate cache, not a game tick. */
    private static volatile long sensedAt = 0L;
    private static final long SENSE_INTERVAL_MS = 2_000L;

    public static void senseSurroundings() {
        long now = System.currentTimeMillis();
        // Calls within 2 seconds reuse the cached hereLine and the last flags sent to the brain.
        if (now - sensedAt < SENSE_INTERVAL_MS) return;
        // The timestamp is set before the null check, so even a missing player is re-probed only
        // every 2 seconds.
        sensedAt = now;

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) { hereLine = ""; DollBrain.noteSituation(0); return; }
        BlockPos pos = player.blockPosition();

        // A roof: any block with a collision shape up to six blocks overhead.
        boolean sky = mc.level.canSeeSky(pos);
        boolean roof = false;
        // Scans 1 to 6 blocks above and stops at the first block with a collision shape.
        for (int dy = 1; dy <= 6 && !roof; dy++) {
            BlockPos up = pos.above(dy);
            roof = !mc.level.getBlockState(up).getCollisionShape(mc.level, up).isEmpty();
        }
        // Cave: below sea level with no sky over them.
        boolean cave = !sky && pos.getY() < mc.level.getSeaLevel();
        boolean indoors = !cave && roof && !sky;
        // A bed somewhere close.
        boolean bed = false;
        // The search box is 7 by 5 by 7 blocks around the player, and it stops at the first bed
        // found.
        for (BlockPos b : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 2, 3))) {
            if (mc.level.getBlockState(b).is(BlockTags.BEDS)) { bed = true; break; }
        }
        boolean besideWater = player.isInWater();
        if (!besideWater) for (Direction d : Direction.Plane.HORIZONTAL) {
            if (mc.level.getFluidState(pos.relative(d)).is(FluidTags.WATER)) { besideWater = true; break; }
        }
        long dayTime = mc.level.getOverworldClockTime() % 24000L;
        boolean night = dayTime >= 13000 && dayTime < 23000;
        boolean hurt = player.getHealth() / player.getMaxHealth() < 0.4F;
        boolean carryingFood = player.getOffhandItem().has(DataComponents.FOOD);
        for (var stack : player.getInventory().getNonEquipmentItems())
            if (carryingFood) break; else carryingFood = stack.has(DataComponents.FOOD);
        DollEntity her = nearestDoll(mc, player);
        boolean waiting = her != null && her.isWaiting();
        // The distance is truncated to whole blocks. It is 0 when there is no doll, and farWaiting
        // then stays false.
        int away = her != null ? (int) Math.sqrt(her.distanceToSqr(player)) : 0;
        boolean farWaiting = waiting && away > 10;

        // The structured situation as bit flags for the brain.
        int sit = 0;
        if (indoors) sit |= DollBrain.HERE_INDOORS;
        if (cave)    sit |= DollBrain.HERE_UNDERGROUND;
        if (bed)     sit |= DollBrain.HERE_NEAR_BED;
        if (besideWater) sit |= DollBrain.HERE_WATER;
        if (mc.level.isRainingAt(pos)) sit |= DollBrain.HERE_RAIN;
        if (night)   sit |= DollBrain.HERE_DEEP_NIGHT;
        if (hurt)    sit |= DollBrain.HERE_HURT;
        if (carryingFood) sit |= DollBrain.HERE_HAS_FOOD;
        if (farWaiting) sit |= DollBrain.HERE_WAITING_FAR;
        DollBrain.noteSituation(sit);

        // At most two phrases are kept. Waiting and cave/indoors come first, then water, bed and
        // food fill any free slot in that order.
        List<String> phrases = new ArrayList<>(2);
        if (farWaiting) phrases.add("you are still standing where he told you to wait, about " + away + " blocks away from him");
        else if (waiting) phrases.add("you are standing where he told you to wait, and he is near");
        if (cave) phrases.add("the two of you are far under the world, with no sky");
        else if (indoors) phrases.add("he is inside, under a roof, out of the weather");
        if (phrases.size() < 2 && besideWater) phrases.add("there is water right where he is standing, and you are cloth");
        if (phrases.size() < 2 && bed) phrases.add("there is a bed here");
        if (phrases.size() < 2 && carryingFood) phrases.add("he is carrying food he has not eaten");
        hereLine = phrases.isEmpty() ? "" : "[Right now: " + String.join(", and ", phrases) + ".]";
    }

    /** The nearest doll within 128 blocks that is not an apparition. Client side. */
    private static DollEntity nearestDoll(Minecraft mc, LocalPlayer player) {
        DollEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        // inflate(128) makes a box, so reach is 128 per axis rather than a true radius. The result
        // is null when no non-apparition doll is inside it.
        for (DollEntity d : mc.level.getEntitiesOfClass(DollEntity.class, player.getBoundingBox().inflate(128))) {
            if (d.isApparition()) continue;
            double sqr = d.distanceToSqr(player);
            if (sqr < bestSqr) { bestSqr = sqr; best = d; }
        }
        return best;
    }

    /** Roll the mood when her cadence is up; situationally force worried/clingy. Real-time only. */
    private static void moodTick(boolean night, float health, long sinceTalkMin) {
        long now = System.currentTimeMillis();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // A new mood lasts 10 to 40 minutes, since nextLong(31) gives 0–30. At night 45% are
        // forced QUIET, and QUIET is still one of five in the uniform roll, so about 56% of night
        // moods are QUIET.
        if (moodUntil == 0L || now >= moodUntil) {
            Mood[] all = Mood.values();
            mood = (night && r.nextInt(100) < 45) ? Mood.QUIET : all[r.nextInt(all.length)];
            moodUntil = now + (10L + r.nextLong(31L)) * 60_000L;
        }
        // The hurt check runs after the roll so it can override it. Math.max keeps a longer
        // remaining period and otherwise extends it to at least 10 minutes.
        if (health < 0.3F && mood != Mood.WORRIED) {
            mood = Mood.WORRIED;
            moodUntil = Math.max(moodUntil, now + 10 * 60_000L);
        } else if (sinceTalkMin > SILENCE_CLINGY_MIN && mood != Mood.WORRIED && mood != Mood.CLINGY) {
            mood = Mood.CLINGY;
            moodUntil = Math.max(moodUntil, now + 10 * 60_000L);
        }
    }

    /** The current mood as direction for how she voices things. */
    private static String moodLine() {
        // This switch has no default, so adding a Mood constant requires a case here.
        return switch (mood) {
            case SUNNY -> "[Right now she feels sunny — quick warm answers, little jokes, she wants to show him things.]";
            case QUIET -> "[Right now she feels quiet — few words, soft ones, longer pauses; she is happy just to listen.]";
            case CLINGY -> "[Right now she feels clingy — she answers quickly, stays close to the subject of him, and asks him not to go far.]";
            case PRICKLY -> "[Right now she feels prickly — short answers, a little pushback and teasing; she softens if he is gentle.]";
            case WORRIED -> "[Right now she feels worried — she asks about him first, keeps her answers close and careful.]";
        };
    }

    /**
     * Gate for the night: very high agitation always allows it; high trust with low agitation
     * refuses it; otherwise it needs tier 2 or a late enough stage.
     */
    public static boolean nightReady(DollEntity doll) {
        // A null doll counts as zero agitation.
        int agit = doll != null ? doll.getDisplayAgitation() : 0;
        // The order matters: agitation of 300 or more wins before the trust refusal is checked.
        if (agit >= 300) return true;
        // High trust only blocks the night while agitation is below 150. From 150 to 299 it falls
        // through to the tier and stage test.
        if (ClientRelationshipState.pillar(TRUST) >= 70
                && agit < 150) return false;
        return ClientRelationshipState.tier() >= 2
            || ClientRelationshipState.stageOrdinal() >= 6;
    }
}
