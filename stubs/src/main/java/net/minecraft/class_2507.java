// Stand-in for Minecraft's NbtIo (intermediary class_2507): only what Dreamshift calls.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary NBT format (named root compound; big-endian; modified-UTF-8 strings), gzipped for the
 * "compressed" forms, so level.dat and region chunks written by the game read back too.
 */
public class class_2507 {
    private static final int MAX_DEPTH = 512;

    /** readCompressed(File) */
    public static class_2487 method_30613(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return method_10629(in);
        }
    }

    /** readCompressed(InputStream) */
    public static class_2487 method_10629(InputStream in) throws IOException {
        return method_10627(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    /** read(DataInput): an uncompressed named root compound. */
    public static class_2487 method_10627(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a named compound tag, was type " + type);
        in.readUTF();
        return (class_2487) readPayload(type, in, 0);
    }

    /** host-side: writes a named (empty name) root compound, uncompressed. */
    public static void write(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** host-side: writes the compound gzipped to a file (written aside, then moved into place). */
    public static void writeCompressed(class_2487 tag, File file) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream raw = new FileOutputStream(tmp);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            write(tag, out);
        }
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static class_2520 readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        switch (type) {
            case 1: return new class_2520.Value(type, in.readByte());
            case 2: return new class_2520.Value(type, in.readShort());
            case 3: return new class_2520.Value(type, in.readInt());
            case 4: return new class_2520.Value(type, in.readLong());
            case 5: return new class_2520.Value(type, in.readFloat());
            case 6: return new class_2520.Value(type, in.readDouble());
            case 7: {
                byte[] a = new byte[length(in)];
                in.readFully(a);
                return new class_2520.Value(type, a);
            }
            case 8: return new class_2520.Value(type, in.readUTF());
            case 9: {
                byte elementType = in.readByte();
                int n = length(in);
                class_2499 list = new class_2499();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, depth + 1));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String name = in.readUTF();
                    compound.method_10566(name, readPayload(t, in, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] a = new int[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new class_2520.Value(type, a);
            }
            case 12: {
                long[] a = new long[length(in)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new class_2520.Value(type, a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        return n;
    }

    private static void writePayload(class_2520 tag, DataOutput out) throws IOException {
        if (tag instanceof class_2487 compound) {
            for (Map.Entry<String, class_2520> e : compound.entries().entrySet()) {
                out.writeByte(e.getValue().typeId());
                out.writeUTF(e.getKey());
                writePayload(e.getValue(), out);
            }
            out.writeByte(0);
        } else if (tag instanceof class_2499 list) {
            out.writeByte(list.elementType());
            out.writeInt(list.size());
            for (class_2520 element : list) writePayload(element, out);
        } else {
            Object v = ((class_2520.Value) tag).value();
            switch (tag.typeId()) {
                case 1 -> out.writeByte((Byte) v);
                case 2 -> out.writeShort((Short) v);
                case 3 -> out.writeInt((Integer) v);
                case 4 -> out.writeLong((Long) v);
                case 5 -> out.writeFloat((Float) v);
                case 6 -> out.writeDouble((Double) v);
                case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
                case 8 -> out.writeUTF((String) v);
                case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
                case 12 -> { out.writeInt(((long[]) v).length); for (long l : (long[]) v) out.writeLong(l); }
                default -> throw new IOException("Unknown NBT tag type " + tag.typeId());
            }
        }
    }
}
