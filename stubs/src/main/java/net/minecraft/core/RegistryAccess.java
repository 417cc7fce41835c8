// Stand-in for Minecraft's registry access (the stand-in's registries are the static BuiltInRegistries).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
