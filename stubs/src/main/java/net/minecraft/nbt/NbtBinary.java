// Stand-in helper: the binary form of NBT values (a type byte, then the payload), for buffers and files.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This is not Minecraft's NBT layout. Strings are an int length plus plain UTF-8 rather than a
 * two-byte length with modified UTF-8. A compound states its entry count up front instead of
 * ending with an end tag. A list tags every element rather than naming one element type. Data
 * written here therefore cannot be read by Minecraft's NbtIo, and the reverse also fails.
 */
final class NbtBinary {
    private static final int BYTE = 1;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int FLOAT = 5;
    private static final int DOUBLE = 6;
    private static final int STRING = 8;
    private static final int LIST = 9;
    private static final int COMPOUND = 10;
    private static final int LONG_ARRAY = 12;

    private NbtBinary() {}

    static void write(Object value, DataOutput out) throws IOException {
        switch (value) {
            case Byte b -> { out.writeByte(BYTE); out.writeByte(b); }
            case Integer i -> { out.writeByte(INT); out.writeInt(i); }
            case Long l -> { out.writeByte(LONG); out.writeLong(l); }
            case Float f -> { out.writeByte(FLOAT); out.writeFloat(f); }
            case Double d -> { out.writeByte(DOUBLE); out.writeDouble(d); }
            case String s -> { out.writeByte(STRING); writeString(s, out); }
            case StringTag s -> { out.writeByte(STRING); writeString(s.value(), out); }
            case long[] a -> {
                out.writeByte(LONG_ARRAY);
                out.writeInt(a.length);
                for (long l : a) out.writeLong(l);
            }
            case ListTag list -> {
                out.writeByte(LIST);
                out.writeInt(list.size());
                for (Tag t : list) write(t, out);
            }
            case CompoundTag c -> {
                out.writeByte(COMPOUND);
                out.writeInt(c.size());
                for (String key : c.keySet()) {
                    writeString(key, out);
                    write(c.raw(key), out);
                }
            }
            default -> throw new IOException("Cannot write NBT value " + value);
        }
    }

    /** A Tag for lists, compounds and strings read as a tag; numbers and arrays come back as plain values. */
    static Object read(DataInput in) throws IOException {
        int type = in.readByte();
        return switch (type) {
            case BYTE -> in.readByte();
            case INT -> in.readInt();
            case LONG -> in.readLong();
            case FLOAT -> in.readFloat();
            case DOUBLE -> in.readDouble();
            case STRING -> StringTag.valueOf(readString(in));
            case LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield a;
            }
            case LIST -> {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) list.add((Tag) read(in));
                yield list;
            }
            case COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = readString(in);
                    c.putRaw(key, read(in));
                }
                yield c;
            }
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }

    private static void writeString(String s, DataOutput out) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
