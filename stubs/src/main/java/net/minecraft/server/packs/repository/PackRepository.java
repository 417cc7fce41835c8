// Stand-in for Minecraft's pack repository: the packs on offer and which of them are selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    public void addPack(Pack pack) {
        available.put(pack.id(), pack);
    }

    /** Selects the named packs that are on offer, in the given order, plus every required pack. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (Pack pack : available.values()) {
            // Required packs go bottom here; Minecraft places them by defaultPosition.
            if (pack.required() && !ids.contains(pack.id())) selected.add(pack);
        }
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !selected.contains(pack)) selected.add(pack);
        }
    }

    /** Bottom first, top last. */
    public List<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::id).toList();
    }
}
