// Stand-in for Minecraft's registry key: the registry's id plus the entry's id.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    public Identifier identifier() { return identifier; }

    public Identifier registry() { return registryName; }

    /**
     * Value equality; Minecraft interns each key and compares identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.identifier.equals(identifier);
    }

    @Override
    public int hashCode() { return registryName.hashCode() * 31 + identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
