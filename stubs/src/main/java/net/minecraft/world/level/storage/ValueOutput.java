// Stand-in for Minecraft's entity data writer: an NBT compound, each stored value through its codec.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public final class ValueOutput {
    final CompoundTag tag = new CompoundTag();

    public <T> void store(String key, Codec<T> codec, T value) {
        tag.store(key, codec, value);
    }

    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    public void putLong(String key, long value) {
        tag.putLong(key, value);
    }

    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    public void putDouble(String key, double value) {
        tag.putDouble(key, value);
    }

    /** What was written, as it is saved to disk. */
    public CompoundTag buildResult() {
        return tag.copy();
    }
}
