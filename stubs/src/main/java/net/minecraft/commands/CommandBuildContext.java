// Stand-in for Minecraft's command build context (the registries commands may look up); the mod never reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
