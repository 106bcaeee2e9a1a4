// Stand-in for JSR-184 (M3G): keeps the values callers read back; nothing is drawn.
package javax.microedition.m3g;

/** Keeps size and pixels (byte[] pixels, bytes per pixel by format, rows top down). */
public class Image2D extends Object3D {
    public static final int ALPHA = 96, LUMINANCE = 97, LUMINANCE_ALPHA = 98, RGB = 99, RGBA = 100;
    final int width, height;
    final boolean mutable;
    final byte[] pixels;

    public Image2D(int format, int width, int height) {
        this(format, width, height, true);
    }

    /** image is a javax.microedition.lcdui.Image; its pixels are copied (RGB / RGBA formats). */
    public Image2D(int format, Object image) {
        // An image that is not an lcdui Image raises ClassCastException here, where M3G throws
        // IllegalArgumentException.
        this(format, ((javax.microedition.lcdui.Image) image).getWidth(),
                ((javax.microedition.lcdui.Image) image).getHeight(), false);
        int[] argb = new int[width * height];
        ((javax.microedition.lcdui.Image) image).getRGB(argb, 0, width, 0, 0, width, height);
        int bpp = pixels.length / argb.length;
        for (int i = 0; i < argb.length; i++) {
            for (int c = 0; c < bpp; c++) {
                pixels[i * bpp + c] = (byte) (argb[i] >> (c < 3 ? 16 - 8 * c : 24));
            }
        }
    }

    private Image2D(int format, int width, int height, boolean mutable) {
        if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad image");
        }
        this.width = width;
        this.height = height;
        this.mutable = mutable;
        this.pixels = new byte[width * height * (format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2 : 1)];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void set(int x, int y, int w, int h, byte[] image) {
        if (!mutable) {
            throw new IllegalStateException("immutable Image2D");
        }
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("area outside the image");
        }
        // A too short image array fails with ArrayIndexOutOfBoundsException during the copy, where
        // M3G checks the length first and throws IllegalArgumentException.
        int bpp = pixels.length / (width * height);
        for (int row = 0; row < h; row++) {
            System.arraycopy(image, row * w * bpp, pixels, ((y + row) * width + x) * bpp, w * bpp);
        }
    }
}
