// Stand-in for Minecraft's extra codecs.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** A JSON value, held in NBT as a string tag of its JSON text. */
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public Tag encode(JsonElement value) {
            return StringTag.valueOf(value.toString());
        }

        @Override
        public JsonElement decode(Tag tag) {
            // Unlike Minecraft, only a string tag decodes.
            if (tag instanceof StringTag s) return JsonParser.parseString(s.value());
            throw new IllegalArgumentException("Not JSON text: " + tag);
        }
    };
}
