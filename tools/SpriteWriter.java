import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the binary sprite format read by Sprite.load (see the comment there) and the
 * archive container read by GameCanvas.loadArchive. Used by the data generators in tools/.
 */
public class SpriteWriter {
    private final int colors;
    private final List<int[]> palettes = new ArrayList<>();
    private final List<int[]> modules = new ArrayList<>();     // {w, h, fill or 255}
    private final List<byte[]> pixels = new ArrayList<>();     // bitmap modules only, else null
    private final List<List<int[]>> places = new ArrayList<>(); // per frame: {module, x, y}
    private final List<List<int[]>> parts = new ArrayList<>();  // per frame: {type, flag, x, y}
    private final List<List<int[]>> anims = new ArrayList<>();  // per anim: {frame, duration, dx, dy}

    public SpriteWriter(int colorsPerPalette) {
        if (colorsPerPalette < 1 || colorsPerPalette > 255) throw new IllegalArgumentException("colors 1..255");
        colors = colorsPerPalette;
    }

    /** One palette of colorsPerPalette ARGB entries; alpha 0 = transparent. */
    public int addPalette(int[] argb) {
        if (argb.length != colors) throw new IllegalArgumentException("palette needs " + colors + " colours");
        palettes.add(argb.clone());
        return palettes.size() - 1;
    }

    /** Solid module of one colour index; equal fills are shared. */
    public int addFill(int w, int h, int colorIndex) {
        for (int i = 0; i < modules.size(); i++) {
            int[] m = modules.get(i);
            if (m[0] == w && m[1] == h && m[2] == colorIndex) return i;
        }
        return module(new int[] {w, h, colorIndex}, null);
    }

    /** Bitmap module: w*h colour indices, row-major. */
    public int addPixels(int w, int h, byte[] indices) {
        if (indices.length != w * h) throw new IllegalArgumentException("need w*h indices");
        return module(new int[] {w, h, 255}, indices.clone());
    }

    private int module(int[] m, byte[] px) {
        if (m[0] < 1 || m[1] < 1 || m[0] > 65535 || m[1] > 65535) throw new IllegalArgumentException("module size");
        if (m[2] != 255 && (m[2] < 0 || m[2] >= colors)) throw new IllegalArgumentException("colour index");
        modules.add(m);
        pixels.add(px);
        return modules.size() - 1;
    }

    public int addFrame() {
        places.add(new ArrayList<>());
        parts.add(new ArrayList<>());
        return places.size() - 1;
    }

    /** Module m drawn at (x, y) relative to the frame's draw origin. */
    public void place(int f, int m, int x, int y) {
        if (m < 0 || m >= modules.size()) throw new IllegalArgumentException("no module " + m);
        places.get(f).add(new int[] {m, x, y});
    }

    /** A part (type, flag, x, y) of frame f, x/y relative to the frame's draw origin. */
    public void part(int f, int type, int flag, int x, int y) {
        parts.get(f).add(new int[] {type, flag, x, y});
    }

    /** Filled box with a 1-pixel border (colour indices) at (x, y) in frame f. */
    public void box(int f, int x, int y, int w, int h, int fill, int border) {
        place(f, addFill(w, h, border), x, y);
        if (w > 2 && h > 2) place(f, addFill(w - 2, h - 2, fill), x + 1, y + 1);
    }

    public int addAnim() {
        anims.add(new ArrayList<>());
        return anims.size() - 1;
    }

    public void step(int a, int frame, int duration, int dx, int dy) {
        anims.get(a).add(new int[] {frame, duration, dx, dy});
    }

    public byte[] toBytes() {
        if (palettes.isEmpty()) throw new IllegalStateException("no palette");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, modules.size());
        for (int i = 0; i < modules.size(); i++) {
            int[] m = modules.get(i);
            u16(o, m[0]);
            u16(o, m[1]);
            o.write(m[2]);
            if (m[2] == 255) o.write(pixels.get(i), 0, m[0] * m[1]);
        }
        o.write(palettes.size());
        o.write(colors);
        for (int[] p : palettes) for (int c : p) { u16(o, c & 0xFFFF); u16(o, c >>> 16); }
        u16(o, places.size());
        for (int f = 0; f < places.size(); f++) {
            u16(o, places.get(f).size());
            for (int[] r : places.get(f)) { u16(o, r[0]); u16(o, r[1]); u16(o, r[2]); }
            u16(o, parts.get(f).size());
            for (int[] r : parts.get(f)) { o.write(r[0]); o.write(r[1]); u16(o, r[2]); u16(o, r[3]); }
        }
        u16(o, anims.size());
        for (List<int[]> a : anims) {
            u16(o, a.size());
            for (int[] r : a) {
                if (r[0] < 0 || r[0] >= places.size()) throw new IllegalStateException("anim uses no frame " + r[0]);
                u16(o, r[0]); o.write(r[1]); u16(o, r[2]); u16(o, r[3]);
            }
        }
        return o.toByteArray();
    }

    /** Archive container: u16 N, (N+1) u32 absolute offsets (last = file length), then the entries. */
    public static byte[] archive(byte[][] entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, entries.length);
        int off = 2 + 4 * (entries.length + 1);
        for (int i = 0; i <= entries.length; i++) {
            u16(o, off & 0xFFFF);
            u16(o, off >>> 16);
            if (i < entries.length) off += entries[i].length;
        }
        for (byte[] e : entries) o.write(e, 0, e.length);
        return o.toByteArray();
    }

    private static void u16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }
}
