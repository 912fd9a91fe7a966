/*
 * Shows one message as scrolling text (sender, recipient, date and body) beside a photo icon, with
 * one button chosen by whether the message was received. The constructor builds the text, sets up
 * the layout and scroll bar in setup, and starts a worker thread that loads the photo by its URL,
 * places it in the icon and relays the text out. Up and down move the view by 40 pixels through
 * scrollBy, which also places the thumb. onHide and dispose set closed and drop the worker, and
 * onResume starts a new one.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public final class MessageScreen extends Screen implements CommandListener2,
		RecordWriter, Runnable {
	private TextLabel answerButton;
	private TextLabel moreButton;
	private Font font;
	private TextLayout textBox;
	private int scrollOffset;
	private int scrollStep;

	private int viewTop;
	private int viewBottom;
	private static int margin;
	private static int defaultStep;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int thumbHeight;
	private int thumbY;
	private boolean scrollable;
	private String title;
	private MessageItem message;
	private LoadingIcon photoView;
	private Thread worker;
	private boolean closed;

	public MessageScreen(MessageItem message) {
		answerButton = new TextLabel("Ответить");
		moreButton = new TextLabel("Ещё одно");
		font = M2CMidlet.getCanvas().textFont;
		viewTop = -1;
		viewBottom = -1;
		barX = -1;
		barY = -1;
		barWidth = -1;
		barHeight = -1;
		thumbHeight = -1;
		thumbY = -1;
		scrollable = false;
		photoView = null;
		closed = false;
		M2CMidlet.getCanvas().inputLocked = true;
		title = "ПРОСМОТР СООБЩЕНИЯ";
		M2CMidlet.getCanvas().setTitle(title);
		M2CMidlet.getCanvas().setInfoText(null);
		M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
		this.message = message;

		// The date, the sender and the recipient are taken from the item.
		String formattedTime = DateFormatter.format(message.date);
		String from = message.senderName;

		// The literal "я" on either side is replaced by the grammatical form that fits after "От
		// кого:" and "Кому:".
		if (from.equals("я"))
			from = "меня";

		String to = message.recipientName;

		if (to.equals("я"))
			to = "мне";

		String content = new StringBuffer().append("От кого: ").append(from).append("\n")
			.append("Кому:").append(" ").append(to).append("\n")
			.append("Дата:").append(" ").append(formattedTime).append("\n")
			.append("Сообщение:").append(" ").append(message.text).append(
					"\n \n \n \n \n \n \n \n").toString();

		// The photo is the sender's avatar when enabled and the recipient's otherwise. Without
		// loadAvatars, an empty icon is used.
		if (M2CMidlet.getCanvas().loadAvatars) {
			if (message.enabled) {
				photoView = new LoadingIcon(null, message.senderAvatar,
						message.senderAvatar);
				photoView.startAnimation();
			} else {
				photoView = new LoadingIcon(null, message.recipientAvatar,
						message.recipientAvatar);
				photoView.startAnimation();
			}
		} else {
			photoView = new LoadingIcon(null, "", "");
			photoView.setImage(null);
		}

		setup(content, photoView);
		updateButtons();
		worker = new Thread(this);
		worker.start();
		M2CMidlet.getCanvas().setLoading(false);
		M2CMidlet.getCanvas().inputLocked = false;
	}

	private void updateButtons() {
		// Received messages offer a reply to their sender; others offer another message to the
		// same recipient, through onCommand.
		if (message.received) {
			addItem(answerButton);
		} else {
			addItem(moreButton);
		}

	}

	private void setup(String content, LoadingIcon photoHandler) {
		textBox = new TextLayout(font, content, photoHandler);
		textBox.setAvailableWidth(PagedCanvas.screenWidth);
		scrollStep = defaultStep;
		viewTop = M2CMidlet.getCanvas().getHeaderHeight() + margin;
		viewBottom = PagedCanvas.getBodyHeight() - margin;
		// A negative offset of -viewTop makes paint draw the text starting exactly at viewTop.
		scrollOffset = -viewTop;
		scrollBy(0);

		int d = viewBottom - viewTop;
		int h = textBox.getContentHeight();
		// The bar appears only when the overflow is at least one step: with a 200-pixel view, 500
		// pixels of text and a step of 40, (500 - 200) / 40 = 7.
		int y = (h - d) / scrollStep;

		if (y > 0) {
			scrollable = true;
			barWidth = 4;
			barHeight = viewBottom - viewTop;
			barX = PagedCanvas.screenWidth - barWidth - 1;
			barY = viewTop;
			int chunks = (textBox.getContentHeight() - barHeight) / scrollStep;
			// Since barHeight equals the view height, chunks equals y and is at least 1; in the
			// example the thumb is 200 / 7 = 28 pixels, then kept between 5 and barHeight - 10.
			thumbHeight = barHeight / chunks;
			thumbY = barY;
			if (thumbHeight < 5)
				thumbHeight = 5;

			if (thumbHeight > barHeight - 10)
				thumbHeight = barHeight - 10;
		}
	}

	private void drawScrollbar(Graphics g) {
		if (!scrollable)
			return;
		g.setColor(14803425);
		g.fillRect(barX, barY, barWidth, barHeight);
		g.setColor(1394034);
		g.fillRect(barX, thumbY, barWidth, thumbHeight);
	}

	public final void paint(Graphics g) {
		// Text is clipped to the band between header and body bottom; the clip is reset afterwards
		// so later drawing covers the whole screen.
		g.setClip(0, viewTop, PagedCanvas.screenWidth, viewBottom - viewTop + 1);
		textBox.paint(g, 0, -scrollOffset);
		drawScrollbar(g);
		g.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
	}

	private void scrollBy(int n) {
		if (!scrollable) {
			return;
		}
		// The new offset is clamped: at or below 0 it returns to -viewTop with the thumb at the
		// top, and at or past content height minus viewBottom it stops there with the thumb at the
		// bottom.
		int temp = scrollOffset + n;
		int j = textBox.getContentHeight() - viewBottom;

		if (temp <= 0) {
			temp = -viewTop;
			thumbY = barY;
		} else if (temp >= j) {
			temp = j;
			thumbY = (barY + barHeight) - thumbHeight;
		} else {
			// In between, the thumb moves in proportion: with bar 200, thumb 28, content 500 and
			// offset 150, it sits (172 × 150) / 300 = 86 pixels below barY.
			thumbY = barY
					+ Math.abs((barHeight - thumbHeight) * temp
							/ (textBox.getContentHeight() - barHeight));
		}
		if (temp == scrollOffset) {
			return;
		}
		scrollOffset = temp;
	}

	public final void handleKey(int key) {
		switch (key) {
		case -1: // вверх
			scrollBy(-scrollStep);
			break;

		case -2: // вниз
			scrollBy(scrollStep);
			break;
		case -6: // левая софт-клавиша
			if (M2CMidlet.getCanvas().messageVisible) {
				M2CMidlet.getCanvas().hideMessage();
				M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
			}
			break;
		case -7: // правая софт-клавиша
			ScreenStack.pop();
			break;
		}
	}

	/**
	 * Restarts the worker only if onHide or dispose cleared it.
	 */
	public final void onResume() {
		M2CMidlet.getCanvas().setLoading(false);
		M2CMidlet.getCanvas().setTitle(title);
		M2CMidlet.getCanvas().setInfoText(null);
		if (!M2CMidlet.getCanvas().messageVisible
				&& !M2CMidlet.getCanvas().loading)
			M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
		closed = false;
		if (worker == null) {
			worker = new Thread(this);
			worker.start();
		}
	}

	public final void dispose() {
		closed = true;
		answerButton = null;
		moreButton = null;
		font = null;
		title = null;
		message = null;
		photoView = null;
		textBox = null;
		worker = null;
		System.gc();
	}

	public final void onHide() {
		closed = true;
		worker = null;
	}

	private void openCompose() {
		M2CMidlet.getCanvas().setLoading(true);
		// Writes a new message to the recipient of the shown one.
		ComposeScreen messageDialog = new ComposeScreen(message.recipientName,
				message.recipientId, 0);
		ScreenStack.push(messageDialog);
	}

	private void openReply() {
		M2CMidlet.getCanvas().setLoading(true);
		// Replies go to the sender of the shown message.
		ComposeScreen messageDialog = new ComposeScreen(message.senderName,
				message.senderId, 0);
		ScreenStack.push(messageDialog);
	}

	/**
	 * answerButton (own messages) goes to openReply, and moreButton goes to openCompose.
	 */
	public final void onCommand(TextLabel button) {
		if (button == answerButton) {
			openReply();
		} else if (button == moreButton) {
			openCompose();
		}
	}

	public final void onAutoRefresh() {

	}

	public final void writeBytes(NetworkRequest request, byte[] body) {

	}

	public final void writeString(NetworkRequest request, String body) {
		M2CMidlet.getCanvas().showMessage(body, "ОК", null, 1);
	}

	public final void run() {
		try {
			// closed is rechecked between steps so a hidden or disposed screen stops before
			// touching the fields that dispose clears; only an icon whose animation was started
			// gets an image loaded.
			if (photoView == null)
				return;
			if (closed)
				return;
			if (!photoView.animating)
				return;
			if (closed)
				return;
			String url = photoView.url;
			if (closed)
				return;
			Image image = NetworkThread.loadImage(url);
			if (closed)
				return;
			photoView.setImage(image);
			if (closed)
				return;
			if (textBox != null)
				textBox.relayout();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	static {
		margin = 1;
		defaultStep = 40;
	}

}
