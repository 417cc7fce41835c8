// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Tag encode(A value);

    /** Throws IllegalArgumentException when the tag does not hold such a value. */
    A decode(Tag tag);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Tag encode(S value) {
                return self.encode(from.apply(value));
            }

            @Override
            public S decode(Tag tag) {
                return to.apply(self.decode(tag));
            }
        };
    }
}
