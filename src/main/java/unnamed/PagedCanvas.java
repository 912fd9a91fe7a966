/*
 * Draws the app's chrome around whichever Screen is on top of ScreenStack and routes key input to
 * that screen. paint() layers the frame, the screen's own content, the title bar, a scrolling info
 * strip, a page-number bar and the popup menu, then either the loader or a message box, and the
 * soft-key footer last, so each later layer covers the ones before it. run() is a background loop
 * that, every 150 ms, scrolls the info strip, fires auto refresh and repaints. pause(), resume()
 * and stop() steer that loop through this object's monitor, and when the loop ends the MIDlet is
 * destroyed. Key codes are mapped to navigation codes on release, then the popup menu or the page
 * selector may consume them before the top screen's handleKey() gets them.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import m2c.main.M2CMidlet;

public final class PagedCanvas extends Canvas implements Runnable {
    private MIDlet midlet;
    public boolean loading;
    private boolean stopped;
    private boolean paused;
    /**
     * Set by showMessage(); while true, the soft-key popup menu cannot be opened or driven in
     * keyReleased().
     */
    public boolean messageVisible = false;
    private boolean menuOpen = false;
    /**
     * True while the loader is shown; keyPressed, keyReleased and keyRepeated return early while
     * it is set.
     */
    public boolean inputLocked = false;
    private String titleText;
    private String leftSoftKey;
    private String rightSoftKey;
    /**
     * Soft-key labels that were showing when the popup menu opened; they are put back whenever the
     * menu closes.
     */
    private String savedLeftKey;
    private String savedRightKey;
    /**
     * True from the press to the release of the left soft key; drawSoftKeys() then draws the label
     * in the pressed colour.
     */
    private boolean leftKeyHeld = false;
    private boolean rightKeyHeld = false;
    private Font bodyFont;
    private Font pageFont;
    private Font selectedPageFont;
    private Font messageFont;
    public Font titleFont;
    private Font softKeyFont;
    public Font textFont;
    public Font largeFont;
    private Font accentFont;
    private int titleBarHeight;
    private int titlePadding = 2;
    public static int defaultSpacing = 3;
    /**
     * Static because the static getBodyHeight() reads it; each constructor call overwrites it.
     */
    private static int footerHeight;
    private int footerPadding = 2;
    private int footerMargin = 4;
    public static int screenHeight;
    public static int screenWidth;
    public String messageText;
    private int messageBoxWidth;
    private int lineSpacing = 4;
    private int messagePadding = 8;
    private int messageType;
    private String infoText = null;
    private boolean infoScrolling = true;
    private boolean infoVisible = true;
    private int infoWidth;
    private int infoHeight;
    /**
     * infoX is the current left edge of the info text; run() moves it left on every tick while the
     * text scrolls.
     */
    private int infoY;
    private int infoX;
    private int infoTextWidth;
    private int loaderFrameCount = 5;
    /**
     * Index of the dot drawn highlighted, from 1 to loaderFrameCount; values outside that range
     * highlight no dot.
     */
    private int loaderFrame = 0;
    private long lastFrameTime = 0;
    private long frameInterval = 50;
    private int loaderDotWidth = 15;
    private int loaderDotHeight = 5;
    private int loaderDotGap = 3;
    private int loaderBoxHeight;
    private int loaderBoxWidth;
    private TextLabel[] menuItems;
    private ScrollPanel scrollMenu;
    public int pageBarHeight;
    /**
     * Cursor of the page selector, separate from the top Screen's currentPage, which is the page
     * actually shown and is only changed when a selection is confirmed.
     */
    private int currentPage = -1;
    private int pageCount = -1;
    /**
     * How many page numbers fit across the bar at once, computed by setPageCount().
     */
    private int visiblePages = -1;
    /**
     * A run of zeros as wide as the largest page number, with at least two digits, so every number
     * slot in the bar is measured to the same width.
     */
    private String pageNumberPattern = "00";
    /**
     * firstVisiblePage..lastVisiblePage is the window of page numbers currently drawn; nextPage
     * and previousPage slide it so the cursor stays inside.
     */
    public int firstVisiblePage = -1;
    public int lastVisiblePage = -1;
    /**
     * Toggled by the star key; while true, left, right and fire move and confirm the page cursor
     * instead of reaching the screen.
     */
    private boolean pageSelecting = false;
    public boolean autoRefreshOn = false;
    private long lastAutoTime = 0;
    /**
     * -1 means auto refresh is off; otherwise it holds the refresh period in milliseconds.
     */
    public long autoInterval = -1;
    public boolean keyMapEnabled = true;
    public boolean loadAvatars = true;
    /**
     * Set on every press; keyReleased only acts when it is true, so a release with no matching
     * press on this canvas is ignored.
     */
    private boolean keyHeld = false;

    /**
     * Writes the flag to Settings and then reads it back, so the field mirrors whatever Settings
     * actually stored.
     */
    public final void setLoadAvatars(boolean enabled) {
        Settings.setLoadAvatars(enabled);
        loadAvatars = Settings.isLoadAvatars();
    }

    /**
     * The value is written to Settings first, so if that throws, the fields keep their old values.
     * Any value of zero or below turns auto refresh off and resets the field to -1, while Settings
     * still keeps the value that was passed in.
     */
    public final void setAutoInterval(long interval) {
        try {
            if (interval > 0) {
                Settings.setAutoInterval(Long.toString(interval));
                autoRefreshOn = true;
                autoInterval = interval;
            } else {
                Settings.setAutoInterval(Long.toString(interval));
                autoRefreshOn = false;
                autoInterval = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PagedCanvas(MIDlet midlet) {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All fonts and the screen size come from the device description; the bar heights below
        // are derived from them.
        textFont = M2CMidlet.getDevice().plainFont;
        largeFont = M2CMidlet.getDevice().boldFont;
        accentFont = M2CMidlet.getDevice().boldUnderlinedFont;
        titleFont = M2CMidlet.getDevice().boldFont;
        softKeyFont = largeFont;
        messageFont = largeFont;
        bodyFont = textFont;
        pageFont = textFont;
        selectedPageFont = accentFont;
        screenHeight = M2CMidlet.getDevice().screenHeight;
        screenWidth = M2CMidlet.getDevice().screenWidth;

        // Font height plus padding above and below, e.g. a 16 px font gives 16 + 2*2 = 20 px.
        titleBarHeight = titleFont.getHeight() + 2 * titlePadding;
        footerHeight = softKeyFont.getHeight() + 2 * footerPadding;
        // For example, a 240 px wide screen gives a 216 px message box.
        messageBoxWidth = (int) (screenWidth * 0.9);

        infoWidth = screenWidth - 10;
        infoHeight = bodyFont.getHeight() + 2;
        infoY = titleBarHeight;
        // Starts just past the strip's right edge, so scrolling text slides in from the right.
        infoX = 5 + infoWidth;

        // A 12 px top margin, one line of text, a 15 px gap, the dot row and a 12 px bottom
        // margin.
        loaderBoxHeight = 12 + largeFont.getHeight() + 15 + loaderDotHeight + 12;
        loaderBoxWidth = largeFont.stringWidth("\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410") + 24;
        // The box must also fit the dot row: 5*15 + 3*4 + 24 = 111 px with the defaults.
        loaderBoxWidth = Math.max(loaderBoxWidth, loaderFrameCount * loaderDotWidth + loaderDotGap * (loaderFrameCount - 1) + 24);
        pageBarHeight = selectedPageFont.getHeight() + 2;

        this.midlet = midlet;
        stopped = false;
        paused = false;

        try {
            // If the stored value is missing or not a number, the exception is printed and
            // autoInterval stays -1, which leaves auto refresh off.
            autoInterval = Long.parseLong(Settings.getAutoInterval());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (autoInterval > 0) {
            autoRefreshOn = true;
        }
        loadAvatars = Settings.isLoadAvatars();
    }

    /**
     * Adds the title bar only if a title is set, and the info strip only if infoText is non-null;
     * drawPageBar() draws the bar at this y.
     */
    public final int getHeaderHeight() {
        int headerHeight = 0;

        if (titleText != null) {
            headerHeight += titleBarHeight;
        }

        if (infoText != null) {
            headerHeight += infoHeight;
        }

        return headerHeight;
    }

    /**
     * Screen height minus the footer only, with no header deducted; keyReleased() uses it so the
     * popup menu's bottom edge sits on top of the footer.
     */
    public static int getBodyHeight() {
        return screenHeight - footerHeight;
    }

    /**
     * Also clears loading, which unlocks input, because paint() draws the message only while the
     * loader is off.
     */
    public final void showMessage(String text, String leftSoftKey, String rightSoftKey, int type) {
        setSoftKeys(leftSoftKey, rightSoftKey);
        setLoading(false);
        this.messageText = text;
        messageType = type;
        messageVisible = true;
    }

    /**
     * Clears the soft keys outright rather than restoring the ones that were showing before the
     * message.
     */
    public final void hideMessage() {
        clearSoftKeys();
        messageText = null;
        messageVisible = false;
    }

    public final void setSoftKeys(String leftSoftKey, String rightSoftKey) {
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
    }

    private void clearSoftKeys() {
        leftSoftKey = null;
        rightSoftKey = null;
    }

    /**
     * The title is cut by TextWrapper.ellipsize to 95% of the screen width so it fits inside the
     * bar.
     */
    public final void setTitle(String title) {
        this.titleText = TextWrapper.ellipsize(title, titleFont, (int) (screenWidth * 0.95));
    }

    /**
     * A null or empty text stops run() from scrolling it. Text that fits inside the clipped area
     * (infoWidth - 8 px) is pinned at x = 9, the clip's left edge; longer text scrolls in from the
     * right.
     */
    public final void setInfoText(String text) {
        infoText = text;
        if (infoText == null || infoText.equals("")) {
            infoVisible = false;
            return;
        }
        infoVisible = true;
        infoTextWidth = bodyFont.stringWidth(infoText);
        if (infoTextWidth <= infoWidth - 8) {
            infoScrolling = false;
            infoX = 9;
            return;
        }
        infoScrolling = true;
        infoX = 5 + infoWidth;
    }

    /**
     * Canvas callback passed on to the top screen so it can react to losing the display.
     */
    public final void hideNotify() {
        Screen currentScreen = ScreenStack.peek();
        if (currentScreen != null) {
            currentScreen.onHide();
        }
    }

    /**
     * Full-screen mode is requested again every time the canvas is shown, and a failure is
     * ignored. The top screen then gets onResume().
     */
    public final void showNotify() {
        try {
            setFullScreenMode(true);
        } catch (Exception e) {
        }
        Screen currentScreen = ScreenStack.peek();
        if (currentScreen != null) {
            currentScreen.onResume();
        }
    }

    /**
     * Any exception during drawing is printed and the rest of the frame is skipped, so a single
     * bad layer does not crash the paint thread.
     */
    public final void paint(Graphics g) {
        try {
            drawFrame(g);
            if (ScreenStack.peek() != null) {
                ScreenStack.peek().paint(g);
            }
            drawTitle(g);
            drawInfo(g);
            drawPageBar(g);
            drawMenu(g);
            if (loading) {
                drawLoader(g);
            } else if (messageVisible) {
                drawMessage(g);
            }
            drawSoftKeys(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Box height is lines * lineHeight plus a gap above each line and one below the last, e.g. 3
     * lines of 14 px with 4 px spacing give 42 + 16 = 58 px. Box and text are both centred on the
     * screen.
     */
    private void drawMessage(Graphics g) {
        if (messageText != null && !messageText.equals("")) {
            String[] lines = TextWrapper.wrapText(messageText, messageFont, messageBoxWidth - 2 * messagePadding);
            int boxWidth = messageBoxWidth;
            int lineHeight = messageFont.getHeight();
            int boxHeight = lines.length * lineHeight + lineSpacing * (lines.length + 1);
            int boxX = screenWidth / 2 - boxWidth / 2;
            int boxY = screenHeight / 2 - boxHeight / 2;
            int bgColor = 15200761;
            int borderColor = 5019348;
            // Types 0 to 2 pick a background and border colour pair; any other type keeps the type
            // 0 colours from the initial values.
            switch (messageType) {
                case 0:
                    bgColor = 15200761;
                    borderColor = 5019348;
                    break;
                case 1:
                    bgColor = 16773096;
                    borderColor = 15244168;
                    break;
                case 2:
                    bgColor = 16381671;
                    borderColor = 12496225;
            }
            // The whole screen is overlaid first so the box stands out from the content behind it.
            GraphicsUtil.fillTiled(g, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.drawBox(g, boxX, boxY, boxWidth, boxHeight, bgColor, borderColor);
            g.setColor(0);
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                g.setFont(messageFont);
                // Anchor 17 is TOP|HCENTER, so each line is centred horizontally, with its top
                // edge at the current y.
                g.drawString(lines[lineIndex], screenWidth / 2, boxY + lineSpacing, 17);
                boxY += messageFont.getHeight() + lineSpacing;
            }
        }
    }

    private void drawSoftKeys(Graphics g) {
        // The footer bar is drawn when at least one label is set. The left label uses anchor 20
        // (TOP|LEFT) at footerMargin, and the right one uses anchor 24 (TOP|RIGHT), measured
        // footerMargin in from the right edge.
        if (leftSoftKey != null || rightSoftKey != null) {
            g.setColor(5142945);
            g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);

            if (leftSoftKey != null) {
                if (leftKeyHeld) {
                    g.setColor(1591156);
                    g.setFont(softKeyFont);
                    g.drawString(leftSoftKey, footerMargin, screenHeight - footerHeight + footerPadding, 20);
                } else {
                    g.setColor(16777215);
                    g.setFont(softKeyFont);
                    g.drawString(leftSoftKey, footerMargin, screenHeight - footerHeight + footerPadding, 20);
                }
            }
            if (rightSoftKey != null) {
                if (rightKeyHeld) {
                    g.setColor(1591156);
                    g.setFont(softKeyFont);
                    g.drawString(rightSoftKey, screenWidth - footerMargin, screenHeight - footerHeight + footerPadding, 24);
                } else {
                    g.setColor(16777215);
                    g.setFont(softKeyFont);
                    g.drawString(rightSoftKey, screenWidth - footerMargin, screenHeight - footerHeight + footerPadding, 24);
                }
            }
        }
    }

    /**
     * Clears the whole screen, then draws two nested rectangles around the body area between the
     * title bar height and the footer. The title bar height is used even when no title is shown.
     */
    private void drawFrame(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(15462644);
        g.drawRect(3, titleBarHeight, screenWidth - 7, screenHeight - titleBarHeight - footerHeight - 1);
        g.setColor(14344680);
        g.drawRect(4, titleBarHeight + 1, screenWidth - 9, screenHeight - titleBarHeight - footerHeight - 3);
    }

    private void drawTitle(Graphics g) {
        if (titleText != null) {
            g.setColor(1657205);
            g.fillRect(0, 0, screenWidth, titleBarHeight);
            g.setColor(16777215);
            g.setFont(titleFont);
            GraphicsUtil.drawOutlinedText(g, 991805, titleText, screenWidth / 2, titlePadding, 17);
        }
    }

    /**
     * Past the last page the cursor wraps to 1 and the window resets to the start. When the cursor
     * moves beyond the window's end, the window slides so the cursor becomes its last entry, e.g.
     * with 5 visible pages, a window of 1..5 and the cursor moving from 5 to 6, the window becomes
     * 2..6.
     */
    private void nextPage() {
        if (currentPage + 1 > pageCount) {
            currentPage = 1;
            firstVisiblePage = 1;
            lastVisiblePage = visiblePages;
        } else {
            currentPage += 1;
        }

        if (currentPage > lastVisiblePage) {
            firstVisiblePage = currentPage - (visiblePages - 1);
            lastVisiblePage = currentPage;
        }
    }

    /**
     * Before page 1 the cursor wraps to the last page and the window ends there, e.g. 12 pages
     * with 5 visible give a window of 8..12. When the cursor moves before the window's start, the
     * window slides so the cursor becomes its first entry.
     */
    private void previousPage() {
        if (currentPage - 1 < 1) {
            currentPage = pageCount;
            firstVisiblePage = currentPage - (visiblePages - 1);
            lastVisiblePage = currentPage;
        } else {
            currentPage -= 1;
        }

        if (currentPage < firstVisiblePage) {
            firstVisiblePage = currentPage;
            lastVisiblePage = currentPage + (visiblePages - 1);
        }
    }

    /**
     * Counts how many fixed-width slots (pattern width + 4 px) fit within screenWidth - 20, e.g.
     * with 18 px slots on a 240 px screen, 12 slots fit (216 px). A count of 0 leaves visiblePages
     * at 0 and a window of 1..0, so no numbers are drawn. The cursor and window restart at page 1.
     */
    public final void setPageCount(int pageCount) {
        int totalPageBarWidth = 0;
        this.pageCount = pageCount;
        visiblePages = 0;
        pageNumberPattern = "00";

        if (pageCount / 100000 > 0) {
            pageNumberPattern = "000000";
        } else if (pageCount / 10000 > 0) {
            pageNumberPattern = "00000";
        } else if (pageCount / 1000 > 0) {
            pageNumberPattern = "0000";
        } else if (pageCount / 100 > 0) {
            pageNumberPattern = "000";
        } else if (pageCount / 10 > 0) {
            pageNumberPattern = "00";
        }

        for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
            totalPageBarWidth += selectedPageFont.stringWidth(pageNumberPattern) + 4;
            if (totalPageBarWidth <= screenWidth - 20) {
                visiblePages++;
            } else {
                break;
            }
        }

        currentPage = 1;
        firstVisiblePage = 1;
        lastVisiblePage = visiblePages;
    }

    /**
     * Repeats the nextPage() step until the cursor reaches page, so it only moves forward; a
     * target at or below the cursor changes nothing.
     */
    public final void goToPage(int page) {
        while (currentPage < page) {
            if (currentPage + 1 > pageCount) {
                currentPage = 1;
                firstVisiblePage = 1;
                lastVisiblePage = visiblePages;
            } else {
                currentPage += 1;
            }

            if (currentPage > lastVisiblePage) {
                firstVisiblePage = currentPage - (visiblePages - 1);
                lastVisiblePage = currentPage;
            }
        }
    }

    private void drawPageBar(Graphics g) {
        Screen currentScreen = ScreenStack.peek();
        if (currentScreen == null) {
            return;
        }
        // The bar is skipped entirely for a locked screen, but the clip is still reset below.
        if (!currentScreen.locked) {
            int selectedPage = currentScreen.currentPage;
            int pageBarY = getHeaderHeight();

            GraphicsUtil.drawBox(g, 4, pageBarY, screenWidth - 9, pageBarHeight, 16777215, 4548238);

            g.setColor(4548238);

            // Clips drawing to the area between 10 px from either edge, so numbers that do not fit
            // are cut off rather than drawn over the frame.
            g.setClip(10, pageBarY, screenWidth - 20, pageBarHeight);

            int pageX = 10;
            // A "<" marker shows that pages exist before the window, and a ">" marker below shows
            // that pages exist after it.
            if (firstVisiblePage != 1) {
                g.setColor(4548238);
                g.setFont(pageFont);
                g.drawString("<", 10, pageBarY + 1, 20);
                pageX += pageFont.stringWidth("<") + 4;
            }
            
            for (int page = firstVisiblePage; page <= lastVisiblePage; page++) {
                // The selector cursor gets a filled background with white text, but only while
                // page selection is active.
                if (currentPage == page && pageSelecting) {
                    g.setColor(4548238);
                    g.fillRect(pageX - 2, pageBarY + 3, selectedPageFont.stringWidth("" + page) + 4, pageBarHeight - 6);
                    g.setColor(16777215);
                } else {
                    g.setColor(4548238);
                }

                // The page the screen is actually showing is drawn in the underlined accent font,
                // whether or not the selector is active.
                if (selectedPage == page) {
                    g.setFont(selectedPageFont);
                    g.drawString("" + page, pageX, pageBarY + 1, 20);
                } else {
                    g.setFont(pageFont);
                    g.drawString("" + page, pageX, pageBarY + 1, 20);
                }

                pageX += pageFont.stringWidth(pageNumberPattern) + 4;
            }
            
            if (lastVisiblePage != pageCount) {
                g.setColor(4548238);
                g.setFont(pageFont);
                g.drawString(">", pageX, pageBarY + 1, 20);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawInfo(Graphics g) {
        if (infoText != null) {
            g.setColor(15722169);
            g.fillRect(5, infoY, infoWidth, infoHeight);

            // Clips to the strip's inner area from x = 9, so scrolling text is hidden outside the
            // strip while run() moves infoX.
            g.setClip(9, infoY, infoWidth - 8, infoHeight);
            g.setColor(0);
            g.setFont(bodyFont);
            g.drawString(infoText, infoX, infoY + 1, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * The dot animation advances by one step only when at least frameInterval ms have passed since
     * the last step. The frame counts 0, 1, ... 6 and then goes back to 0, and only frames 1 to 5
     * light a dot.
     */
    private void drawLoader(Graphics g) {
        GraphicsUtil.fillTiled(g, 0, 0, screenWidth, screenHeight);

        int loaderBoxX = screenWidth / 2 - loaderBoxWidth / 2;
        int loaderBoxY = screenHeight / 2 - loaderBoxHeight / 2;

        GraphicsUtil.drawBox(g, loaderBoxX, loaderBoxY, loaderBoxWidth, loaderBoxHeight, 16777215, 5142945);

        g.setColor(2840698);
        g.setFont(largeFont);
        String loadingText = "\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410";
        g.drawString(loadingText.toUpperCase(), screenWidth / 2, loaderBoxY + 12, 17);

        if (System.currentTimeMillis() - lastFrameTime >= frameInterval) {
            if (loaderFrame > loaderFrameCount) {
                loaderFrame = 0;
            } else {
                loaderFrame++;
            }
            lastFrameTime = System.currentTimeMillis();
        }

        // Starts the dot row at the box centre minus half the row width, so the row is centred in
        // the box.
        int dotX = loaderBoxX + (loaderBoxWidth / 2) - ((loaderFrameCount * loaderDotWidth + (loaderFrameCount - 1) * loaderDotGap) / 2);
        int dotY = loaderBoxY + loaderBoxHeight - 12 - loaderDotHeight;

        for (int frameIndex = 1; frameIndex <= loaderFrameCount; frameIndex++) {
            if (frameIndex == loaderFrame) {
                g.drawImage(ImageRegistry.getImage(ImageRegistry.LOADING_DOT), dotX, dotY, 20);
            } else {
                g.setColor(10795727);
                g.fillRect(dotX, dotY, loaderDotWidth, loaderDotHeight);
            }
            dotX += loaderDotGap + loaderDotWidth;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Covers the screen, fills the panel background, lets the ScrollPanel draw the items, then
     * draws the double border last so the items cannot cover it.
     */
    private void drawMenu(Graphics g) {
        if (menuOpen) {
            GraphicsUtil.fillTiled(g, 0, 0, screenWidth, screenHeight);
            int menuX = scrollMenu.x;
            int menuY = scrollMenu.y;
            int menuWidth = scrollMenu.width;
            int menuHeight = scrollMenu.height;

            g.setColor(16777215);
            g.fillRect(menuX, menuY, menuWidth, menuHeight);

            scrollMenu.paint(g);

            g.setColor(5019348);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.drawRect(menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2);
        }
    }

    public final void run() {
        do {
            try {
                // Blocks on this object's monitor until resume() or stop() calls notify(). The
                // flag is read under the monitor, so a notify cannot fall between check and wait.
                synchronized (this) {
                    if (paused) {
                        wait();
                    }
                }

                if (infoVisible) {
                    if (infoScrolling) {
                        // Moves the text 10 px left per tick. Once its right end reaches x = 9,
                        // the clip's left edge, it restarts at 5 + infoWidth, e.g. 235 px when
                        // infoWidth is 230.
                        if (infoX + infoTextWidth <= 9) {
                            infoX = 5 + infoWidth;
                        } else {
                            infoX -= 10;
                        }
                    }
                }

                if (autoRefreshOn) {
                    // lastAutoTime starts at 0, so the first check after enabling fires at once.
                    // After that, the top screen's onAutoRefresh() is called about every autoInterval
                    // ms.
                    if (System.currentTimeMillis() - lastAutoTime >= autoInterval) {
                        ScreenStack.peek().onAutoRefresh();
                        lastAutoTime = System.currentTimeMillis();
                    }
                }

                // Requests a frame each tick; together with the 150 ms sleep this sets the rate of
                // scrolling, refresh checks and loader animation.
                repaint();

                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (!stopped);
        // Runs once stop() has set stopped and the current tick has finished.
        midlet.notifyDestroyed();
    }

    /**
     * Only sets the flag; the loop sees it at the top of its next tick and then waits.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * paused is cleared before notifying, so a loop that is waiting wakes up, finishes one more
     * tick and then exits because stopped is true.
     */
    public final void stop() {
        paused = false;
        stopped = true;
        synchronized (this) {
            notify();
        }
    }

    public final void resume() {
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Returns null if the popup menu has never been built.
     */
    private TextLabel getSelectedItem() {
        if (scrollMenu != null) {
            return (TextLabel) scrollMenu.getSelected();
        }
        return null;
    }

    public final void keyPressed(int keyCode) {
        // Presses only record held state; every action happens in keyReleased(). keyHeld is set
        // even while input is locked.
        keyHeld = true;
        if (inputLocked) {
            return;
        }
        // Map keypad digits and device keys onto navigation/soft key codes
        if (keyMapEnabled) {
            // Resulting codes: 2 or up gives -1, 8 or down gives -2, 4 or left gives -3, 6 or
            // right gives -4, 5 or fire gives -5, 1 or the left soft key gives -6, and 3 or the
            // right soft key gives -7.
            if (keyCode == Canvas.KEY_NUM2 || keyCode == KeyCodes.keyUp) {
                keyCode = -1;
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == KeyCodes.keyDown) {
                keyCode = -2;
            } else if (keyCode == Canvas.KEY_NUM6 || keyCode == KeyCodes.keyRight) {
                keyCode = -4;
            } else if (keyCode == Canvas.KEY_NUM4 || keyCode == KeyCodes.keyLeft) {
                keyCode = -3;
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyFire) {
                keyCode = -5;
            } else if (keyCode == Canvas.KEY_NUM1 || keyCode == KeyCodes.keyLeftSoft) {
                keyCode = -6;
            } else if (keyCode == Canvas.KEY_NUM3 || keyCode == KeyCodes.keyRightSoft) {
                keyCode = -7;
            } else if (keyCode == KeyCodes.keyStar) {
                keyCode = Canvas.KEY_STAR;
            } else if (keyCode == KeyCodes.keyHash) {
                keyCode = Canvas.KEY_POUND;
            }
        }

        if (keyCode == -6) {
            if (!leftKeyHeld) {
                leftKeyHeld = true;
            }
        }

        if (keyCode == -7) {
            if (!rightKeyHeld) {
                rightKeyHeld = true;
            }
        }
    }

    /**
     * The mapped code is offered in order to the popup menu, then to the page selector, and last
     * to the top screen's handleKey(); the first one that consumes it returns early.
     */
    public final void keyReleased(int keyCode) {
        if (keyHeld) {
            keyHeld = false;
            if (inputLocked) {
                return;
            }
            // Map keypad digits and device keys onto navigation/soft key codes
            if (keyMapEnabled) {
                if (keyCode == Canvas.KEY_NUM2 || keyCode == KeyCodes.keyUp) {
                    keyCode = -1;
                } else if (keyCode == Canvas.KEY_NUM8 || keyCode == KeyCodes.keyDown) {
                    keyCode = -2;
                } else if (keyCode == Canvas.KEY_NUM6 || keyCode == KeyCodes.keyRight) {
                    keyCode = -4;
                } else if (keyCode == Canvas.KEY_NUM4 || keyCode == KeyCodes.keyLeft) {
                    keyCode = -3;
                } else if (keyCode == Canvas.KEY_NUM5 || keyCode == KeyCodes.keyFire) {
                    keyCode = -5;
                } else if (keyCode == Canvas.KEY_NUM1 || keyCode == KeyCodes.keyLeftSoft) {
                    keyCode = -6;
                } else if (keyCode == Canvas.KEY_NUM3 || keyCode == KeyCodes.keyRightSoft) {
                    keyCode = -7;
                } else if (keyCode == KeyCodes.keyStar) {
                    keyCode = Canvas.KEY_STAR;
                } else if (keyCode == KeyCodes.keyHash) {
                    keyCode = Canvas.KEY_POUND;
                }
            }
            if (keyCode == -6) {
                if (leftKeyHeld) {
                    leftKeyHeld = false;
                }
            }
            if (keyCode == -7) {
                if (rightKeyHeld) {
                    rightKeyHeld = false;
                }
            }

            // The popup menu only works for screens that implement CommandListener2, and only
            // while no message is shown.
            if (ScreenStack.peek() instanceof CommandListener2 && !messageVisible) {
                if (keyCode == -6) {
                    if (!menuOpen) {
                        // Left soft with the menu closed builds it from the screen's items. For
                        // example, three 20 px items need 66 px; with a 320 px screen and a 20 px
                        // footer the limit is 140 px, so the menu fits, scrolling is turned off
                        // and the height is 66. The width is the widest item's fullWidth, capped
                        // at screenWidth - 16.
                        menuItems = ScreenStack.peek().getItems();
                        int totalItemsHeight = 0;
                        int maxItemWidth = 0;
                        for (int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
                            totalItemsHeight += menuItems[itemIndex].height + 2;
                            maxItemWidth = Math.max(maxItemWidth, menuItems[itemIndex].fullWidth);
                            maxItemWidth = Math.min(maxItemWidth, screenWidth - 16);
                        }
                        boolean fitsOnScreen = false;
                        if (totalItemsHeight <= screenHeight / 2 - footerHeight) {
                            fitsOnScreen = true;
                        }
                        int menuHeight = Math.min(totalItemsHeight, screenHeight / 2 - footerHeight);
                        for (int itemIndex = 0; itemIndex < menuItems.length; itemIndex++) {
                            if (fitsOnScreen) {
                                menuItems[itemIndex].setMaxWidth(maxItemWidth);
                            } else {
                                // When the items do not fit, each one is limited to 4 px less than
                                // the panel width, and the panel scrolls.
                                menuItems[itemIndex].setMaxWidth(maxItemWidth - 4);
                            }
                        }
                        // The panel sits at x = 0 with its bottom edge at getBodyHeight(),
                        // directly above the footer.
                        scrollMenu = new ScrollPanel(0, getBodyHeight() - menuHeight, maxItemWidth, menuHeight, 2, menuItems);
                        if (fitsOnScreen) {
                            scrollMenu.disableScroll();
                        }
                        // The current labels are saved before the menu's own pair replaces them;
                        // every branch that closes the menu puts them back.
                        savedLeftKey = leftSoftKey;
                        savedRightKey = rightSoftKey;
                        setSoftKeys("\u041e\u041a", "\u041e\u0422\u041c\u0415\u041d\u0410");
                        menuOpen = true;
                        // Opening the menu cancels any page selection in progress.
                        pageSelecting = false;
                        return;
                    } else {
                        // Left soft with the menu open confirms the choice: it restores the
                        // labels, closes the menu and passes the selected item to onCommand. Fire
                        // does the same below, while right soft closes the menu without a command.
                        CommandListener2 commandListener = (CommandListener2) ScreenStack.peek();
                        setSoftKeys(savedLeftKey, savedRightKey);
                        menuOpen = false;
                        commandListener.onCommand(getSelectedItem());
                        return;
                    }
                } else if (keyCode == -5) {
                    if (menuOpen) {
                        CommandListener2 commandListener = (CommandListener2) ScreenStack.peek();
                        setSoftKeys(savedLeftKey, savedRightKey);
                        menuOpen = false;
                        commandListener.onCommand(getSelectedItem());
                        return;
                    }
                } else if (keyCode == -7) {
                    if (menuOpen) {
                        setSoftKeys(savedLeftKey, savedRightKey);
                        menuOpen = false;
                        return;
                    }
                } else if (keyCode == -2 || keyCode == -1) {
                    if (menuOpen) {
                        scrollMenu.onKeyAction(keyCode);
                        return;
                    }
                }
            }

            // Cases fall through on purpose. When page selection is off, -4, -3 and -5 each drop
            // through to default, which only reacts to star, so arrows and fire go on to the
            // screen. Star toggles selection, and turning it on copies the screen's page into the
            // cursor.
            if (!ScreenStack.peek().locked) {
                switch (keyCode) {
                    case -4:
                        if (pageSelecting) {
                            nextPage();
                            return;
                        }
                    case -3:
                        if (pageSelecting) {
                            previousPage();
                            return;
                        }
                    case -5:
                        if (pageSelecting) {
                            // Fire confirms the cursor as the screen's page and leaves selection
                            // mode.
                            ScreenStack.peek().setCurrentPage(currentPage);
                            pageSelecting = false;
                            return;
                        }
                    default:
                        if (keyCode == Canvas.KEY_STAR) {
                            pageSelecting = !pageSelecting;
                            if (pageSelecting) {
                                currentPage = ScreenStack.peek().currentPage;
                            }
                            return;
                        }
                }
                // While page selection is on, every other key is swallowed here.
                if (pageSelecting) {
                    return;
                }
            }
            // Gets every key not consumed above; for a locked screen that means every key, since
            // page selection is skipped.
            ScreenStack.peek().handleKey(keyCode);
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLocked) {
            return;
        }
        ScreenStack.peek();
    }

    /**
     * Turning loading on closes the popup menu, clears the soft keys and locks input. Turning it
     * off only unlocks input and brings back neither the keys nor the menu.
     */
    public final void setLoading(boolean on) {
        loading = on;
        if (loading) {
            menuOpen = false;
            setSoftKeys(null, null);
            inputLocked = true;
        } else {
            inputLocked = false;
        }
    }

    /**
     * Reads the MIDlet-Version attribute from the application descriptor or manifest;
     * getAppProperty returns null if it is not defined.
     */
    public final String getAppVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Hands the URL to the platform through platformRequest; a ConnectionNotFoundException is
     * printed and not passed on.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
