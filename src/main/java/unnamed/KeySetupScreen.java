/*
 * Walks the user through pressing nine keys in turn, records the code each press produces, and
 * saves them on request. The stage field drives the flow: 0 shows the intro, 1..9 each capture one
 * key, and 10 waits for save. After every step, layoutScrollbar puts the next prompt on top of a
 * growing log, rebuilds the text layout and resets scrolling to the top. The left soft key (-6)
 * first asks whether to save and then whether to exit; the right one (-7) leaves the screen or
 * closes a message.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class KeySetupScreen extends Screen {
    private Font font = M2CMidlet.getCanvas().textFont;
    private TextLayout layout;
    /**
     * This holds the negated y at which the layout is painted. It starts at -topY so that the
     * first line sits just under the header.
     */
    private int scrollOffset;
    private int scrollStep;
    private int topY = -1;
    private int bottomY = -1;
    private static int margin = 1;
    private static int stepSize = 40;
    private int barX = -1;
    private int barY = -1;
    private int barWidth = -1;
    private int barHeight = -1;
    private int thumbHeight = -1;
    private int thumbY = -1;
    private boolean scrollable = false;
    /**
     * Integer.MAX_VALUE marks a key that has not been captured; saveSettings skips any key still
     * holding it.
     */
    private int keyUp = Integer.MAX_VALUE;
    private int keyDown = Integer.MAX_VALUE;
    private int keyLeft = Integer.MAX_VALUE;
    private int keyRight = Integer.MAX_VALUE;
    private int keyFire = Integer.MAX_VALUE;
    private int keyLeftSoft = Integer.MAX_VALUE;
    private int keyRightSoft = Integer.MAX_VALUE;
    private int keyStar = Integer.MAX_VALUE;
    private int keyHash = Integer.MAX_VALUE;
    private String log = "";
    /**
     * The stage runs from 0 to 10 and indexes prompts, which has eleven entries.
     */
    public int stage = 0;
    private static String[] prompts = {
        "Будет произведена настройка клавиш вашего телефона. Для запуска нажмите любую клавишу.",
        "Нажмите клавишу вверх:",
        "Нажмите клавишу вниз:",
        "Нажмите клавишу влево:",
        "Нажмите клавишу вправо:",
        "Нажмите клавишу OK:",
        "Нажмите левую софт клавишу:",
        "Нажмите правую софт клавишу:",
        "Нажмите клавишу *:",
        "Нажмите клавишу #:",
        "Настройка завершена. Для подтверждения нажмите СОХРАНИТЬ."
    };

    public KeySetupScreen() {
        // inputLocked is held across the canvas setup and the first prompt layout, and is cleared
        // once they are done.
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setInfoText(null);
        M2CMidlet.getCanvas().setTitle("НАСТРОЙКА КЛАВИШ");
        M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
        layoutScrollbar();
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().inputLocked = false;
    }

    /**
     * Puts the current stage's prompt on top of the log and resets scrolling to the top. Content is
     * scrollable only when it overflows the body by at least one 40-pixel step. With 200 visible
     * pixels, content of 250 gives (250-200)/40 = 1, but 230 gives 0.
     */
    private void layoutScrollbar() {
        // Prepending keeps the log newest-first, so the current prompt is always the top line.
        log = prompts[stage] + "\n" + log;
        layout = new TextLayout(font, log, null);
        layout.setAvailableWidth(PagedCanvas.screenWidth);
        scrollStep = stepSize;
        topY = M2CMidlet.getCanvas().getHeaderHeight() + margin;
        bottomY = PagedCanvas.getBodyHeight() - margin;
        scrollOffset = -topY;
        int totalScroll = (layout.getContentHeight() - (bottomY - topY)) / scrollStep;
        if (totalScroll > 0) {
            scrollable = true;
            barWidth = 4;
            barHeight = bottomY - topY;
            barX = PagedCanvas.screenWidth - barWidth - 1;
            barY = topY;
            // barHeight equals bottomY - topY, so steps equals totalScroll and is at least 1 here.
            // For example, a 200-pixel bar and 330 pixels of content give 3 steps and a 66-pixel
            // thumb.
            int steps = (layout.getContentHeight() - barHeight) / scrollStep;
            thumbHeight = barHeight / steps;
            thumbY = barY;
            // The thumb is clamped between 5 pixels and 10 pixels less than the bar height.
            if (thumbHeight < 5) thumbHeight = 5;
            int maxThumb = barHeight - 10;
            if (thumbHeight > maxThumb) thumbHeight = maxThumb;
        }
        // The offset was just set to -topY, so scrollBy(0) takes the top branch and parks the
        // thumb at the top of the bar.
        scrollBy(0);
    }

    private void drawScrollbar(Graphics g) {
        if (scrollable) {
            g.setColor(0xE1E1E1);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0x154572);
            g.fillRect(barX, thumbY, barWidth, thumbHeight);
        }
    }

    public final void paint(Graphics g) {
        // Painting is clipped to the body band from topY to bottomY, so scrolled text cannot draw
        // over the header; the full-screen clip is restored afterwards.
        g.setClip(0, topY, PagedCanvas.screenWidth, bottomY - topY + 1);
        layout.paint(g, 0, -scrollOffset);
        drawScrollbar(g);
        g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
    }

    private void scrollBy(int delta) {
        if (!scrollable) return;
        int newOffset = scrollOffset + delta;
        // At maxOffset the content's last line reaches bottomY, because the layout is painted at y
        // = -scrollOffset.
        int maxOffset = layout.getContentHeight() - bottomY;
        // Any offset at or below zero snaps back to -topY, the unscrolled position.
        if (newOffset <= 0) {
            newOffset = -topY;
            thumbY = barY;
        } else {
            if (newOffset >= maxOffset) {
                newOffset = maxOffset;
                thumbY = barY + barHeight - thumbHeight;
            } else {
                // The thumb moves in proportion to the offset. With a 200-pixel bar, a 66-pixel
                // thumb and 330 pixels of content, offset 65 gives 134*65/130 = 67 pixels down.
                thumbY = barY + Math.abs((barHeight - thumbHeight) * newOffset / (layout.getContentHeight() - barHeight));
            }
        }
        if (newOffset != scrollOffset) scrollOffset = newOffset;
    }

    // Stages 1..9 record the pressed key codes; stage 10 waits for save or back.
    public final void handleKey(int keyCode) {
        if (stage > 0 && stage < 10) {
            switch (stage) {
                case 1:
                    keyUp = keyCode;
                    // Each captured code is prepended as "Код:" plus the number; layoutScrollbar
                    // then adds the next prompt above it.
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 2:
                    keyDown = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 3:
                    keyLeft = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 4:
                    keyRight = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 5:
                    keyFire = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 6:
                    keyLeftSoft = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 7:
                    keyRightSoft = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 8:
                    keyStar = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    return;
                case 9:
                    keyHash = keyCode;
                    log = new StringBuffer().append("Код:").append(keyCode).append("\n").append(log).toString();
                    ++stage;
                    layoutScrollbar();
                    // The key map flag, cleared at stage 0 for the capture steps, is switched back
                    // on after the last key.
                    M2CMidlet.getCanvas().keyMapEnabled = true;
                    return;
            }
            return;
        }
        if (stage == 0) {
            // Any key at stage 0 only starts the capture; its own code is not recorded.
            M2CMidlet.getCanvas().keyMapEnabled = false;
            ++stage;
            layoutScrollbar();
            return;
        }
        // From stage 10 on, only codes -6 and -7 are handled, and every other key does nothing.
        switch (keyCode) {
            case -6:
                if (M2CMidlet.getCanvas().loading) return;
                // With no message showing, -6 opens the save question, but only at stage 10. With
                // a message showing, its text picks the action: the restart question exits, the
                // save question saves, and any other message is closed.
                if (!M2CMidlet.getCanvas().messageVisible) {
                    if (stage == 10) {
                        M2CMidlet.getCanvas().showMessage("Сохранить настройки?",
                                "ДА", "НЕТ", 2);
                    }
                    return;
                }
                if (M2CMidlet.getCanvas().messageText.equals("Требуется перезапуск приложения. Завершить приложение?")) {
                    M2CMidlet.exit();
                    return;
                } else if (M2CMidlet.getCanvas().messageText.equals("Сохранить настройки?")) {
                    saveSettings();
                    return;
                } else {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
                    return;
                }
            case -7:
                if (M2CMidlet.getCanvas().loading) return;
                // With no message showing, -7 pops this screen off the stack. With any message
                // showing, it closes the message and restores the soft key labels.
                if (!M2CMidlet.getCanvas().messageVisible) {
                    ScreenStack.pop();
                    return;
                } else if (M2CMidlet.getCanvas().messageText.equals("Требуется перезапуск приложения. Завершить приложение?")) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
                    return;
                } else {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("СОХРАНИТЬ", "НАЗАД");
                    return;
                }
        }
    }

    /**
     * Codes are stored in prompt order: keyUp goes to setting 10, through keyHash to setting 18. A
     * restart question follows.
     */
    private void saveSettings() {
        if (keyUp != Integer.MAX_VALUE) Settings.setKeyUp(keyUp);
        if (keyDown != Integer.MAX_VALUE) Settings.setKeyDown(keyDown);
        if (keyLeft != Integer.MAX_VALUE) Settings.setKeyLeft(keyLeft);
        if (keyRight != Integer.MAX_VALUE) Settings.setKeyRight(keyRight);
        if (keyFire != Integer.MAX_VALUE) Settings.setKeyFire(keyFire);
        if (keyLeftSoft != Integer.MAX_VALUE) Settings.setKeyLeftSoft(keyLeftSoft);
        if (keyRightSoft != Integer.MAX_VALUE) Settings.setKeyRightSoft(keyRightSoft);
        if (keyStar != Integer.MAX_VALUE) Settings.setKeyStar(keyStar);
        if (keyHash != Integer.MAX_VALUE) Settings.setKeyHash(keyHash);
        // Both soft-key branches match on this exact text, so that -6 exits the application and -7
        // dismisses the question.
        M2CMidlet.getCanvas().showMessage("Требуется перезапуск приложения. Завершить приложение?",
                "ДА", "НЕТ", 2);
    }

    /**
     * These lifecycle hooks do nothing for this screen.
     */
    public final void dispose() {}
    public final void onHide() {}
    public final void onResume() {}
    public final void onAutoRefresh() {}
}
