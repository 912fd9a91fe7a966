/*
 * Lets the user write a comment for a photo: a scrolling form holds a caption and a text field,
 * the left soft key sends the text and the right one cancels or closes. Sending URL-encodes the
 * text into a GET request carrying the user id, the parent id and the session id, queued on the
 * shared network thread with tag 1 and this screen as its writer. writeBytes then closes the
 * screen and reports through the canvas whether the JSON reply's ok value was 1. Key handling
 * depends on the canvas's shared loading and messageVisible flags.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Это экран добавления комментария
*/
public final class CommentScreen extends Screen implements RecordWriter {
	private TextLabel2 caption; // Заголовок
	private UITextField inputField; // Текстовое поле ввода коммента

	private String parentId; // id фотки, к которой надо прикрепить коммент
	private ScrollPanel form;
	private Font font;

	public CommentScreen(String parentId) {
		form = null;
		font = M2CMidlet.getCanvas().textFont;
		// Input stays locked while the form is built and is released at the end of the
		// constructor.
		M2CMidlet.getCanvas().inputLocked = true;
		M2CMidlet.getCanvas().setTitle("НОВЫЙ КОММЕНТ");
		M2CMidlet.getCanvas().setInfoText(null);
		M2CMidlet.getCanvas().setSoftKeys("", "");
		this.parentId = parentId;
		buildForm();
		// An open message dialog keeps the cleared soft keys; its dismissal in handleKey restores
		// them.
		if (!M2CMidlet.getCanvas().messageVisible)
			M2CMidlet.getCanvas().setSoftKeys("ОК", "ОТМЕНА");
		M2CMidlet.getCanvas().setLoading(false);
		M2CMidlet.getCanvas().inputLocked = false;
	}

	private void buildForm() {
		caption = new TextLabel2("Ваш Коммент:", font, 2840698);
		inputField = new UITextField("Ваш Коммент:", 10, 5, font, 0);
		inputField.limitWidth((int) (PagedCanvas.screenWidth * 0.9));

		int top = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
		// The panel starts one spacing below the header and ends one spacing above the body's
		// bottom.
		int height = PagedCanvas.getBodyHeight() - PagedCanvas.defaultSpacing - top;
		form = new ScrollPanel(10, top, PagedCanvas.screenWidth - 10, height, 7, new ListItem[] {
				caption, inputField });
	}

	public final void dispose() {
		caption = null;
		inputField = null;
		parentId = null;
		form = null;
		font = null;
		System.gc();
	}

	public final void handleKey(int key) {
		switch (key) {
		case -2: // вниз
		case -4: // вправо
		case -1: // вверх
		case -3: // влево
			if (M2CMidlet.getCanvas().loading)
				return;
			if (form != null)
				form.onKeyAction(key);
			break;

		case -5: // центральная клавиша
			// The field opens its own input screen only when it, not the caption, is selected.
			if (form.getSelected() instanceof UITextField) {
				UITextField textBox = (UITextField) form.getSelected();
				textBox.showScreen();
			}
			break;

		case -6: // левая софт-клавиша
			if (M2CMidlet.getCanvas().loading)
				return;
			if (M2CMidlet.getCanvas().messageVisible) {
				M2CMidlet.getCanvas().hideMessage();
				M2CMidlet.getCanvas().setSoftKeys("ОК", "ОТМЕНА");
				return;
			} else {
				submitComment();
			}
			break;

		case -7: // правая софт-клавиша
			if (M2CMidlet.getCanvas().loading) {
				cancelRequest();
			} else {
				ScreenStack.pop();
			}
			break;
		}
	}

	private void submitComment() {
		// Null or empty text shows an error and sends nothing; whitespace-only text passes this
		// check.
		if (inputField.text == null || inputField.text.equals("")) {
			M2CMidlet.getCanvas().showMessage(
					"Пустой коммент недопустим", "ОК",
					null, 1);
			return;
		}

		String comment = UrlEncoder
				.encode(inputField.text);

		MultipartRequest request = new MultipartRequest();
		request.url =  new StringBuffer().append("http://userapi.com/data?act=add_photos_comments&id=").append(
				Settings.getUserId()).append("&message=").append(
				comment).append("&parent=").append(
				parentId).append("&sid=").append(
				Settings.getSessionId()).toString();
		request.method = "GET";
		// Tag 1 is what writeBytes checks to recognise this reply.
		NetworkRequest task = new NetworkRequest(request, this, 1);
		M2CMidlet.getNetworkThread().enqueue(task);
	}

	private void cancelRequest() {
		M2CMidlet.getNetworkThread().cancel(this);
		M2CMidlet.getCanvas().setSoftKeys("ОК", "ОТМЕНА");
	}

	public final void paint(Graphics g) {
		if (form != null)
			form.paint(g);
	}

	public final void onHide() {

	}

	public final void onResume() {
		M2CMidlet.getCanvas().setTitle("НОВЫЙ КОММЕНТ");
		M2CMidlet.getCanvas().setInfoText(null);
		if (!M2CMidlet.getCanvas().messageVisible
				&& !M2CMidlet.getCanvas().loading)
			M2CMidlet.getCanvas().setSoftKeys("ОК", "ОТМЕНА");
	}

	public final void writeString(NetworkRequest request, String body) {
		M2CMidlet.getCanvas().showMessage(body, "ОК", null, 1);
	}

	public final void writeBytes(NetworkRequest request, byte[] body) {
		try {
			if (request.tag != 1)
				return;
			String response = new String(body);
			JsonObject json = null;
			try {
				json = new JsonObject(response);
				// The form is closed as soon as the reply parses, before ok is checked, so both
				// outcomes return to the previous screen.
				ScreenStack.pop();

				if (json.get("ok").toString().equals("1")) {
					M2CMidlet.getCanvas().showMessage(
							"Коммент добавлен", "ОК",
							null, 0);
					return;
				} else {
					M2CMidlet.getCanvas().showMessage("Невозможно добавить коммент",
							"ОК", null, 1);
					return;
				}
			} catch (JsonException exception) {
				exception.printStackTrace();
				ScreenStack.pop();
				M2CMidlet.getCanvas().showMessage(
						"Неизвесный ответ сервера", "ОК",
						null, 1);
				return;
			}
		} catch (Exception e) {
			// Any other exception is only printed and shows no message.
			e.printStackTrace();
		}
	}

	public final void onAutoRefresh() {

	}

}
