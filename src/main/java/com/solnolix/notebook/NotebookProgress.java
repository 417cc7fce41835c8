package com.solnolix.notebook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Persistent notebook state: which authored entries have been written for
 * this player, when, whether any are unread, and whether the notebook has
 * been discovered.
 * <p>
 * The wire {@link NotebookState} snapshot is derived from this.
 */
public final class NotebookProgress {

    /** One written-on page. Serialized via {@link #save()} directly. */
    public record Entry(String lineId, long day) {

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("lineId", lineId);
            tag.putLong("day", day);
            return tag;
        }

        static Entry load(CompoundTag tag) {
            return new Entry(tag.getStringOr("lineId", ""), tag.getLongOr("day", 0L));
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Set<String> writtenLineIds = new HashSet<>();
    private boolean hasUnread = false;
    /**
     * -1 means nothing has been written yet.
     */
    private long lastWrittenDay = -1;
    private boolean discovered = false;

    public boolean hasWritten(String lineId) {
        return writtenLineIds.contains(lineId);
    }

    /** Append; no-op if already written. Returns whether it was appended. */
    public boolean write(String lineId, long day) {
        // The id set is the duplicate guard; a repeat write leaves entries, unread flag and last
        // day untouched.
        if (!writtenLineIds.add(lineId)) return false;
        entries.add(new Entry(lineId, day));
        hasUnread = true;
        lastWrittenDay = day;
        return true;
    }

    /** Remove and return the most recent page (torn out by the ward). */
    public Entry tearLatest() {
        if (entries.isEmpty()) return null;
        Entry torn = entries.remove(entries.size() - 1);
        // Removing the id lets the same line be written again later.
        writtenLineIds.remove(torn.lineId());
        // Unread is cleared only once the notebook is empty; tearing one of several pages leaves
        // the flag as it was.
        if (entries.isEmpty()) hasUnread = false;
        return torn;
    }

    /**
     * Returns the live list, not a copy; adding through it bypasses the id set.
     */
    public List<Entry> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public boolean hasUnread() {
        return hasUnread;
    }

    public void markRead() {
        hasUnread = false;
    }

    public long lastWrittenDay() {
        return lastWrittenDay;
    }

    /** Whether the player knows the notebook exists. */
    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry e : entries) {
            list.add(e.save());
        }
        tag.put("entries", list);
        tag.putBoolean("hasUnread", hasUnread);
        tag.putLong("lastWrittenDay", lastWrittenDay);
        tag.putBoolean("discovered", discovered);
        return tag;
    }

    /**
     * The id set is rebuilt from entries rather than stored; missing keys default to no entries,
     * read, day -1, undiscovered.
     */
    public static NotebookProgress load(CompoundTag tag) {
        NotebookProgress p = new NotebookProgress();
        ListTag list = tag.getListOrEmpty("entries");
        for (int i = 0; i < list.size(); i++) {
            Entry e = Entry.load(list.getCompoundOrEmpty(i));
            p.entries.add(e);
            p.writtenLineIds.add(e.lineId());
        }
        p.hasUnread = tag.getBooleanOr("hasUnread", false);
        p.lastWrittenDay = tag.getLongOr("lastWrittenDay", -1);
        p.discovered = tag.getBooleanOr("discovered", false);
        return p;
    }
}
