// Stand-in for Minecraft's byte buffer: typed reads and writes over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Wraps the ByteBuf rather than being one. Minecraft's FriendlyByteBuf extends ByteBuf, but this
 * stub offers only the methods shown.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public boolean isReadable() {
        return source.isReadable();
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    /** Seven bits a byte, low bits first; the high bit says more follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            source.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte(v);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) {
            source.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new DecoderException("VarLong too big");
            byte b = source.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int byteLength = readVarInt();
        if (byteLength < 0 || byteLength > maxLength * 3) throw new DecoderException("String too big (" + byteLength + " bytes, max " + maxLength + " characters)");
        if (byteLength > source.readableBytes()) throw new DecoderException("Not enough bytes in buffer for a string of " + byteLength + " bytes");
        String s = source.readCharSequence(byteLength, StandardCharsets.UTF_8).toString();
        if (s.length() > maxLength) throw new DecoderException("String too long (" + s.length() + " characters, max " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        try {
            tag.write(new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    /**
     * The tag uses NbtBinary's layout rather than Minecraft's network NBT. It is read with no size
     * limit, and a non-compound throws instead of giving null. Minecraft caps the size and returns
     * null for an empty tag.
     */
    public CompoundTag readNbt() {
        try {
            if (Tag.read(new ByteBufInputStream(source)) instanceof CompoundTag c) return c;
            throw new DecoderException("Not a compound tag");
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }
}
