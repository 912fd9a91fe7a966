/*
 * Shows a one-line row with a grey label in the left half and a value in the right half, each cut
 * down with TextWrapper.ellipsize to fit half the width. The value is first turned into plain text
 * and kept whole in fullValue, which open shows together with the title on a ScrollableTextScreen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class KeyValueItem extends ListItem {
    private String title;
    private String valueText;
    private String labelText;
    private Font font;
    private String fullValue;

    public KeyValueItem(String title, String label, String value, Font f) {
        this.fullValue = HtmlUtil.toPlainText(value);
        this.title = title;
        this.valueText = value;
        this.labelText = label;
        this.font = f;
        // Width is 85% of the screen, and the height argument is ignored because setSize uses the
        // font height. setSize also replaces the raw valueText set above with the ellipsized plain
        // text.
        this.setSize((int)(PagedCanvas.screenWidth * 0.85), -1);
        super.setFocused(true);
        super.selected = false;
    }

    public final void open() {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new ScrollableTextScreen("", this.title + "\n\n" + this.fullValue + "\n\n\n\n", null));
    }

    public final void setSize(int width, int height) {
        super.setSize(width, this.font.getHeight());
        this.valueText = TextWrapper.ellipsize(this.fullValue, this.font, width / 2);
        // The label leaves room for the colon appended next, so label and colon together stay
        // within half the width.
        this.labelText = TextWrapper.ellipsize(this.labelText, this.font, width / 2 - this.font.charWidth(':'));
        this.labelText = this.labelText + ":";
    }

    public final void paint(Graphics g) {
        if (super.selected) {
            GraphicsUtil.drawBox(g, super.x - 3, super.y - 3, super.width + 6, super.height + 6, 16777215, 1394034);
        }

        g.setColor(8421504);
        g.setFont(this.font);
        g.drawString(this.labelText, super.x, super.y, 20);
        g.setColor(3564430);
        // The value starts at the horizontal middle of the item.
        g.drawString(this.valueText, super.x + super.width / 2, super.y, 20);
    }

    /**
     * Unlike the constructor, the new value is stored as given, without plain-text conversion, and
     * open shows it that way.
     */
    public final void setValue(String value) {
        this.fullValue = value;
        this.valueText = TextWrapper.ellipsize(value, this.font, super.width / 2);
    }
}
