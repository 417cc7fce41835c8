package com.solnolix.persistence;

import com.solnolix.memory.MemoryBook;
import com.solnolix.notebook.NotebookProgress;
import com.solnolix.relationship.RelationshipProfile;
import com.solnolix.world.EclipseEnding;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Everything Project Eclipse remembers about one player, saved and loaded
 * as a single tag through {@link #save} and {@link #load}.
 */
public final class PlayerEclipseState {
    private final UUID playerId;
    private final RelationshipProfile relationship;
    private final MemoryBook memories;
    private final NotebookProgress notebook;
    private boolean dollManifested = false;
    private GlobalPos dollLastSeen = null;
    /** The ending reached; NONE until one is set. */
    private EclipseEnding ending = EclipseEnding.NONE;
    /** Study Stones read, as packed block positions. */
    private final Set<Long> stonesRead = new HashSet<>();
    /** Answered questions keyed by question id, in the order answered. */
    private final LinkedHashMap<String, String> himFacts = new LinkedHashMap<>();
    /** Cap so a long game cannot grow the answer history without limit. */
    private static final int MAX_HIM_FACTS = 24;
    /** The shrine doll has been seated. */
    private boolean shrineDollSeated = false;
    /** The seam has been placed in the world. */
    private boolean seamPlaced = false;
    /** Where the seam sits; null until placed. */
    private GlobalPos seamAt = null;
    /** The player has found the seam. */
    private boolean seamFound = false;
    /** Last agitation value recorded for this player. */
    private int lastKnownAgitation = 0;
    /** Where the current scene sits; null until one is laid. */
    private GlobalPos sceneAt = null;
    /** The rung the current scene carries. */
    private int sceneRung = 0;
    /** The player has found the current scene. */
    private boolean sceneFound = false;
    /** The day-index the scene count belongs to; -1 until set. */
    private long sceneDay = -1L;
    /** Scenes laid on that day. */
    private int scenesToday = 0;
    /** The rung last laid; -1 until any scene has been laid. */
    private int lastRung = -1;
    /** Total ticks played by this player. */
    private long playedTicks = 0;

    public PlayerEclipseState(UUID playerId) {
        this(playerId, new RelationshipProfile(), new MemoryBook(), new NotebookProgress());
    }

    private PlayerEclipseState(UUID playerId, RelationshipProfile relationship, MemoryBook memories,
            NotebookProgress notebook) {
        this.playerId = playerId;
        this.relationship = relationship;
        this.memories = memories;
        this.notebook = notebook;
    }

    public UUID playerId() { return playerId; }
    public RelationshipProfile relationship() { return relationship; }
    public MemoryBook memories() { return memories; }

    /** The recorded answers, in the order answered. Read-only view. */
    public Map<String, String> himFacts() { return Collections.unmodifiableMap(himFacts); }

    /** Record an answer; an existing question is updated, new ones stop at the cap. */
    public void recordHimFact(String questionId, String answer) {
        // Blank or null ids and answers are dropped without a trace, so no empty entry is ever
        // stored.
        if (questionId == null || questionId.isBlank() || answer == null || answer.isBlank()) return;
        // Replacing an existing answer keeps its first-answered position and does not count
        // against the cap; a new question past 24 entries is ignored rather than evicting an old
        // one.
        if (himFacts.containsKey(questionId) || himFacts.size() < MAX_HIM_FACTS) {
            himFacts.put(questionId, answer);
        }
    }
    public NotebookProgress notebook() { return notebook; }
    public boolean isDollManifested() { return dollManifested; }
    public void setDollManifested(boolean manifested) { this.dollManifested = manifested; }
    public GlobalPos dollLastSeen() { return dollLastSeen; }
    public void setDollLastSeen(GlobalPos pos) { this.dollLastSeen = pos; }

    public EclipseEnding ending() { return ending; }
    public void setEnding(EclipseEnding ending) { this.ending = ending; }

    /**
     * Positions are stored packed, so reading the same stone twice leaves the count unchanged; the
     * return is the count after this read.
     */
    public int markStoneRead(BlockPos pos) {
        stonesRead.add(pos.asLong());
        return stonesRead.size();
    }

    public int stonesReadCount() { return stonesRead.size(); }

    public boolean isShrineDollSeated() { return shrineDollSeated; }
    public void setShrineDollSeated(boolean seated) { this.shrineDollSeated = seated; }

    public boolean isSeamPlaced() { return seamPlaced; }
    public void setSeamPlaced(boolean placed) { this.seamPlaced = placed; }

    public GlobalPos seamAt() { return seamAt; }
    public void setSeamAt(GlobalPos pos) { this.seamAt = pos; }

    public boolean isSeamFound() { return seamFound; }
    public void setSeamFound(boolean found) { this.seamFound = found; }

    public int lastKnownAgitation() { return lastKnownAgitation; }
    public void setLastKnownAgitation(int agitation) { this.lastKnownAgitation = agitation; }

    public GlobalPos sceneAt() { return sceneAt; }
    public int sceneRung() { return sceneRung; }
    public boolean isSceneFound() { return sceneFound; }
    /**
     * Laying a scene always clears the found flag, so a new scene starts unfound even if the last
     * one was found.
     */
    public void setScene(GlobalPos pos, int rung) {
        this.sceneAt = pos;
        this.sceneRung = rung;
        this.sceneFound = false;
    }
    public void setSceneFound(boolean found) { this.sceneFound = found; }

    /** The day-index scenesToday belongs to (-1 until first set). */
    public long sceneDay() { return sceneDay; }
    public int scenesToday() { return scenesToday; }
    /** Start a new scene day: the count resets, lastRung is kept. */
    public void beginSceneDay(long day) { sceneDay = day; scenesToday = 0; }
    public void countScene() { scenesToday++; }
    /** Reset today's scene count. */
    public void forgiveScenesToday() { scenesToday = 0; }
    /** -1 until a scene has ever been laid. */
    public int lastRung() { return lastRung; }
    public void setLastRung(int rung) { lastRung = rung; }

    /** Total ticks this player has played. */
    public long playedTicks() { return playedTicks; }
    public void addPlayedTicks(long ticks) { playedTicks += ticks; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.store("playerId", UUIDUtil.CODEC, playerId);
        tag.put("relationship", relationship.save());
        tag.put("memories", memories.save());
        tag.put("notebook", notebook.save());
        tag.putBoolean("dollManifested", dollManifested);
        if (dollLastSeen != null) {
            tag.putString("dollDim", dollLastSeen.dimension().identifier().toString());
            tag.putLong("dollPos", dollLastSeen.pos().asLong());
        }
        // The ending is saved by ordinal, so reordering or inserting EclipseEnding constants
        // changes what existing saves load as.
        tag.putByte("ending", (byte) ending.ordinal());
        // Set order is not kept; the array holds the packed positions in whatever order the set
        // yields them.
        tag.putLongArray("stonesRead", stonesRead.stream().mapToLong(Long::longValue).toArray());
        CompoundTag him = new CompoundTag();
        // Answers go into a nested tag keyed by question id; a tag's keySet keeps no order, so
        // the ids are also listed in the order answered.
        ListTag himOrder = new ListTag();
        for (var e : himFacts.entrySet()) {
            him.putString(e.getKey(), e.getValue());
            himOrder.add(StringTag.valueOf(e.getKey()));
        }
        tag.put("himFacts", him);
        tag.put("himFactsOrder", himOrder);
        tag.putBoolean("shrineDollSeated", shrineDollSeated);
        tag.putBoolean("seamPlaced", seamPlaced);
        // A null seam writes no keys at all, which load reads back as null.
        writeGlobalPos(tag, "seam", seamAt);
        tag.putBoolean("seamFound", seamFound);
        tag.putInt("lastKnownAgitation", lastKnownAgitation);
        writeGlobalPos(tag, "scene", sceneAt);
        tag.putInt("sceneRung", sceneRung);
        tag.putBoolean("sceneFound", sceneFound);
        tag.putLong("sceneDay", sceneDay);
        tag.putInt("scenesToday", scenesToday);
        tag.putInt("lastRung", lastRung);
        tag.putLong("playedTicks", playedTicks);
        return tag;
    }

    /**
     * Writes prefix+"Dim" and prefix+"Pos"; with prefix "seam" the keys are seamDim and seamPos.
     */
    private static void writeGlobalPos(CompoundTag tag, String prefix, GlobalPos pos) {
        if (pos == null) return;
        tag.putString(prefix + "Dim", pos.dimension().identifier().toString());
        tag.putLong(prefix + "Pos", pos.pos().asLong());
    }

    private static GlobalPos readGlobalPos(CompoundTag tag, String prefix) {
        // The Dim key's presence marks a stored position; a missing Pos with a present Dim loads
        // as the packed value 0.
        if (!tag.contains(prefix + "Dim")) return null;
        Identifier dim = Identifier.tryParse(tag.getStringOr(prefix + "Dim", ""));
        // An unparsable dimension id yields null instead of failing the whole load.
        if (dim == null) return null;
        return GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dim),
                BlockPos.of(tag.getLongOr(prefix + "Pos", 0L)));
    }

    public static PlayerEclipseState load(CompoundTag tag) {
        // The player id is the one required field: a tag without it throws, while every other
        // field falls back to a default.
        UUID id = tag.read("playerId", UUIDUtil.CODEC).orElseThrow();
        PlayerEclipseState state = new PlayerEclipseState(id,
                RelationshipProfile.load(tag.getCompoundOrEmpty("relationship")),
                MemoryBook.load(tag.getCompoundOrEmpty("memories")),
                NotebookProgress.load(tag.getCompoundOrEmpty("notebook")));
        state.dollManifested = tag.getBooleanOr("dollManifested", false);
        if (tag.contains("dollDim")) {
            Identifier dim = Identifier.tryParse(tag.getStringOr("dollDim", ""));
            if (dim != null) {
                state.dollLastSeen = GlobalPos.of(
                        ResourceKey.create(Registries.DIMENSION, dim),
                        BlockPos.of(tag.getLongOr("dollPos", 0L)));
            }
        }
        // Missing ending loads as ordinal 0.
        state.ending = EclipseEnding.byOrdinal(tag.getByteOr("ending", (byte) 0));
        for (long l : tag.getLongArray("stonesRead").orElse(new long[0])) {
            state.stonesRead.add(l);
        }
        CompoundTag him = tag.getCompoundOrEmpty("himFacts");
        // A player file written before himFacts existed loads with no answers; the cap is not
        // reapplied here. Listed ids come first in the order answered; any others follow.
        ListTag himOrder = tag.getListOrEmpty("himFactsOrder");
        for (int i = 0; i < himOrder.size(); i++) {
            String k = himOrder.getStringOr(i, "");
            if (him.contains(k)) state.himFacts.put(k, him.getStringOr(k, ""));
        }
        for (String k : him.keySet()) {
            state.himFacts.put(k, him.getStringOr(k, ""));
        }
        state.shrineDollSeated = tag.getBooleanOr("shrineDollSeated", false);
        state.seamPlaced = tag.getBooleanOr("seamPlaced", false);
        state.seamAt = readGlobalPos(tag, "seam");
        state.seamFound = tag.getBooleanOr("seamFound", false);
        state.lastKnownAgitation = tag.getIntOr("lastKnownAgitation", 0);
        state.sceneAt = readGlobalPos(tag, "scene");
        state.sceneRung = tag.getIntOr("sceneRung", 0);
        state.sceneFound = tag.getBooleanOr("sceneFound", false);
        // The contains check keeps -1, meaning "never set", for saves that lack the key.
        state.sceneDay = tag.contains("sceneDay") ? tag.getLongOr("sceneDay", -1L) : -1L;
        state.scenesToday = tag.getIntOr("scenesToday", 0);
        // As with sceneDay, absent means no scene was ever laid, so -1 and not 0.
        state.lastRung = tag.contains("lastRung") ? tag.getIntOr("lastRung", -1) : -1;
        state.playedTicks = tag.getLongOr("playedTicks", 0L);
        return state;
    }
}
