// Stand-in for Fabric API's creative tab events: one entries event per tab.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

/**
 * Has no event for all tabs at once, unlike Fabric API.
 */
public final class ItemGroupEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyEntries>> TAB_EVENTS = new HashMap<>();

    private ItemGroupEvents() {
    }

    public static synchronized Event<ModifyEntries> modifyEntriesEvent(ResourceKey<CreativeModeTab> tab) {
        return TAB_EVENTS.computeIfAbsent(tab, key -> EventFactory.createArrayBacked(ModifyEntries.class, listeners -> entries -> {
            for (ModifyEntries listener : listeners) listener.modifyEntries(entries);
        }));
    }

    @FunctionalInterface
    public interface ModifyEntries {
        void modifyEntries(FabricItemGroupEntries entries);
    }
}
