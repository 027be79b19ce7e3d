// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves: the two calls the game makes, done on the wrapped MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    /** The colour goes to the wrapped Graphics; MIDP drops its alpha byte. */
    public void setARGBColor(int argb) {
        graphics.setColor(argb);
    }

    /** Fills the polygon (even-odd rule) with argb, its alpha honoured, inside the clip. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int minX = graphics.getClipX() + graphics.getClipWidth(), minY = graphics.getClipY() + graphics.getClipHeight();
        int maxX = graphics.getClipX(), maxY = graphics.getClipY();
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        minX = Math.max(minX, graphics.getClipX());
        minY = Math.max(minY, graphics.getClipY());
        maxX = Math.min(maxX, graphics.getClipX() + graphics.getClipWidth());
        maxY = Math.min(maxY, graphics.getClipY() + graphics.getClipHeight());
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int y = 0; y < h; y++) {
            double cy = minY + y + 0.5;
            for (int x = 0; x < w; x++) {
                double cx = minX + x + 0.5;
                boolean inside = false;
                // a pixel centre is inside when a ray to its right crosses an odd number of edges
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
                    if ((yi > cy) != (yj > cy) && cx < xi + (cy - yi) * (xj - xi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    rgb[y * w + x] = argb;
                }
            }
        }
        graphics.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }
}
