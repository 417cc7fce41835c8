// Stand-in for Minecraft's NBT compound: a map from keys to numbers, strings, arrays and tags.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public Tag encode(CompoundTag value) {
            return value.copy();
        }

        @Override
        public CompoundTag decode(Tag tag) {
            if (tag instanceof CompoundTag c) return c.copy();
            throw new IllegalArgumentException("Not a compound: " + tag);
        }
    };

    /**
     * Numbers, strings and long arrays are kept as plain Java values, not tags. Minecraft's
     * compound holds only Tag objects.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Tag tag) { values.put(key, tag instanceof StringTag s ? s.value() : tag); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putDouble(String key, double v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { values.put(key, (byte) (v ? 1 : 0)); }
    /**
     * The array is copied here and again in getLongArray. Minecraft's long array tag keeps and
     * hands back the caller's own array.
     */
    public void putLongArray(String key, long[] v) { values.put(key, v.clone()); }

    public <T> void store(String key, Codec<T> codec, T value) { put(key, codec.encode(value)); }

    /** Empty when the key is missing or its tag does not decode. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        // A key holding a number or an array has no tag here, because get gives null for it, so it
        // reads as empty. Minecraft hands any tag to the codec.
        if (!(get(key) instanceof Tag t)) return Optional.empty();
        try {
            return Optional.ofNullable(codec.decode(t));
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public boolean contains(String key) { return values.containsKey(key); }
    public void remove(String key) { values.remove(key); }
    public Set<String> keySet() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }
    public int size() { return values.size(); }

    /** The tag under the key (a string comes back as a StringTag); null for a number, an array or nothing. */
    public Tag get(String key) {
        Object v = values.get(key);
        return v instanceof Tag t ? t : v instanceof String s ? StringTag.valueOf(s) : null;
    }

    Object raw(String key) { return values.get(key); }

    void putRaw(String key, Object value) { values.put(key, value instanceof StringTag s ? s.value() : value); }

    private Optional<Number> number(String key) {
        return values.get(key) instanceof Number n ? Optional.of(n) : Optional.empty();
    }

    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<String> getString(String key) {
        return values.get(key) instanceof String s ? Optional.of(s) : Optional.empty();
    }
    public Optional<CompoundTag> getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }
    public Optional<ListTag> getList(String key) {
        return values.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }
    public Optional<long[]> getLongArray(String key) {
        return values.get(key) instanceof long[] a ? Optional.of(a.clone()) : Optional.empty();
    }

    public int getIntOr(String key, int fallback) { return number(key).map(Number::intValue).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return number(key).map(Number::longValue).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return number(key).map(Number::doubleValue).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return number(key).map(Number::floatValue).orElse(fallback); }
    public byte getByteOr(String key, byte fallback) { return number(key).map(Number::byteValue).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return number(key).map(n -> n.byteValue() != 0).orElse(fallback); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        values.forEach((k, v) -> out.values.put(k, v instanceof Tag t ? t.copy() : v instanceof long[] a ? a.clone() : v));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && values.equals(c.values);
    }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
