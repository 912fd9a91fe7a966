/*
 * Draws a check box list item: a square box sized from the text font, filled inside when checked,
 * followed by the label cut to fit on one line. The constructor sizes the box and then calls
 * layout once, which fixes the item's width and height through setSize. setLabel later re-fits the
 * text against that stored width. toggle and setChecked change the state only while the item is
 * enabled.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class CheckBox extends ListItem {
    public boolean checked = false;
    private String label;
    private String wrappedText;
    private Font font = M2CMidlet.getCanvas().textFont;
    private int boxSize;
    private boolean enabled = true;

    public CheckBox(String label, boolean checked) {
        this.checked = checked;
        super.selected = false;
        super.setFocused(true);
        this.label = label;
        // The box is three quarters of the font height, clamped to 9..24 pixels; a 16-pixel font
        // gives 12, while a 40-pixel font would give 30 and is cut to 24.
        boxSize = (int)(font.getHeight() * 0.75);
        if (boxSize > 24) {
            boxSize = 24;
        } else if (boxSize < 9) {
            boxSize = 9;
        }
        layout((int)(PagedCanvas.screenWidth * 0.85));
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setFocused(enabled);
    }

    public final void paint(Graphics g) {
        int x = super.x;
        int y = super.y;
        int h = this.height;
        int borderColor = 0x808080;
        if (super.selected) borderColor = 0x154572;
        g.setColor(borderColor);
        g.drawRect(x, y + (h - boxSize) / 2, boxSize, boxSize);
        g.drawRect(x + 1, y + (h - boxSize) / 2 + 1, boxSize - 2, boxSize - 2);
        if (this.checked) {
            // The fill sits 4 pixels inside the outer square, so with boxSize 12 it is a 5-pixel
            // square.
            g.fillRect(x + 4, y + (h - boxSize) / 2 + 4, boxSize - 7, boxSize - 7);
        }
        g.setColor(0x808080);
        y += 3;
        int boxPos = x + (boxSize + 6);
        g.setFont(font);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the text hangs down from y, which is 3
        // pixels below the item top.
        g.drawString(wrappedText, boxPos, y, 20);
    }

    private void layout(int width) {
        // The width never drops below five "W" glyphs plus the box and its 6-pixel gap, so the
        // ellipsized label keeps some room on narrow screens.
        int minW = font.stringWidth("WWWWW") + 6 + boxSize;
        width = Math.max(minW, width);
        int py = 0;
        wrappedText = TextWrapper.ellipsize(label, font, width - (boxSize + 6));
        // The height is the font height with 3 pixels above and below it, but never less than the
        // box size.
        py += 3 + font.getHeight() + 3;
        py = Math.max(py, boxSize);
        super.setSize(width, py);
    }

    public final void toggle() {
        if (!enabled) return;
        if (checked) {
            checked = false;
        } else {
            checked = true;
        }
    }

    public final void setChecked(boolean checked) {
        if (enabled) this.checked = checked;
    }

    public final void setLabel(String label) {
        this.label = label;
        if (this.label == null) this.label = "";
        wrappedText = TextWrapper.ellipsize(this.label, font, width - (boxSize + 6));
    }
}
