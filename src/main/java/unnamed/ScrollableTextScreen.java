/*
 * Shows titled text, optionally with an image, in a viewport that scrolls 40 pixels per key press.
 * A proportional scrollbar appears when the content is taller than the viewport by at least one
 * step. When the given icon is still animating, a background thread fetches its image from the
 * icon's url, sets it and lays the text out again. A stopped flag, set on hide and dispose and
 * cleared on resume, makes that thread skip its remaining steps, and onResume starts a new thread
 * if none is held.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public final class ScrollableTextScreen extends Screen implements Runnable {

    private Font font = M2CMidlet.getCanvas().textFont;
    private TextLayout textLayout;
    private LoadingIcon source;
    /**
     * paint draws the content at y = -scrollOffset, so the starting value of -top puts content row
     * 0 at the top edge of the viewport.
     */
    private int scrollOffset;
    private int scrollStep;
    private int top = -1;
    private int bottom = -1;
    private static int MARGIN = 1;
    private static int PAGE_SCROLL = 40;
    private int scrollbarX = -1;
    private int scrollbarY = -1;
    private int scrollbarWidth = -1;
    private int scrollbarHeight = -1;
    private int thumbHeight = -1;
    private int thumbY = -1;

    private boolean scrollable = false;

    private String title;
    private Thread loader;
    private boolean stopped = false;

    public ScrollableTextScreen(String txtTitle, String txtContent, LoadingIcon icon) {
        M2CMidlet.getCanvas().inputLocked = true;
        title = txtTitle;
        M2CMidlet.getCanvas().setTitle(txtTitle);
        M2CMidlet.getCanvas().setInfoText(null);
        M2CMidlet.getCanvas().setSoftKeys(null, "НАЗАД");
        source = icon;
        initLayout(txtContent, icon);
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().inputLocked = false;
        if (source != null && source.animating == true) {
            loader = new Thread(this);
            loader.start();
        }
    }

    private void initLayout(String content, LoadingIcon imageIcon) {
        textLayout = new TextLayout(font, content, imageIcon);
        textLayout.setAvailableWidth(PagedCanvas.screenWidth);
        scrollStep = PAGE_SCROLL;
        top = M2CMidlet.getCanvas().getHeaderHeight() + MARGIN;
        bottom = M2CMidlet.getCanvas().getBodyHeight() - MARGIN;
        scrollOffset = -top;
        scrollBy(0);

        // Scrolling is enabled only when the overflow covers at least one full step. With a 280 px
        // viewport and 400 px of text, (400 - 280) / 40 = 3, so the thumb is 280 / 3 = 93 px,
        // clamped to between 5 px and 10 px less than the bar.
        if ((textLayout.getContentHeight() - (bottom - top)) / scrollStep > 0) {
            scrollable = true;
            scrollbarWidth = 4;
            scrollbarHeight = bottom - top;
            scrollbarX = PagedCanvas.screenWidth - scrollbarWidth - 1;
            scrollbarY = top;
            int steps = (textLayout.getContentHeight() - scrollbarHeight) / scrollStep;
            thumbHeight = scrollbarHeight / steps;
            thumbY = scrollbarY;
            if (thumbHeight < 5) {
                thumbHeight = 5;
            }
            if (thumbHeight > scrollbarHeight - 10) {
                thumbHeight = scrollbarHeight - 10;
            }
        }
    }

    private void paintScrollbar(Graphics g) {
        if (scrollable) {
            g.setColor(0xE1E1E1);
            g.fillRect(scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight);
            g.setColor(0x154572);
            g.fillRect(scrollbarX, thumbY, scrollbarWidth, thumbHeight);
        }
    }

    public final void paint(Graphics g) {
        // Clips to the viewport so text outside it is not drawn over the header or below the body,
        // then resets the clip for the rest of the canvas painting.
        g.setClip(0, top, PagedCanvas.screenWidth, bottom - top + 1);
        textLayout.paint(g, 0, -scrollOffset);
        paintScrollbar(g);
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }

    /**
     * Clamps the offset between -top and contentHeight - bottom and moves the thumb in proportion.
     * With top 20, bottom 300, 400 px of text and a 93 px thumb, offset 40 gives thumbY = 20 + 187
     * * 40 / 120 = 82. Offset 120 passes the limit of 100, so it is clamped and the thumb sits at
     * the bar's foot.
     */
    private void scrollBy(int deltaPy) {
        if (!scrollable) {
            return;
        }
        int newScrollOffset = scrollOffset + deltaPy;
        int limit = textLayout.getContentHeight() - bottom;
        // Any offset at or below zero snaps back to -top, the starting position.
        if (newScrollOffset <= 0) {
            newScrollOffset = -top;
            thumbY = scrollbarY;
        } else if (newScrollOffset >= limit) {
            newScrollOffset = limit;
            thumbY = scrollbarY + scrollbarHeight - thumbHeight;
        } else {
            thumbY = scrollbarY + Math.abs((scrollbarHeight - thumbHeight) * newScrollOffset / (textLayout.getContentHeight() - scrollbarHeight));
        }
        if (newScrollOffset != scrollOffset) {
            scrollOffset = newScrollOffset;
        }
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -2: {
                scrollBy(scrollStep);
                break;
            }

            case -1: {
                scrollBy(0 - scrollStep);
                break;
            }

            case -7: {
                ScreenStack.pop();
                break;
            }

        }
    }

    public final void dispose() {
        textLayout = null;
        stopped = true;
        loader = null;
        System.gc();
    }

    /**
     * Makes the loader skip its remaining steps; onResume starts a new one.
     */
    public final void onHide() {
        stopped = true;
        loader = null;
    }

    public final void onResume() {
        M2CMidlet.getCanvas().setTitle(title);
        M2CMidlet.getCanvas().setInfoText(null);
        if (M2CMidlet.getCanvas().messageVisible == false && M2CMidlet.getCanvas().loading == false) {
            M2CMidlet.getCanvas().setSoftKeys(null, "НАЗАД");
        }
        M2CMidlet.getCanvas().setLoading(false);
        stopped = false;
        if (loader == null) {
            loader = new Thread(this);
            loader.start();
        }
    }

    public final void onAutoRefresh() {
    }

    /**
     * Fetches the icon's image off the UI thread. stopped is checked before and after the network
     * load so a hidden or disposed screen is not updated, and the layout is then recomputed with
     * the image in place.
     */
    public final void run() {
        try {
            if (source == null || (stopped || source.animating == false || stopped)) {
                return;
            }
            String srcUrl = source.url;
            if (stopped) {
                return;
            }
            Image image = NetworkThread.loadImage(srcUrl);

            if (stopped) {
                return;
            } else {
                source.setImage(image);
            }

            if (stopped == false && textLayout != null) {
                textLayout.relayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
