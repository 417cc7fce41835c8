// Stand-in for Minecraft's entity data reader: reads what a ValueOutput wrote.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;

public final class ValueInput {
    private final Map<String, Object> values;

    public ValueInput(ValueOutput written) {
        this.values = new LinkedHashMap<>(written.values);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> read(String key, Codec<T> codec) {
        return Optional.ofNullable((T) values.get(key));
    }

    private <T> Optional<T> typed(String key, Class<T> type) {
        return values.get(key) instanceof Object v && type.isInstance(v) ? Optional.of(type.cast(v)) : Optional.empty();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return typed(key, Boolean.class).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return typed(key, Integer.class).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        return typed(key, Long.class);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return typed(key, Float.class).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return typed(key, Double.class).orElse(fallback);
    }
}
