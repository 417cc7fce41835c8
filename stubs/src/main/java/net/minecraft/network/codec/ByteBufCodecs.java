// Stand-in for Minecraft's byte buffer codecs.
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<FriendlyByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG =
            StreamCodec.ofMember((tag, buf) -> buf.writeNbt(tag), FriendlyByteBuf::readNbt);
}
