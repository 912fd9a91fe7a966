/*
 * Draws one line of text as a list item, in a fixed colour and font, sized to the text but never
 * wider than 90% of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel2 extends ListItem
{

    private String text;
    private int color;
    private Font font;

    public TextLabel2(String s, Font textFont, int textColor)
    {
        font = textFont;
        color = textColor;
        int textWidth = textFont.stringWidth(s);
        // For example, on a 240-pixel screen a 250-pixel text gets width 216 and is ellipsized to
        // fit, while a 100-pixel text keeps width 100.
        int labelWidth = Math.min((int)(PagedCanvas.screenWidth * 0.9), textWidth);
        text = TextWrapper.ellipsize(s, textFont, labelWidth);
        setSize(labelWidth, textFont.getHeight());
    }

    public final void paint(Graphics g)
    {
        // Clips to the label's box plus one pixel, then resets the clip to the full screen. Anchor
        // 20 is TOP|LEFT, so x,y is the text's top-left corner.
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, 20);
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }
}
