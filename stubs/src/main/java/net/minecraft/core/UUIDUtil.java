// Stand-in for Minecraft's UUID codecs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final Codec<UUID> CODEC = new Codec<>() {
        @Override
        public Tag encode(UUID value) {
            // Written as a string tag; the game's codec writes four ints.
            return StringTag.valueOf(value.toString());
        }

        @Override
        public UUID decode(Tag tag) {
            if (tag instanceof StringTag s) return UUID.fromString(s.value());
            throw new IllegalArgumentException("Not a UUID: " + tag);
        }
    };
}
