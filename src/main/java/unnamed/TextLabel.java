/*
 * Draws a focusable one-line text button whose size is the text width and font height, each plus 8
 * pixels of padding. setMaxWidth cuts the shown text with an ellipsis to fit a narrower width, and
 * a selected label gets a box drawn 2 pixels inside its bounds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class TextLabel extends ListItem {
	private String originalText;
	private String displayText;
	private Font font;
	// The width of the whole text; setMaxWidth changes width, never this.
	final int fullWidth;

	public TextLabel(String text) {
		originalText = text;
		font = M2CMidlet.getCanvas().textFont;
		displayText = text;
		fullWidth = font.stringWidth(text) + 8;
		super.setSize(fullWidth, font.getHeight() + 8);
		super.setFocused(true);
	}

	public final void setMaxWidth(int width) {
		displayText = TextWrapper.ellipsize(originalText, font, width - 8);
		super.setSize(width, font.getHeight() + 8);
	}

	public final void paint(Graphics g) {
		if (selected)
			GraphicsUtil.drawBox(g, super.x + 2, super.y + 2, width - 4,
					height - 4, 14344680, 13291993);

		g.setColor(2840698);
		g.setFont(font);
		g.drawString(displayText, super.x + 4, super.y + 4, 20);
	}
}
