/*
 * A news-feed list row for one wall post. The constructor normalises the label strings, picks an
 * icon by kind, computes the row height and truncates the title and body to the width left beside
 * the icon. activate opens a text viewer for ordinary posts (kind 0) or opens altLabel as a URL
 * for kinds 1–4. paint draws the framed background, the icon, the title, and either the body or a
 * deleted notice.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

////////////////////////////////////////////////////////////
/// ПОСТ НА СТЕНЕ В ЛЕНТЕ НОВОСТЕЙ   ///////////////////////////////////
////////////////////////////////////////////////////////////
public final class WallPost extends ListItem {
	public String name;
	
	// дата публикации
	private String date;
	
	// текст записи
	private String body;
	
	// разновидность (1-фотки, 2-граффити, 3-видео, 4-аудио, 0-запись с обычным содержанием)
	private int kind;
	
	/**
	 * Used as the body line for kinds 1–4, already run through the mojibake fix.
	 */
	private String info;
	
	/**
	 * altLabel is the URL opened by activate for kinds 1–4.
	 */
	private String label, altLabel;
	
	public String author, headline;
	private String tag, flag;
	/**
	 * 90% of the screen width when the class loads, e.g. 240 gives 216.
	 */
	private static final int itemWidth = (int) (PagedCanvas.screenWidth * 0.9);
	/**
	 * Static, so each new post overwrites it. setSize reads it straight away, so each post keeps
	 * its own computed height.
	 */
	private static int itemHeight;
	private Font titleFont, bodyFont;
	// запись удалена
	public boolean deleted = false;
	
	private String titleText = null, bodyText = null;
	private Image icon;

	/**
	 * body, info, headline, label, altLabel, flag and cts are dereferenced, so none of them may be
	 * null.
	 */
	public WallPost(String name, String date, String body,
			int kind, String info, String label, String altLabel, String appId, String partInfo, String src, String author, String headline, String tag, String parseTime, String flag, String username, String cts, String pts, String imgTag, String access) {
		titleFont = M2CMidlet.getCanvas().largeFont;
		bodyFont = M2CMidlet.getCanvas().textFont;
		
		this.name = name;
		this.date = date;
		this.body = body.trim();
		this.kind = kind;
		this.info = MojibakeFixer.fixUtf8Mojibake(info.trim());
		this.label = label;
		this.altLabel = altLabel;
		// When only one label is empty it is filled from the other, so after these two steps both
		// are empty or both are set.
		if (this.label.length() == 0 && this.altLabel.length() > 0)
			this.label = this.altLabel;
		if (this.label.length() > 0 && this.altLabel.length() == 0)
			this.altLabel = this.label;
		this.author = author;
		this.headline = MojibakeFixer.fixUtf8Mojibake(headline.trim());
		this.tag = tag;
		this.flag = flag;
		this.flag.equals("1");
		MojibakeFixer.fixUtf8Mojibake(cts.trim());
		
		switch (this.kind) {
		case 0:
			this.icon = ImageRegistry.getImage(ImageRegistry.COMMENT);
			// 2 px margins around one title line and one body line, e.g. 2+16+2+14+2 = 36. It is
			// then raised to the icon height plus 16, so a 32 px icon gives max(48, 36) = 48.
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			// Text width is the row width minus the icon, its 4 px gap and 8 px more, e.g. 216 −
			// 36 − 8 = 172 for a 32 px icon.
			bodyText = TextWrapper
					.ellipsize(
							HtmlUtil.toPlainText(this.body),
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			// Only kind 0 and unknown kinds strip HTML from the body and fix it afterwards,
			// because info was already fixed at assignment.
			this.bodyText = MojibakeFixer.fixUtf8Mojibake(this.bodyText);
			break;
		case 1:
			this.icon = ImageRegistry.getImage(ImageRegistry.PHOTO);
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			bodyText = TextWrapper
					.ellipsize(
							this.info,
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			break;
		case 2:
			this.icon = ImageRegistry.getImage(ImageRegistry.GRAFFITI);
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			bodyText = TextWrapper
					.ellipsize(
							this.info,
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			break;
		case 3:
			this.icon = ImageRegistry.getImage(ImageRegistry.VIDEO);
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			bodyText = TextWrapper
					.ellipsize(
							this.info,
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			break;
		case 4:
			this.icon = ImageRegistry.getImage(ImageRegistry.AUDIO);
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			bodyText = TextWrapper
					.ellipsize(
							this.info,
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			break;
		// Unknown kinds look and behave in paint like kind 0, but activate does nothing for them.
		default:
			this.icon = ImageRegistry.getImage(ImageRegistry.COMMENT);
			itemHeight = 2
					+ titleFont.getHeight()
					+ 2
					+ this.bodyFont.getHeight()
					+ 2;
			itemHeight = Math.max(this.icon.getHeight() + 16,
					itemHeight);
			bodyText = TextWrapper
					.ellipsize(
							HtmlUtil.toPlainText(this.body),
							this.bodyFont,
							itemWidth
									- (this.icon.getWidth() + 4)
									- 8);
			this.bodyText = MojibakeFixer.fixUtf8Mojibake(this.bodyText);
		}

		// The title is cut to the same width as the body line.
		this.titleText = TextWrapper.ellipsize(this.headline,
				this.titleFont, itemWidth
						- (this.icon.getWidth() + 4) - 8);

		this.setFocused(true);
		super.setSize(itemWidth, itemHeight);
	}
	/**
	 * Any kind other than 0–4 does nothing.
	 */
	public final void activate() {
		switch (kind) {
		case 0: 
			M2CMidlet.getCanvas().setLoading(true);
			LoadingIcon icon = new LoadingIcon("", tag, tag);
			// The icon only animates with avatar loading on. Otherwise its image is cleared.
			if (M2CMidlet.getCanvas().loadAvatars) icon.startAnimation(); else icon.setImage(null);
			// Overwrites the body field, so a later activation converts the already plain text
			// again.
			body = MojibakeFixer.fixUtf8Mojibake(HtmlUtil.toPlainText(body));
			ScrollableTextScreen msg = new ScrollableTextScreen(
					"ПРОСМОТР СООБЩЕНИЯ", 
					headline + "\n"
							+ "\n"
							+ DateFormatter.format(date) + "\n"
							+ "\n"
							+ body
							+ "\n"
							+ "\n"
							+ "\n"
							+ "\n", icon);
			ScreenStack.push(msg);
			break;
		case 1: // фотографии
			M2CMidlet.getCanvas().openUrl(this.altLabel);
			break;
		case 2:
			M2CMidlet.getCanvas().openUrl(this.altLabel);
			break;
		case 3: // видео
			M2CMidlet.getCanvas().openUrl(this.altLabel);
			break;
		case 4: // аудио
			M2CMidlet.getCanvas().openUrl(this.altLabel);
			break;
		}
	}
	public final void paint(Graphics g) {
		int _x = super.x;
		int _y = super.y;
		int _w = super.width;
		int _h = super.height;
		// One pixel is added because drawRect covers width+1 by height+1 pixels.
		g.setClip(_x, _y, _w + 1, _h + 1);
		final int focusBordColor = super.selected ? 0x154572
				: 0xDAE2E8,
		focusBackColor = 0xFEFAE4, backColor = 0xE7F1F9;
		// Deleted posts use the lighter highlight background.
		if (deleted)
			g.setColor(focusBackColor);
		else
			g.setColor(backColor);
		g.fillRect(_x, _y, _w, _h);
		
		// draw borders
		g.setColor(focusBordColor);
		// Two nested rectangles make a 2 px frame.
		g.drawRect(_x, _y, _w, _h);
		g.drawRect(_x + 1, _y + 1, _w - 2, _h - 2);
		// draw image
		int imgX = _x + 4;
		int imgY = _y + 8;
		Image img = this.icon;
		if (img != null) {
			g.setClip(_x, _y, _w + 1, _h + 1);
			// Centres the icon vertically but never above 8 px from the top. With height 48 and a
			// 32 px icon, (48−32)/2 = 8.
			imgY = Math.max(imgY, (super.height - img.getHeight())
					/ 2 + _y);
			g.drawImage(img, imgX, imgY, Graphics.TOP | Graphics.LEFT);
		}
		// The right 4 px stay clipped so text can't overrun the frame.
		g.setClip(_x, _y, _w + 1 - 4, _h + 1);
		// Text starts 4 px after the icon, which sits 4 px in from the left.
		int textX = _x + 4 + img.getWidth() + 4;
		int textY = _y + 2;

		// draw name
		if (deleted) {
			g.setColor(0x154572);
			g.setFont(this.titleFont);
			g.drawString(this.titleText, textX, textY,
					Graphics.TOP | Graphics.LEFT);
			textY += (titleFont.getHeight() + 2);
			g.setColor(0x908851);
			g.setFont(this.bodyFont);
			g.drawString("Запись удалена", textX, textY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x154572);
			g.setFont(this.titleFont);
			g.drawString(this.titleText, textX, textY,
					Graphics.TOP | Graphics.LEFT);

			textY += titleFont.getHeight() + 2;
			g.setColor(0);
			g.setFont(this.bodyFont);
			g.drawString(this.bodyText, textX, textY,
					Graphics.TOP | Graphics.LEFT);
		}
		// The clip is reset to the whole screen for whatever draws next.
		g.setClip(0, 0, PagedCanvas.screenWidth,
				PagedCanvas.screenHeight);
	}
}
