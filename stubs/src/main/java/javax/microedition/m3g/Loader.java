// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

/** The M3G files are engine scenes that are not written: any input gives one default Camera. */
public class Loader {
    public static Object3D[] load(byte[] data, int offset) throws java.io.IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        Camera camera = new Camera();
        camera.setPerspective(60f, 240f / 320f, 1f, 1000f);
        return new Object3D[] {camera};
    }
}
