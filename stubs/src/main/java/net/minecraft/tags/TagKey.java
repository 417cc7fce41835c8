// Stand-in for Minecraft's tag key; the members of the vanilla tags are set where the tags are declared.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> declare(ResourceKey<? extends Registry<T>> registry, String path, String... members) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(path));
        Set<Identifier> ids = MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet());
        for (String m : members) ids.add(Identifier.withDefaultNamespace(m));
        return tag;
    }

    /** Whether the entry with this id is in the tag; a tag no data declares is empty. */
    public boolean contains(Identifier id) {
        Set<Identifier> ids = MEMBERS.get(this);
        return ids != null && ids.contains(id);
    }
}
