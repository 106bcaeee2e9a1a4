// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions, normals, colors;
    VertexArray[] texCoords = new VertexArray[2];
    float positionScale;
    float[] positionBias;
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray a, float scale, float[] bias) {
        positions = a;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int unit, VertexArray a, float scale, float[] bias) {
        // Scale and bias are dropped here, though M3G keeps them for each texture unit.
        texCoords[unit] = a;
    }

    public void setNormals(VertexArray a) {
        normals = a;
    }

    public void setColors(VertexArray a) {
        colors = a;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }
}
