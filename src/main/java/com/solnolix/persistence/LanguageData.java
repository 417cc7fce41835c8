/*
 * Keeps one world-wide store of learned words with familiarity counts, greetings, phrases and two
 * speech counters, saved with the world through SavedData. Callers fetch it with get, which
 * returns the stored instance, revives an older flat file or makes a blank one. They then read or
 * change the live collections and counters directly. save and load turn the whole state into one
 * compound tag and back, and CODEC wraps that pair for the storage type.
 */
package com.solnolix.persistence;

import com.mojang.serialization.Codec;
import com.solnolix.core.EclipseConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * World-scoped language vocabulary, shared by all players: learned words with their
 * familiarity counts, greetings and whole phrases.
 *
 * <p>{@code timesAddressed} / {@code timesInitiated} count how often she was spoken to and
 * how often she started speech herself; after two initiations she counts as having learned
 * to initiate.
 */
public final class LanguageData extends SavedData {

    private static final String DATA_NAME = "solnolix_language";

    /** Vocabulary caps. */
    public static final int MAX_WORDS = 240;
    /**
     * Public caps for the lists. The lists themselves accept any length, so code that adds entries
     * must respect them.
     */
    public static final int MAX_GREETINGS = 24;
    public static final int MAX_PHRASES = 40;

    public static final Codec<LanguageData> CODEC = CompoundTag.CODEC.xmap(
            LanguageData::load, LanguageData::save);

    public static final SavedDataType<LanguageData> TYPE = EclipseSavedDataTypes.of(
            Identifier.fromNamespaceAndPath(EclipseConstants.MODID, DATA_NAME),
            LanguageData::new,
            LanguageData.CODEC);

    /** word -> familiarity, kept in insertion order. */
    private final Map<String, Integer> words = new LinkedHashMap<>();
    private final List<String> greetings = new ArrayList<>();
    /** Whole phrases worth reusing. */
    private final List<String> phrases = new ArrayList<>();
    /** How many times players have addressed her. */
    private int timesAddressed;
    /** How many times she has initiated speech. */
    private int timesInitiated;

    public static LanguageData get(MinecraftServer server) {
        return LegacySavedData.computeIfAbsent(server, TYPE, LanguageData::load);
    }

    /**
     * Resolves the same shared instance through the player's server. A player whose level reports
     * no server throws instead of getting null.
     */
    public static LanguageData get(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            throw new IllegalStateException("Requested Eclipse language data for a player"
                    + " with no server: " + player.getName().getString());
        }
        return get(server);
    }

    /**
     * Returns the live collections, not copies. Nothing here calls setDirty, so callers that edit
     * them decide when the change is saved.
     */
    public Map<String, Integer> words() { return words; }
    public List<String> greetings() { return greetings; }
    public List<String> phrases() { return phrases; }
    public int timesAddressed() { return timesAddressed; }
    public int timesInitiated() { return timesInitiated; }

    public void setTimesAddressed(int value) { this.timesAddressed = value; }

    public void setTimesInitiated(int value) { this.timesInitiated = value; }

    public boolean hasLearnedToInitiate() { return timesInitiated >= 2; }

    /** Her most-familiar words, most familiar first, at most {@code limit} of them. */
    public List<String> topWords(final int limit) {
        // Copies the entries so sorting never reorders the map itself, then sorts by familiarity,
        // highest first. The sort is stable, so ties keep insertion order. Example: {sun=3,
        // moon=5, star=3} with limit 2 gives [moon, sun]. A limit of zero or less returns an empty
        // list.
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>(words.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        final List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < limit; i++) {
            out.add(entries.get(i).getKey());
        }
        return out;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag wordsTag = new CompoundTag();
        for (Map.Entry<String, Integer> e : words.entrySet()) {
            // Null or blank words are left out of the tag, so they do not come back after a
            // reload.
            if (e.getKey() != null && !e.getKey().isBlank()) {
                wordsTag.putInt(e.getKey(), e.getValue());
            }
        }
        tag.put("words", wordsTag);
        tag.put("greetings", stringList(greetings));
        tag.put("phrases", stringList(phrases));
        tag.putInt("timesAddressed", timesAddressed);
        tag.putInt("timesInitiated", timesInitiated);
        return tag;
    }

    public static LanguageData load(CompoundTag tag) {
        LanguageData data = new LanguageData();
        CompoundTag wordsTag = tag.getCompoundOrEmpty("words");
        for (String key : wordsTag.keySet()) {
            // A missing or non-numeric value loads as familiarity 0.
            data.words.put(key, wordsTag.getIntOr(key, 0));
        }
        readStringList(tag, "greetings", data.greetings);
        readStringList(tag, "phrases", data.phrases);
        // Counters absent from the tag start at 0.
        data.timesAddressed = tag.getIntOr("timesAddressed", 0);
        data.timesInitiated = tag.getIntOr("timesInitiated", 0);
        return data;
    }

    private static ListTag stringList(final List<String> values) {
        ListTag list = new ListTag();
        for (String s : values) {
            list.add(StringTag.valueOf(s));
        }
        return list;
    }

    /**
     * Appends to the given list without clearing it, and load always passes a new instance's empty
     * lists. Entries that are not strings are read as empty strings.
     */
    private static void readStringList(final CompoundTag tag, final String key, final List<String> into) {
        ListTag list = tag.getListOrEmpty(key);
        for (int i = 0; i < list.size(); i++) {
            into.add(list.getStringOr(i, ""));
        }
    }
}
