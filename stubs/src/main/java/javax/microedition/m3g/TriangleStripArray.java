// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] indices;
    int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int n = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            n += stripLengths[i];
        }
        // Unlike M3G, this accepts empty stripLengths and indices outside 0..65535.
        if (indices.length < n) {
            throw new IllegalArgumentException("fewer indices than the strips need");
        }
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
