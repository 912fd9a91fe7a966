/*
 * Static drawing helpers: a box with a double border, a semi-transparent tile pattern laid over a
 * rectangle, and text with a one-pixel outline. The tile image is built once in the static
 * initializer. fillTiled draws nothing if that creation failed and left it null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static Image tile = null;

    static {
        // This builds a 32x32 tile of black with alpha 0xCC, so drawing it darkens whatever lies
        // beneath while leaving it faintly visible.
        int[] pixels = new int[1024];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0xCC000000;
        }
        try {
            tile = Image.createRGBImage(pixels, 32, 32, true);
        } catch (Exception e) {}
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    public static void fillTiled(Graphics g, int x, int y, int w, int h) {
        if (tile != null) {
            g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
            // Tiles step by 32 pixels, so the last row and column can overhang the rectangle; the
            // clip cuts them off, and full-screen clipping is restored afterwards.
            g.setClip(x, y, w, h);
            for (int cx = x; cx < x + w; cx += 32) {
                for (int cy = y; cy < y + h; cy += 32) {
                    g.drawImage(tile, cx, cy, 0);
                }
            }
            g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
        }
    }

    public static void drawOutlinedText(Graphics g, int color, String text, int x, int y, int anchor) {
        int oldColor = g.getColor();
        g.setColor(color);
        // The text is drawn at all eight neighbouring offsets in the outline colour, then once
        // more on top in the colour the Graphics had on entry.
        for (int dy = -1; dy <= 1; ++dy) {
            for (int dx = -1; dx <= 1; ++dx) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(oldColor);
        g.drawString(text, x, y, anchor);
    }
}
