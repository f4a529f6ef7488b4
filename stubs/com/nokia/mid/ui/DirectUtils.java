// Stand-in for Nokia's UI API class of this name, which no registry serves: hands out a
// DirectGraphics that draws through the MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                                   int x, int y, int width, int height, int manipulation, int format) {
                // Only the part inside the clip is drawn, through an RGB image, so that pixels
                // off the screen are never touched and alpha 0 stays unpainted.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int w = right - left;
                int h = bottom - top;
                int[] argb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    int src = offset + (top - y + row) * scanlength + (left - x);
                    for (int col = 0; col < w; col++) {
                        int p = pixels[src + col] & 0xFFFF;
                        int alpha = format == 4444 && transparency ? (p >> 12 & 15) * 17 : 255;
                        argb[row * w + col] = alpha << 24 | (p >> 8 & 15) * 0x110000
                                | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
                    }
                }
                g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }
}
