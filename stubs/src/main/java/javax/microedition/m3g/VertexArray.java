// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int componentCount;
    int componentSize;
    short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        // No 65535-vertex limit here; M3G rejects more.
        if (numVertices < 1 || numComponents < 2 || numComponents > 4 || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        this.values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, short[] v) {
        if (componentSize != 2) {
            throw new IllegalStateException("not a 16-bit array");
        }
        System.arraycopy(v, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
