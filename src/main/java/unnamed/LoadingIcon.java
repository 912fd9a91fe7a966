/*
 * Shows either a picture or a three-dot loading animation inside a bordered box, and opens its url
 * when activated. The constructor installs the broken-image placeholder through setImage.
 * startAnimation resizes the box to 60 by 60 and switches paint to the dots. A later setImage call
 * replaces the picture, resizes the box around it and stops the animation. paint advances the
 * frame from the clock itself, so the dots move only as often as the item is repainted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

/**
 * LoadingIcon.
 *
 */
public final class LoadingIcon extends ListItem {
    private Image image;
    public String caption;
    public String text;
    public String url;
    public boolean animating = false;
    private int frameCount = 3;
    private int frameIndex = 0;
    private long lastFrameTime = 0L;
    private long frameDelay = 100L;
    private int dotWidth = 15;
    private int dotHeight = 5;
    private int dotGap = 3;
    private int maxWidth;
    /**
     * setImage scales images wider than 85% of the screen width down to this width.
     */
    private static final int MAX_IMAGE_WIDTH = (int) (PagedCanvas.screenWidth * 0.85);

    /**
     * Initializes a new instance of the LoadingIcon class.
     * @param iCaption Caption.
     * @param iText Text.
     * @param iUrl URL.
     */
    public LoadingIcon(String iCaption, String iText, String iUrl) {
        super();
        caption = iCaption;
        text = iText;
        url = iUrl;
        maxWidth = MAX_IMAGE_WIDTH;
        setFocused(true);
        setImage(null);
    }

    /**
     * Paints the object.
     * @param g Graphics.
     */
    public final void paint(Graphics g) {
        int borderColor;
        if (selected) {
            borderColor = 0x154572;
        } else {
            borderColor = 0xdae2e8;
        }
        GraphicsUtil.drawBox(g, x, y, width, height, 0xffffff, borderColor);
        if (animating) {
            // frameIndex runs 1, 2, 3, 4 and back to 1, one step per frameDelay. At 4 no dot
            // matches, so one frame in each cycle shows all three dots plain.
            if ((System.currentTimeMillis() - lastFrameTime) >= frameDelay) {
                if (frameIndex > frameCount) {
                    frameIndex = 0;
                }
                lastFrameTime = System.currentTimeMillis();
                frameIndex++;
            }
            // Centers the dot row: 3 dots 15 wide with 3-pixel gaps make a 51-pixel row, so a
            // 60-wide box starts it at x + 30 - 25 = x + 5.
            int ox = x + (width / 2) - (((frameCount * dotWidth) + ((frameCount - 1) * dotGap)) / 2);
            // Dots sit 4 pixels above the bottom border.
            int oy = y + height - 4 - dotHeight;
            for (int i = 1; i <= frameCount; i++) {
                if (i == frameIndex) {
                    g.drawImage(ImageRegistry.getImage(ImageRegistry.LOADING_DOT), ox, oy, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xa4bacf);
                    g.fillRect(ox, oy, dotWidth, dotHeight);
                }
                ox += dotGap + dotWidth;
            }
        } else if (image != null) {
            int iw = image.getWidth();
            int ih = image.getHeight();
            // Centers the image but never closer than 4 pixels to the top or left border, matching
            // the 8 pixels of padding that setImage adds.
            int ox = Math.max(x + 4, x + ((width - iw) / 2));
            int oy = Math.max(y + 4, y + ((height - ih) / 2));
            g.drawImage(image, ox, oy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Starts animating.
     */
    public final void startAnimation() {
        super.setSize(60, 60);
        animating = true;
    }

    /**
     * Stops animating.
     */
    private void stopAnimation() {
        animating = false;
    }

    /**
     * Sets the image.
     * @param aImage Image.
     */
    public final void setImage(Image aImage) {
        if (aImage != null) {
            try {
                if (aImage.getWidth() > maxWidth) {
                    image = ImageScaler.scale(aImage, maxWidth);
                } else {
                    image = aImage;
                }
            } catch (Throwable e) {
                // If scaling fails, the previous image is kept; the constructor's placeholder
                // means image is already set when the size is taken below.
                e.printStackTrace();
            }
        } else {
            image = ImageRegistry.getImage(ImageRegistry.BROKEN);
        }
        super.setSize(image.getWidth() + 8, image.getHeight() + 8);
        stopAnimation();
    }

    /**
     * Happens on item action.
     */
    public final void onAction() {
        M2CMidlet.getCanvas().openUrl(url);
    }
}
