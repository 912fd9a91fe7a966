/*
 * Lays a fixed array of list items out in a vertical column inside a clipped rectangle, scrolls
 * them by minStep pixels, and keeps one focusable item marked as selected. setItems and relayout
 * stack the items and derive contentHeight, the scroll step and the scrollbar thumb size. Key
 * codes reach selectPrevious and selectNext, which either move the selection to a visible
 * neighbour or change scrollOffset and then call moveItems and updateThumb. Selection is stored
 * twice: as selectedIndex and as the items' selected flags, which applySelection syncs and
 * getSelected reads. paint draws the items, then the scrollbar over them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * M2C: ScrollPanel
 *
 */
public final class ScrollPanel extends ListItem {
    private ListItem[] items = null;
    private int spacing = 0;
    private int scrollOffset = 0;
    private int selectedIndex = 0;
    private int contentHeight = 0;
    /**
     * Scroll step in pixels: the smallest item height plus spacing, capped at 40. It also sets the
     * number of steps used to size the thumb.
     */
    private int minStep = 40;
    private int barX = 0;
    private int barTop = 0;
    private int thumbHeight = 0;
    private int thumbTop = 0;
    private boolean scrollable = false;
    /**
     * 0 places items at the left edge and 1 centers each one horizontally; with any other value
     * the items keep their own x.
     */
    private int alignment = 0;

    /**
     * Initializes a new instance of the ScrollPanel class.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param width Width.
     * @param height Height.
     * @param aSpacing Item spacing.
     * @param aItems Items to add. 
     */
    public ScrollPanel(int x, int y, int width, int height, int aSpacing, ListItem[] aItems) {
        super();
        // Spacing, position and size are set before setItems, because it reads all of them to lay
        // the items out.
        setSpacing(aSpacing);
        setPosition(x, y);
        super.setSize(width, height);
        setItems(aItems);
    }

    /**
     * Sets item alignment.
     * @param aAlignment Alignment.
     */
    public final void setAlignment(int aAlignment) {
        alignment = aAlignment;
        relayout();
    }

    /**
     * Sets item spacing.
     * @param aSpacing Item spacing.
     */
    private void setSpacing(int aSpacing) {
        int a = aSpacing;
        // A spacing of at least 1 keeps minStep above zero even for zero-height items, so the
        // thumb sizing never divides by zero.
        if (aSpacing < 1) {
            a = 1;
        }
        spacing = a;
    }

    /**
     * Sets item collection.
     * @param aItems Item collection.
     */
    private void setItems(ListItem[] aItems) {
        try {
            // A null array fails here, before items is assigned. The catch below then shows an
            // error message, items stays null, and paint draws nothing.
            items = new ListItem[aItems.length];
            scrollOffset = 0;
            contentHeight = 0;
            int a = super.x;
            // Items are stacked downward from the panel top plus the offset, which is reset here.
            // contentHeight also counts the spacing after the last item.
            int b = scrollOffset + y;
            for (int i = 0; i < aItems.length; i++) {
                items[i] = aItems[i];
                if (alignment == 0) {
                    items[i].setPosition(super.x, b);
                } else if (alignment == 1) {
                    items[i].setPosition(a + (width / 2) - (items[i].width / 2), b);
                }
                contentHeight += aItems[i].height + spacing;
                b += aItems[i].height + spacing;
                minStep = Math.min(minStep, aItems[i].height + spacing);
            }
            if (height < contentHeight) {
                scrollable = true;
                barTop = y;
                // The 4-pixel bar sits 1 pixel inside the right edge.
                barX = super.x + width - 4 - 1;
                int o = contentHeight - height;
                // h is the number of minStep scrolls needed to reach the end. For example, height
                // 100, contentHeight 300 and minStep 40 give 200 / 40 = 5 steps and a 20-pixel
                // thumb.
                int h = o / minStep;
                if (h == 0) {
                    h = 1;
                }
                thumbHeight = height / h;
                thumbTop = barTop;
                // The thumb is then kept between 5 pixels and 10 pixels less than the panel
                // height.
                if (thumbHeight < 5) {
                    thumbHeight = 5;
                }
                if (thumbHeight > height - 10) {
                    thumbHeight = height - 10;
                }
            } else {
                scrollable = false;
            }
            // Marks the item at selectedIndex, initially 0, as selected if it is focusable.
            applySelection();
        } catch (Exception e) {
            e.printStackTrace();
            M2CMidlet.getCanvas().showMessage("Невозможно инициализировать панель скролинга", "ОК", null, 1);
        }
    }

    /**
     * Disables scrolling.
     */
    public final void disableScroll() {
        scrollable = false;
    }

    /**
     * Re-calculates and re-aligns items.
     */
    public final void relayout() {
        // Unlike setItems, this keeps the current scrollOffset while the content still needs it.
        // minStep never grows back.
        contentHeight = 0;
        int a = super.x;
        int b = scrollOffset + y;
        for (int i = 0; i < items.length; i++) {
            if (alignment == 0) {
                items[i].setPosition(super.x, b);
            } else if (alignment == 1) {
                items[i].setPosition(a + (width / 2) - (items[i].width / 2), b);
            }
            contentHeight += items[i].height + spacing;
            b += items[i].height + spacing;
            minStep = Math.min(minStep, items[i].height + spacing);
        }
        if (height < contentHeight) {
            scrollable = true;
            barTop = y;
            barX = super.x + width - 4 - 1;
            int o = contentHeight - height;
            int h = o / minStep;
            if (h == 0) {
                h = 1;
            }
            thumbHeight = height / h;
            thumbTop = barTop;
            if (thumbHeight < 5) {
                thumbHeight = 5;
            }
            if (thumbHeight > height - 10) {
                thumbHeight = height - 10;
            }
            // Repositions the thumb for the kept offset; setItems does not need this because it
            // resets the offset to 0.
            updateThumb();
        } else {
            scrollable = false;
        }
        // Content that shrank keeps no offset beyond its new overflow: the items are laid out
        // again from the nearest offset it allows, 0 once they all fit.
        if (-scrollOffset > Math.max(0, contentHeight - height)) {
            scrollOffset = -Math.max(0, contentHeight - height);
            // The recursive call lays the items out at the clamped offset. It stops after one
            // level because the offset then equals the allowed maximum.
            relayout();
        }
    }

    /**
     * Re-calculates scroll thumb position and size.
     */
    private void updateThumb() {
        if (scrollable) {
            // Thumb travel is proportional to scroll distance. With offset -100, overflow 200,
            // height 100 and thumb 20, the thumb top is barTop + 100 * 80 / 200 = barTop + 40; at
            // full offset its bottom meets the bar's bottom.
            thumbTop = barTop + ((Math.abs(scrollOffset) * (height - thumbHeight)) / (contentHeight - height));
        }
    }

    /**
     * Re-lay items.
     */
    private void moveItems() {
        // Only repositions items; contentHeight and the scrollbar geometry from the last layout
        // stay as they are.
        if (scrollable) {
            int a = super.x;
            int b = scrollOffset + y;
            for (int i = 0; i < items.length; i++) {
                if (alignment == 0) {
                    items[i].setPosition(super.x, b);
                } else if (alignment == 1) {
                    items[i].setPosition(a + (width / 2) - (items[i].width / 2), b);
                }
                b += items[i].height + spacing;
            }
        }
    }

    /**
     * Clears selection.
     */
    private void clearSelection() {
        for (int i = 0; i < items.length; i++) {
            // Only focusable items are cleared, since applySelection never selects any other kind.
            if (items[i] != null && items[i].focused) {
                items[i].selected = false;
            }
        }
    }

    /**
     * Applies current item selection.
     */
    private void applySelection() {
        clearSelection();
        // An out-of-range index leaves no item selected, and getSelected then returns null.
        if (selectedIndex >= 0 && selectedIndex < items.length) {
            if (items[selectedIndex] != null) {
                if (items[selectedIndex].focused) {
                    items[selectedIndex].selected = true;
                }
            }
        }
    }

    /**
     * Selects previous item.
     */
    private void selectPrevious() {
        try {
            if (scrollable) {
                boolean mustScroll = true;
                if (selectedIndex > 0) {
                    if (items[selectedIndex - 1] != null) {
                        // A previous item at least as tall as the panel can take the selection
                        // once its bottom reaches the panel top, and a shorter one only once its
                        // top edge is inside the panel. Otherwise the panel scrolls instead.
                        if (items[selectedIndex - 1].y + items[selectedIndex - 1].height >= y && items[selectedIndex - 1].height >= height) {
                            selectedIndex--;
                            mustScroll = false;
                        } else if (items[selectedIndex - 1].y >= y && items[selectedIndex - 1].height < height) {
                            selectedIndex--;
                            mustScroll = false;
                        }
                    }
                }
                if (mustScroll) {
                    // Scrolling up from the top wraps around to the bottom offset.
                    if (scrollOffset == 0) {
                        scrollOffset = -(contentHeight - height);
                    } else {
                        // A remaining offset smaller than one step snaps to 0, for example -30
                        // with minStep 40.
                        if (Math.abs(scrollOffset) < minStep) {
                            scrollOffset = 0;
                        } else {
                            scrollOffset += minStep;
                        }
                    }
                    moveItems();
                    updateThumb();
                    // At either end the selection jumps to the first or last item. In between, the
                    // visibility test is repeated against the moved items, so the selection may
                    // stay put while the panel scrolls.
                    if (scrollOffset == 0) {
                        selectedIndex = 0;
                    } else if (scrollOffset == -(contentHeight - height)) {
                        selectedIndex = items.length - 1;
                    } else if (selectedIndex > 0) {
                        if (items[selectedIndex - 1] != null) {
                            if (items[selectedIndex - 1].y + items[selectedIndex - 1].height >= y && items[selectedIndex - 1].height >= height) {
                                selectedIndex--;
                            } else if (items[selectedIndex - 1].y >= y && items[selectedIndex - 1].height < height) {
                                selectedIndex--;
                            }
                        }
                    }
                }
            } else {
                // Without scrolling, the selection simply wraps around the list.
                if (selectedIndex - 1 < 0) {
                    selectedIndex = items.length - 1;
                } else {
                    selectedIndex--;
                }
            }
            applySelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects next item.
     */
    private void selectNext() {
        try {
            if (scrollable) {
                boolean mustScroll = true;
                if (selectedIndex < items.length - 1) {
                    if (items[selectedIndex + 1] != null) {
                        // Mirrors selectPrevious: a tall next item qualifies once its top is
                        // within the panel's bottom edge, and a short one only when it fits
                        // entirely above that edge.
                        if (items[selectedIndex + 1].y <= y + height && items[selectedIndex + 1].height >= height) {
                            selectedIndex++;
                            mustScroll = false;
                        } else if (items[selectedIndex + 1].y + items[selectedIndex + 1].height <= y + height && items[selectedIndex + 1].height < height) {
                            selectedIndex++;
                            mustScroll = false;
                        }
                    }
                }
                if (mustScroll) {
                    // Scrolling down from the bottom offset wraps around to the top.
                    if (Math.abs(scrollOffset) == contentHeight - height) {
                        scrollOffset = 0;
                    } else {
                        // If less than one step of content remains below, the offset snaps to the
                        // end. With contentHeight 300, height 100 and offset -170, 30 pixels
                        // remain, which is under 40, so the offset becomes -200.
                        if (contentHeight - (Math.abs(scrollOffset) + height) < minStep) {
                            scrollOffset = -(contentHeight - height);
                        } else {
                            scrollOffset -= minStep;
                        }
                    }
                    moveItems();
                    updateThumb();
                    if (scrollOffset == 0) {
                        selectedIndex = 0;
                    } else if (scrollOffset == -(contentHeight - height)) {
                        selectedIndex = items.length - 1;
                    } else if (selectedIndex < items.length - 1) {
                        if (items[selectedIndex + 1] != null) {
                            if (items[selectedIndex + 1].y <= y + height && items[selectedIndex + 1].height >= height) {
                                selectedIndex++;
                            } else if (items[selectedIndex + 1].y + items[selectedIndex + 1].height <= y + height && items[selectedIndex + 1].height < height) {
                                selectedIndex++;
                            }
                        }
                    }
                }
            } else {
                if (selectedIndex + 1 > items.length - 1) {
                    selectedIndex = 0;
                } else {
                    selectedIndex++;
                }
            }
            applySelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets selected item.
     * @return Selected item.
     */
    public final ListItem getSelected() {
        // Returns the first selected item, or null if none is selected.
        ListItem a = null;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].selected) {
                a = items[i];
                break;
            }
        }
        return a;
    }

    /**
     * Paints the scrollbar.
     * @param g Graphics.
     */
    private void paintScrollbar(Graphics g) {
        if (scrollable) {
            g.setColor(0xe1e1e1);
            // The full-height track is drawn first and the thumb over it.
            g.fillRect(barX, barTop, 4, height);
            g.setColor(0x154572);
            g.fillRect(barX, thumbTop, 4, thumbHeight);
        }
    }

    /**
     * On key action: key code -1 selects the previous item, -2 the next one.
     * @param keyCode Key code.
     */
    public final void onKeyAction(int keyCode) {
        switch (keyCode) {
        case -2:
            selectNext();
            break;
        case -1:
            selectPrevious();
            break;
        default:
            break;
        }
    }

    /**
     * Paints the scrollpanel.
     * @param g Graphics.
     */
    public final void paint(Graphics g) {
        if (items != null) {
            // The clip is one pixel larger than the panel so its right and bottom border lines are
            // drawn, while items scrolled outside the panel are cut off.
            g.setClip(super.x, y, width + 1, height + 1);
            for (int i = 0; i < items.length; i++) {
                items[i].paint(g);
            }
            paintScrollbar(g);
            // Restores a full-screen clip for whatever is painted after the panel.
            g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
        }
    }
}
