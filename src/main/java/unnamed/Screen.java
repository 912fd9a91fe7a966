/*
 * Base for screens. Subclasses paint, handle keys and react to lifecycle events, while this class
 * keeps page numbering in step with the canvas and holds a lazily created list of text labels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public abstract class Screen {
    private Vector items = null;
    public boolean locked = true;
    public int numberOfPages = -1;
    public int currentPage = 1;

    public abstract void paint(Graphics g);
    public abstract void handleKey(int keyCode);
    public abstract void dispose();
    public abstract void onHide();
    public abstract void onResume();
    public abstract void onAutoRefresh();

    public final void setNumberOfPages(int pageCount) {
        // A page count below 1 throws rather than reaching the canvas.
        if (pageCount < 1) {
            throw new RuntimeException("Screen.setNumberOfPages():numberOfPages is invalid");
        }
        numberOfPages = pageCount;
        M2CMidlet.getCanvas().setPageCount(pageCount);
    }

    public void setCurrentPage(int pageNum) {
        // While locked, which is the initial state, page changes are dropped silently. An unlocked
        // call outside 1..numberOfPages throws, and because numberOfPages starts at -1,
        // setNumberOfPages must run first.
        if (locked) return;
        if (pageNum >= 1 && pageNum <= numberOfPages) {
            currentPage = pageNum;
            M2CMidlet.getCanvas().goToPage(pageNum);
            return;
        }
        throw new RuntimeException("Screen.setCurrentPage():currentPage is invalid");
    }

    public final void addItem(TextLabel item) {
        if (items == null) items = new Vector();
        items.addElement(item);
    }

    public final void clearItems() {
        if (items == null) return;
        items.removeAllElements();
    }

    public final TextLabel[] getItems() {
        if (items == null) items = new Vector();
        // An empty list gets one blank label added, so callers always receive at least one item.
        // The placeholder stays in the list until clearItems is called.
        if (items.size() == 0) {
            items.addElement(new TextLabel("                        "));
        }
        TextLabel[] result = new TextLabel[items.size()];
        items.copyInto(result);
        return result;
    }
}
