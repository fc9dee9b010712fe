// Stand-in for Minecraft's NbtIo (intermediary class_2507): a gzip-compressed, tagged encoding of class_2487
// (tags: 0 end, 1 int, 2 string, 3 compound). It round-trips what it writes; it is not Minecraft's NBT format.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class class_2507 {
    private class_2507() {
    }

    /** writeCompressed */
    public static void method_10634(class_2487 compound, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream out = new DataOutputStream(gzip);
        write(compound, out);
        out.flush();
        // Finishes the gzip data but leaves the caller's stream open, whereas Minecraft's NbtIo
        // closes it.
        gzip.finish();
    }

    /** readCompressed */
    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        // The size tracker is ignored here, unlike Minecraft's NbtIo, which counts the bytes read
        // against it.
        return read(new DataInputStream(new GZIPInputStream(stream)));
    }

    private static void write(class_2487 compound, DataOutputStream out) throws IOException {
        for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
            Object value = entry.getValue();
            out.writeByte(value instanceof Integer ? 1 : value instanceof String ? 2 : 3);
            out.writeUTF(entry.getKey());
            if (value instanceof Integer i) {
                out.writeInt(i);
            } else if (value instanceof String s) {
                out.writeUTF(s);
            } else {
                write((class_2487) value, out);
            }
        }
        out.writeByte(0);
    }

    private static class_2487 read(DataInputStream in) throws IOException {
        class_2487 compound = new class_2487();
        for (int tag = in.readByte(); tag != 0; tag = in.readByte()) {
            String key = in.readUTF();
            switch (tag) {
                case 1 -> compound.method_10569(key, in.readInt());
                case 2 -> compound.method_10582(key, in.readUTF());
                case 3 -> compound.method_10566(key, read(in));
                default -> throw new IOException("Unknown tag " + tag);
            }
        }
        return compound;
    }
}
