/*
 * Draws a bordered one-line tag label, cut to fit its width, in a list and opens the full text on
 * a screen of its own when selected.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class PhotoTagLabel extends ListItem {
    private String text;
    private Font font;
    private String wrappedText = null;
    /**
     * Ninety percent of the screen width, fixed when the class loads.
     */
    private static final int maxWidth = (int)(0.9 * PagedCanvas.screenWidth);
    private static int lineHeight;

    public PhotoTagLabel(String s) {
        font = M2CMidlet.getCanvas().textFont;
        text = s.trim();
        text = MojibakeFixer.fixUtf8Mojibake(text);
        text = HtmlUtil.toPlainText(text);
        // Font height plus 4 px (2 shifted left by 1), leaving 2 px above the text to match
        // textStartY; the field is shared by all instances and reset by each constructor.
        lineHeight = font.getHeight() + ((2)<<1);
        // 8 px narrower than the label, matching the 4 px left inset used when drawing.
        wrappedText = TextWrapper.ellipsize(text, font, maxWidth - 8);
        this.setFocused(true);
        this.setSize(maxWidth, lineHeight);
    }

    public final void paint(final Graphics g) {
        final int x = this.x;
        final int y = this.y;
        final int contentWidth = this.width;
        final int contentHeight = this.height;
        int borderColor = 0x00DAE2E8;
        if(selected)
            borderColor = 0x00154572;
        int backgroundColor =  0x00E7F1F9;
        int foregroundColor = 0x00000000;
        g.setColor(backgroundColor);
        g.fillRect(x, y, contentWidth, contentHeight);
        g.setColor(borderColor);
        g.drawRect(x, y, contentWidth, contentHeight);
        g.drawRect(x + 1, y + 1, contentWidth - 2, contentHeight - 2);
        final int textStartX = x + 4;
        int textStartY = y + 2;
        g.setColor(foregroundColor);
        g.setFont(font);
        g.drawString(wrappedText, textStartX, textStartY, Graphics.LEFT | Graphics.TOP);
    }

    public final void onSelect() {
        M2CMidlet.getCanvas().setLoading(true);
        M2CMidlet.getCanvas().inputLocked = true;
        // Shows the full cleaned text rather than the shortened line.
        ScreenStack.push(new ScrollableTextScreen("ОТМЕЧЕНЫ НА ФОТО", text + "\n" + "\n" + "\n" + "\n", null));
    }
}
