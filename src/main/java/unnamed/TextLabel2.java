package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel2 extends ListItem
{

    private String text;
    private int color;
    private Font font;

    public TextLabel2(String s, Font font1, int i)
    {
        font = font1;
        color = i;
        int j = font1.stringWidth(s);
        int k = Math.min((int)(PagedCanvas.screenWidth * 0.90000000000000002D), j);
        text = TextWrapper.ellipsize(s, font1, k);
        setSize(k, font1.getHeight());
    }

    public final void paint(Graphics g)
    {
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, 20);
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }
}
