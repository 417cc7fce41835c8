// Stand-in for DataFixerUpper's Codec: turns a value into an NBT tag and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Real codecs work on any DynamicOps and report failures in a DataResult; this stub works on NBT
 * tags only and throws instead.
 */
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

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public Tag encode(List<A> values) {
                ListTag list = new ListTag();
                for (A value : values) list.add(self.encode(value));
                return list;
            }

            @Override
            public List<A> decode(Tag tag) {
                if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("Not a list: " + tag);
                List<A> out = new ArrayList<>();
                for (Tag t : list) out.add(self.decode(t));
                return out;
            }
        };
    }
}
