// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

/** One context; binding rules as in M3G (one target at a time, render only while bound). */
public class Graphics3D {
    private static Graphics3D instance;
    Object target;
    int viewportX, viewportY, viewportWidth, viewportHeight;
    Camera camera;
    Transform cameraTransform;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof javax.microedition.lcdui.Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException("target is not a Graphics or Image2D");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport " + width + "x" + height);
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform == null ? null : new Transform(transform);
    }

    /**
     * A null node passes here once a target is bound, whereas M3G throws NullPointerException.
     */
    public void render(Node node, Transform transform) {
        bound();
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        bound();
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException();
        }
    }

    private void bound() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
