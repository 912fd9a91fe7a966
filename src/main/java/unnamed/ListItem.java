/*
 * Base for rows placed in a scrolling list. It holds selection and focus flags plus a bounds
 * rectangle, which stays at -1 until set and which subclasses read when painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ListItem {

    public boolean selected = false;
    public boolean focused = false;
    public int x = -1;
    public int y = -1;
    public int width = -1;
    public int height = -1;

    public abstract void paint(Graphics g);

    public void setSize(int widthVal, int heightVal) {
        width = widthVal;
        height = heightVal;
    }

    public final void setPosition(int xVal, int yVal) {
        x = xVal;
        y = yVal;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
