// Stand-in for Minecraft's spawn reasons.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND,
    EVENT,
    SPAWN_ITEM_USE,
    TRIGGERED,
    LOAD
}
