// Stand-in for DataFixerUpper's MapCodec.
package com.mojang.serialization;

public final class MapCodec<A> {
    private final A unit;

    private MapCodec(A unit) {
        this.unit = unit;
    }

    /** A codec with nothing to read: always yields the given value. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>(value);
    }
}
