// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

/** Keeps translation and orientation; the composite transform is T * R. */
public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float angle, ax, ay, az = 1;

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    /**
     * A short array throws ArrayIndexOutOfBoundsException here; M3G throws
     * IllegalArgumentException.
     */
    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        if (angle != 0 && ax == 0 && ay == 0 && az == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void getOrientation(float[] angleAxis) {
        angleAxis[0] = angle;
        angleAxis[1] = ax;
        angleAxis[2] = ay;
        angleAxis[3] = az;
    }

    public void getCompositeTransform(Transform t) {
        t.setIdentity();
        t.postTranslate(tx, ty, tz);
        t.postRotate(angle, ax, ay, az);
    }
}
