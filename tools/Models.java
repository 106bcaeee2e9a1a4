import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes src/main/resources/mdl (archive container, see SpriteWriter.archive).
 * Entries 0..9: the mesh of GameCanvas.models[k] in Model3D.parseMesh's format: a box body with a box
 * head (k and k+5 share the shape), texture slot k % 5 (/res/0N.tex).
 * Entries 10, 11: the clips of AnimLoader (0 idle, 1 training result), each one readShortArray array:
 * parts P, keys K, repeat R (1 = loops: the idle), then K x (time in Config.frameStep units, P x (tx, ty, tz, qx, qy, qz, qw)),
 * translation in game units (x, depth y, height z), rotation quaternion x32768 in game axes.
 * Run from the repo root: javac -d /tmp/gen tools/SpriteWriter.java && java -cp /tmp/gen tools/Models.java
 */
public class Models {
    static ByteArrayOutputStream o;

    public static void main(String[] args) throws Exception {
        byte[][] e = new byte[12][];
        for (int k = 0; k < 10; k++) {
            int m = k % 5, w = 30 + 4 * m, h = 90 + 6 * m;
            e[k] = mesh(m, new int[][] {{-w / 2, -10, 0, w / 2, 10, h}, {-12, -12, h, 12, 12, h + 24}});
        }
        int s = 23170, id = 32767;
        e[10] = clip(1, new int[][] {{0, 0, 0, 0, 0, 0, 0, id}, {10, 0, 0, 3, 0, 0, 0, id}, {20, 0, 0, 0, 0, 0, 0, id}});
        e[11] = clip(0, new int[][] {{0, 0, 0, 0, 0, 0, 0, id}, {6, 0, 0, 20, 0, 0, s, s}, {12, 0, 0, 20, 0, 0, id, 0},
                {18, 0, 0, 0, 0, 0, s, -s}, {24, 0, 0, 0, 0, 0, 0, -id}});
        Files.write(Paths.get("src/main/resources/mdl"), SpriteWriter.archive(e));
    }

    // Boxes {x0, y0, z0, x1, y1, z1} (game units): 4 vertices (P = T) and one strip per face.
    static byte[] mesh(int slot, int[][] boxes) {
        o = new ByteArrayOutputStream();
        int n = boxes.length * 24;
        u16(slot);
        f(0); f(0); f(0); f(0.001f);            // position bias, scale (x1000 when read: 1)
        u16(n);
        for (int[] b : boxes)
            for (int face = 0; face < 6; face++)
                for (int c : new int[] {0, 1, 3, 2}) {
                    int a = face % 3, sign = face / 3, u = (a + 1 + sign) % 3, v = (a + 2 - sign) % 3;
                    int[] p = new int[3];
                    p[a] = b[a + 3 * (1 - sign)];
                    p[u] = b[u + 3 * (c == 1 || c == 2 ? 1 : 0)];
                    p[v] = b[v + 3 * (c >= 2 ? 1 : 0)];
                    for (int i = 0; i < 3; i++) u16(p[i] * 10);   // vertex scale is 1/10
                }
        f(0); f(0); f(0); f(0.001f);            // texture coordinate bias, scale
        u16(n);
        for (int i = 0; i < n; i++) {
            int c = new int[] {0, 1, 3, 2}[i % 4];
            u16(c == 1 || c == 2 ? 1000 : 0);
            u16(c >= 2 ? 1000 : 0);
        }
        u16(n);
        for (int i = 0; i < n; i++) u16(i);
        u16(n / 4);
        for (int i = 0; i < n / 4; i++) u16(4);
        return o.toByteArray();
    }

    static byte[] clip(int repeat, int[][] keys) {
        o = new ByteArrayOutputStream();
        u16(3 + keys.length * 8);
        u16(1);
        u16(keys.length);
        u16(repeat);
        for (int[] k : keys) for (int v : k) u16(v);
        return o.toByteArray();
    }

    static void f(float v) {
        int b = Float.floatToIntBits(v);
        u16(b & 0xFFFF);
        u16(b >>> 16);
    }

    static void u16(int v) {
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }
}
