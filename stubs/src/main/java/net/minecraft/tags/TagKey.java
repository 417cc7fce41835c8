// Stand-in for Minecraft's tag key: the members of the vanilla tags are set where the tags are declared, and each
// tag's data files on the classpath (data/<namespace>/tags/<registry>/<path>.json) add theirs, read on first use.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();
    private static final Set<TagKey<?>> READ = ConcurrentHashMap.newKeySet();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    static <T> TagKey<T> declare(ResourceKey<? extends Registry<T>> registry, String path, String... members) {
        TagKey<T> tag = create(registry, Identifier.withDefaultNamespace(path));
        Set<Identifier> ids = MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet());
        for (String m : members) ids.add(Identifier.withDefaultNamespace(m));
        return tag;
    }

    /** Whether the entry with this id is in the tag; a tag nothing declares is empty. */
    public boolean contains(Identifier id) {
        return members().contains(id);
    }

    private Set<Identifier> members() {
        Set<Identifier> ids = MEMBERS.computeIfAbsent(this, t -> ConcurrentHashMap.newKeySet());
        if (READ.add(this)) {
            String file = "data/" + location.getNamespace() + "/tags/" + registry.identifier().getPath() + "/"
                    + location.getPath() + ".json";
            try {
                for (URL url : Collections.list(TagKey.class.getClassLoader().getResources(file))) {
                    try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        // Only the values array is read, and a replace flag is ignored. Object
                        // entries with an id and a required flag, which Minecraft accepts, make
                        // getAsString throw, so the whole tag fails.
                        for (JsonElement v : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values")) {
                            String s = v.getAsString();
                            if (s.startsWith("#")) ids.addAll(create(registry, Identifier.tryParse(s.substring(1))).members());
                            else ids.add(Identifier.tryParse(s));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("unreadable tag file " + file, e);
            }
        }
        return ids;
    }
}
