// Stand-in for Minecraft's NBT tag: any value a CompoundTag or ListTag holds.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
