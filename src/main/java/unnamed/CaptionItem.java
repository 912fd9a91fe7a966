/*
 * Draws a focusable list row holding a caption in the title font: a filled, outlined box with
 * outlined text when selected, and plain outlined text otherwise. Its width is the caption's
 * upper-case width plus 8, capped at 90% of the screen, and its height is the font height plus 8.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class CaptionItem extends ListItem {
    private int alignment;
    private Font font;
    public String caption;
    private int fittedWidth;

    public CaptionItem(String caption, int align) {
        this.caption = caption;
        this.font = M2CMidlet.getCanvas().titleFont;
        this.fittedWidth = (int)(PagedCanvas.screenWidth * 0.9);
        this.setAlignment(align);
        super.setFocused(true);
        this.fitWidth(this.fittedWidth);
        super.setSize(this.fittedWidth, this.font.getHeight() + 8);
    }

    public final void setFocused(boolean f) {
        super.setFocused(f);
    }

    /**
     * Only 20, which is Graphics.TOP | Graphics.LEFT, is kept; any other value leaves the
     * alignment at its default of 0.
     */
    private void setAlignment(int align) {
        if (align == 20) {
            this.alignment = align;
        }

    }

    private void fitWidth(int widthLimit) {
        int fitted;
        // The width is measured on the upper-case caption plus 8 pixels of padding and capped at
        // the limit. With a limit of 216, a text width of 100 gives 108 and a text width of 300
        // gives 216.
        if ((fitted = Math.min(widthLimit, this.font.stringWidth(this.caption.toUpperCase()) + 8)) < this.font.stringWidth(this.caption.toUpperCase()) + 8) {
            fitted = widthLimit;
        }

        this.fittedWidth = fitted;
    }

    public final void paint(Graphics g) {
        if (super.selected) {
            int Y = this.y;
            int X = super.x;
            int W = this.fittedWidth;
            int H = super.height;
            GraphicsUtil.drawBox(g, X, this.y, this.fittedWidth, super.height, 7180211, 3893144);
            g.setColor(6062763);
            g.drawRect(X + 1, Y + 1, W - 2, H - 2);
            g.setColor(8297660);
            g.drawLine(X + 1, Y + 1, X + 1 + W - 2, Y + 1);
            g.setColor(13750737);
            // This line is drawn at Y + H + 1, just below the item's height.
            g.drawLine(X, Y + H + 1, X + W, Y + H + 1);
            g.setColor(16777215);
            g.setFont(this.font);
            // Text is inset 4 pixels from the item's top-left corner in both states.
            GraphicsUtil.drawOutlinedText(g, 1657978, this.caption, super.x + 4, this.y + 4, this.alignment);
        } else {
            g.setColor(2840698);
            g.setFont(this.font);
            GraphicsUtil.drawOutlinedText(g, 16777215, this.caption, super.x + 4, this.y + 4, this.alignment);
        }

    }
}
