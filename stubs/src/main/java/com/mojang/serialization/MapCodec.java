// Stand-in for DataFixerUpper's MapCodec.
package com.mojang.serialization;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class MapCodec<A> {
    private final A unit;

    private MapCodec(A unit) {
        this.unit = unit;
    }

    /** A codec with nothing to read: always yields the given value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>(value);
    }

    /** The codec of the object whose fields this reads (a compound tag). */
    public Codec<A> codec() {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                return new CompoundTag();
            }

            @Override
            public A decode(Tag tag) {
                if (!(tag instanceof CompoundTag)) throw new IllegalArgumentException("Not an object: " + tag);
                return unit;
            }
        };
    }
}
