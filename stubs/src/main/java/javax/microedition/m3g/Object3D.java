// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public int getUserID() {
        return userID;
    }

    /** No animation tracks exist here, so nothing moves; returns the validity (always). */
    public int animate(int time) {
        return 0x7FFFFFFF;
    }

    public int getAnimationTrackCount() {
        return 0;
    }

    public AnimationTrack getAnimationTrack(int index) {
        throw new IndexOutOfBoundsException("no animation tracks");
    }
}
