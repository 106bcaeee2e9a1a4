// Stand-in for the Nokia UI API's DirectUtils: getDirectGraphics for a Graphics of a mutable Image.
// MicroEmulator's image Graphics has a public getImage(); it is called by name, because this class is
// loaded by the MIDlet's class loader and so cannot name MicroEmulator's own classes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int w, int h, int format) {
                if (format != TYPE_INT_888_RGB && format != TYPE_INT_8888_ARGB) {
                    throw new IllegalArgumentException("format " + format);
                }
                Image image;
                try {
                    image = (Image) g.getClass().getMethod("getImage").invoke(g);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("not the Graphics of an Image");
                }
                image.getRGB(pixels, offset, scanlength, x, y, w, h);
                if (format == TYPE_INT_888_RGB) {
                    for (int r = 0; r < h; r++) {
                        for (int i = 0; i < w; i++) {
                            pixels[offset + r * scanlength + i] &= 0xFFFFFF;
                        }
                    }
                }
            }
        };
    }
}
