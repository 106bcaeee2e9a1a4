import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/** Writes src/main/resources/m for TrigMath.loadTables: an archive (u16 N, (N+1) x u32 absolute offsets,
 *  data) whose entry 0 is the quarter-wave cosine table (u16 count, 1025 x s16 LE, 4096 = 1.0) and
 *  entry 1 the packed arctangent table (u16 count, 513 bytes: atan(k/512) in 4096ths of a turn, halved).
 *  Run from the checkout: java tools/Tables.java */
public class Tables {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream cos = new ByteArrayOutputStream(), arc = new ByteArrayOutputStream();
        le(cos, 1025, 2);
        for (int i = 0; i <= 1024; i++) le(cos, (int) Math.round(4096 * Math.cos(2 * Math.PI * i / 4096)), 2);
        le(arc, 513, 2);
        // Near k=512 the halved value rounds to 256 (atan(1) is an eighth turn, 512/2), so it is
        // capped to fit one byte.
        for (int k = 0; k <= 512; k++) arc.write((int) Math.min(255, Math.round(Math.atan(k / 512.0) * 4096 / (2 * Math.PI) / 2)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 2, 2);
        // The header is 2 + 3 x 4 = 14 bytes; the last offset marks the end of data.
        le(out, 14, 4);
        le(out, 14 + cos.size(), 4);
        le(out, 14 + cos.size() + arc.size(), 4);
        cos.writeTo(out);
        arc.writeTo(out);
        try (FileOutputStream f = new FileOutputStream("src/main/resources/m")) { out.writeTo(f); }
    }

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        // write keeps only the low 8 bits, so negative values come out in two's complement.
        for (int i = 0; i < bytes; i++) o.write(v >> (8 * i));
    }
}
