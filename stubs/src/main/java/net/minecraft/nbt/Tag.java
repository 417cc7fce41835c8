// Stand-in for Minecraft's NBT tag: any value a CompoundTag or ListTag holds.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    Tag copy();

    /** Writes the tag's type byte, then its payload. */
    default void write(DataOutput out) throws IOException {
        // Minecraft's write omits the type byte.
        NbtBinary.write(this, out);
    }

    /** Reads a tag written by {@link #write}. */
    static Tag read(DataInput in) throws IOException {
        return (Tag) NbtBinary.read(in);
    }
}
