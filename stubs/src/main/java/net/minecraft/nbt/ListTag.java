// Stand-in for Minecraft's NBT list: a plain list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Optional;

public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public Optional<String> getString(int i) {
        return i >= 0 && i < size() && get(i) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public String getStringOr(int i, String fallback) {
        return getString(i).orElse(fallback);
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag();
        for (Tag t : this) out.add(t.copy());
        return out;
    }
}
