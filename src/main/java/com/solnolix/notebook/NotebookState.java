package com.solnolix.notebook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Snapshot of the notebook's visible content, stored as a data component on
 * each notebook item stack. The server's {@code NotebookProgress} is
 * authoritative; this is what the stack shows.
 *
 * <p>All strings here are lang keys, resolved client-side.
 */
public final class NotebookState {

    /**
     * Title and body are lang keys, not display text.
     */
    public record Page(String titleKey, List<String> bodyKeys) {

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("title", titleKey);
            ListTag body = new ListTag();
            for (String key : bodyKeys) {
                body.add(StringTag.valueOf(key));
            }
            tag.put("body", body);
            return tag;
        }

        static Page load(CompoundTag tag) {
            List<String> body = new ArrayList<>();
            ListTag list = tag.getListOrEmpty("body");
            for (int i = 0; i < list.size(); i++) {
                body.add(list.getStringOr(i, ""));
            }
            return new Page(tag.getStringOr("title", ""), body);
        }
    }

    private final List<Page> pages;
    private final boolean hasUnread;
    private final String stageKey;

    public NotebookState(List<Page> pages, boolean hasUnread, String stageKey) {
        // Copied so later changes to the caller's list do not alter the snapshot.
        this.pages = List.copyOf(pages);
        this.hasUnread = hasUnread;
        this.stageKey = stageKey;
    }

    /** The empty notebook: no pages, nothing unread, dormant stage. */
    public static NotebookState empty() {
        // Note that fromTag falls back to "" for the stage, not "dormant".
        return new NotebookState(List.of(), false, "dormant");
    }

    public List<Page> pages() {
        return pages;
    }

    /** Drives the foil glint on the item. */
    public boolean hasUnread() {
        return hasUnread;
    }

    /** Relationship-stage key; empty if the tag carried none. */
    public String stageKey() {
        return stageKey;
    }

    public boolean isEmpty() {
        return pages.isEmpty();
    }

    /**
     * Keys here (pages, unread, stage) must match fromTag; equality of this tag is what decides
     * whether a stack is rewritten.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Page page : pages) {
            list.add(page.save());
        }
        tag.put("pages", list);
        tag.putBoolean("unread", hasUnread);
        tag.putString("stage", stageKey);
        return tag;
    }

    public static NotebookState fromTag(CompoundTag tag) {
        List<Page> pages = new ArrayList<>();
        ListTag list = tag.getListOrEmpty("pages");
        for (int i = 0; i < list.size(); i++) {
            pages.add(Page.load(list.getCompoundOrEmpty(i)));
        }
        // Missing fields read as no pages, not unread and an empty stage key.
        return new NotebookState(pages, tag.getBooleanOr("unread", false),
                tag.getStringOr("stage", ""));
    }
}
