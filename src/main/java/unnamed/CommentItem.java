/*
 * Represents one comment as a list row: an avatar icon, the author's name and a single ellipsized
 * line of the comment's plain text, drawn in a box whose background marks deleted comments and
 * whose frame marks selection. The constructor measures the fonts and the icon and fixes the row
 * size. openDialog turns the stored body into plain text and pushes a scrolling screen with the
 * name, time, text and the loading photo.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public final class CommentItem extends ListItem {
	private String timestamp;
	private String body;
	private String authorName; //имя автора коммента
	private String photoKey; // адрес картинки для экрана просмотра
	private Image avatar; // иконка комментария
	private Font nameFont;
	private Font textFont;

	/**
	 * Rows take 90 percent of the screen width; for a 240-pixel screen that is 216.
	 */
	private static final int itemWidth = (int) (PagedCanvas.screenWidth * 0.9);
	// Высота айтема данного типа
	private static int itemHeight;

	private String nameLine = null;
	private String textLine = null;

	public String authorId;

	public String commentId;

	public boolean deleted;

	public CommentItem(String commentId, String timestamp, String body,
			String authorId, String authorName, String photoKey) {
		nameFont = M2CMidlet.getCanvas().largeFont;
		textFont = M2CMidlet.getCanvas().textFont;
		deleted = false;

		this.commentId = commentId;
		this.timestamp = timestamp;
		// body and authorName must be non-null, since trim is called on them.
		this.body = body.trim();
		this.authorId = authorId;
		this.authorName = MojibakeFixer.fixUtf8Mojibake(authorName.trim());
		this.photoKey = photoKey;

		avatar = ImageRegistry.getImage(ImageRegistry.COMMENT);
		// The height is static and shared by all rows, recomputed on each construction: 2 pixels
		// above, between and below two text lines, for example 2+16+2+14+2 = 36, then raised to
		// the icon height plus 16 if that is larger.
		itemHeight = 2 + nameFont.getHeight() + 2 + textFont.getHeight() + 2;

		itemHeight = Math.max(avatar.getHeight() + 16, itemHeight);
		// Text space is the row width minus the icon and its 4-pixel gap and 8 pixels of padding;
		// with 216 and a 24-pixel icon that is 180.
		nameLine = TextWrapper.ellipsize(this.authorName, nameFont, itemWidth
				- (avatar.getWidth() + 4) - 8);
		textLine = TextWrapper.ellipsize(HtmlUtil.toPlainText(this.body), textFont,
				itemWidth - (avatar.getWidth() + 4) - 8);
		this.textLine = MojibakeFixer.fixUtf8Mojibake(this.textLine);
		setFocused(true);
		super.setSize(itemWidth, itemHeight);
	}

	// Открывает экран просмотра комментария
	public final void openDialog() {
		M2CMidlet.getCanvas().setLoading(true);
		// The body field is overwritten with its plain-text form here.
		this.body = MojibakeFixer.fixUtf8Mojibake(HtmlUtil.toPlainText(body));
		String formattedTime = DateFormatter.format(this.timestamp);
		LoadingIcon photo = new LoadingIcon("", photoKey, photoKey);

		// With loadAvatars the photo starts loading; otherwise the icon is shown with no image.
		if (M2CMidlet.getCanvas().loadAvatars)
			photo.startAnimation();
		else
			photo.setImage(null);
		ScrollableTextScreen dialog = new ScrollableTextScreen(
				"ПРОСМОТР КОММЕНТА",
				new StringBuffer().append(authorName).append("\n\n").append(formattedTime).append(
						"\n\n").append(body).append("\n\n\n\n").toString(),
				photo);

		ScreenStack.push(dialog);
	}

	public final void paint(Graphics g) {
		int left = super.x;
		int top = super.y;
		int width = super.width;
		int height = super.height;
		int frameColor = selected ? 1394034 : 14344936;
		if (deleted)
			g.setColor(16710372);
		else
			g.setColor(15200761);

		g.fillRect(left, top, width, height);

		g.setColor(frameColor);
		g.drawRect(left, top, width, height);
		g.drawRect(left + 1, top + 1, width - 2, height - 2);

		// Нарисуем картинку
		int imgX = left + 4;
		int imgY = top + 8;
		if (avatar != null) {
			// The icon is centred vertically but never drawn above top + 8.
			imgY = Math.max(imgY, (super.height - avatar.getHeight()) / 2 + top);
			g.drawImage(avatar, imgX, imgY, 20);
		}

		// Текстовый блок
		int textX = left + 4 + avatar.getWidth() + 4;
		int nameY = top + 2;

		// Deleted comments keep the author line but replace the text line with a fixed notice.
		if (deleted) {
			g.setColor(1394034);
			g.setFont(nameFont);
			g.drawString(nameLine, textX, nameY, 20);
			nameY += nameFont.getHeight() + 2;
			g.setColor(9472081);
			g.setFont(textFont);
			g.drawString("Коммент удален", textX, nameY, 20);
		} else {
			g.setColor(1394034);
			g.setFont(nameFont);
			g.drawString(nameLine, textX, nameY, 20);

			nameY += nameFont.getHeight() + 2;
			g.setColor(0);
			g.setFont(textFont);
			g.drawString(textLine, textX, nameY, 20);
		}
	}
}
