// Stand-in for Minecraft's FriendlyByteBuf (intermediary class_2540): a netty ByteBuf with the encodings Dreamshift's packets use.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Wraps a ByteBuf rather than extending it as the game's FriendlyByteBuf does, so callers reach
 * raw ByteBuf methods through buffer().
 */
public class class_2540 {
    private final ByteBuf source;

    public class_2540(ByteBuf source) { this.source = source; }

    // Host-side: the underlying bytes (NetworkManager hands a copy to the receiving side).
    public ByteBuf buffer() { return source; }

    public class_2540 writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public class_2540 writeByte(int value) { source.writeByte(value); return this; }
    public byte readByte() { return source.readByte(); }
    public class_2540 writeFloat(float value) { source.writeFloat(value); return this; }
    public float readFloat() { return source.readFloat(); }
    public class_2540 writeDouble(double value) { source.writeDouble(value); return this; }
    public double readDouble() { return source.readDouble(); }
    public class_2540 writeLong(long value) { source.writeLong(value); return this; }
    public long readLong() { return source.readLong(); }

    /** writeVarInt: 7 bits a byte, high bit set while more follow. */
    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /**
     * No length cap here, unlike the game's writeUtf, which throws for strings over 32767
     * characters.
     */
    private void writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        source.writeBytes(bytes);
    }

    private String readUtf() {
        int length = method_10816();
        if (length < 0 || length > source.readableBytes()) throw new IllegalStateException("Bad string length " + length);
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.skipBytes(length);
        return text;
    }

    /** writeResourceLocation */
    public class_2540 method_10812(class_2960 id) { writeUtf(id.toString()); return this; }

    /** readResourceLocation */
    public class_2960 method_10810() { return new class_2960(readUtf()); }

    /** writeBlockPos */
    public class_2540 method_10807(class_2338 pos) {
        // Three ints here, unlike the game, which packs the position into one long.
        source.writeInt(pos.method_10263()).writeInt(pos.method_10264()).writeInt(pos.method_10260());
        return this;
    }

    /** readBlockPos */
    public class_2338 method_10811() { return new class_2338(source.readInt(), source.readInt(), source.readInt()); }

    /** writeUUID */
    public class_2540 method_10797(UUID id) {
        source.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID method_10790() { return new UUID(source.readLong(), source.readLong()); }

    /** writeEnum: the constant's ordinal as a varint. */
    public class_2540 method_10817(Enum<?> value) { return method_10804(value.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T method_10818(Class<T> type) {
        int ordinal = method_10816();
        T[] values = type.getEnumConstants();
        // The game indexes the constants array directly and fails with an index exception instead.
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalStateException("Bad " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    /** writeComponent: its resolved text (styles are drawing detail and are not carried). */
    public class_2540 method_10805(class_2561 component) { writeUtf(component.getString()); return this; }

    /** readComponent */
    public class_2561 method_10808() { return class_2561.method_43470(readUtf()); }
}
