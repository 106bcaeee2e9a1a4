// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    Fog fog;
    Material material;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Texture2D[] textures = new Texture2D[2];

    public void setFog(Fog f) {
        fog = f;
    }

    public void setMaterial(Material m) {
        material = m;
    }

    public void setCompositingMode(CompositingMode c) {
        compositingMode = c;
    }

    public void setPolygonMode(PolygonMode p) {
        polygonMode = p;
    }

    public void setTexture(int unit, Texture2D t) {
        textures[unit] = t;
    }
}
