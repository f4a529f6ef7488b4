// Stand-in for Nokia's UI API interface of this name, which no registry serves: the calls the
// game makes on DirectUtils.getDirectGraphics(graphics).
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Draws width x height pixels of the 444 (RGB) or 4444 (ARGB) short format. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);

    /** Fills a triangle in an ARGB colour. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
