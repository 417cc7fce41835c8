// Stand-in for Minecraft's entity data reader: reads what a ValueOutput wrote, or its saved NBT compound.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public final class ValueInput {
    private final CompoundTag tag;

    public ValueInput(ValueOutput written) {
        this(written.tag);
    }

    public ValueInput(CompoundTag saved) {
        this.tag = saved.copy();
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return tag.read(key, codec);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBooleanOr(key, fallback);
    }

    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    public long getLongOr(String key, long fallback) {
        return tag.getLongOr(key, fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return tag.getDoubleOr(key, fallback);
    }
}
