// Stand-in for Minecraft's registry: entries by id (and key), in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> idOf = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds an entry; an id or value registered twice is an error, as in the game. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.identifier());
        if (registry.idOf.containsKey(value)) throw new IllegalStateException("Value registered twice in " + registry.key.identifier() + ": " + id);
        registry.byId.put(id, value);
        registry.idOf.put(value, id);
        registry.byIndex.add(value);
        return value;
    }

    /** The entry's id, or null when the value is not registered here. */
    public Identifier getKey(T value) { return idOf.get(value); }

    /** The entry under the id, or null. */
    public T getValue(Identifier id) { return id == null ? null : byId.get(id); }

    /** Registration index of the entry, or -1. */
    public int getId(T value) { return byIndex.indexOf(value); }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
