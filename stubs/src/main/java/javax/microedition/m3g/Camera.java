// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

/** Keeps its perspective parameters and builds the M3G projection matrix from them. */
public class Camera extends Node {
    public static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;
    /**
     * Before setPerspective this stub reports PERSPECTIVE with these values, whereas an M3G Camera
     * starts in GENERIC mode with an identity matrix.
     */
    float fovy = 60f, aspect = 1f, near = 0.1f, far = 1f;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException("bad perspective");
        }
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    public int getProjection(float[] params) {
        if (params != null) {
            params[0] = fovy;
            params[1] = aspect;
            params[2] = near;
            params[3] = far;
        }
        return PERSPECTIVE;
    }

    public int getProjection(Transform t) {
        if (t != null) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2), w = aspect * h, d = far - near;
            t.set(new float[] {
                1 / w, 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0});
        }
        return PERSPECTIVE;
    }
}
