// Stand-in for the Nokia UI API's DirectGraphics: only getPixels, read from the image the Graphics draws on.
package com.nokia.mid.ui;

public interface DirectGraphics {
    int TYPE_INT_888_RGB = 888;
    int TYPE_INT_8888_ARGB = 8888;

    void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
