/*
 * Builds a compose form with recipient and message fields, then sends the typed text as a GET
 * request through the shared network thread. Replies come back through the RecordWriter callbacks,
 * and the request tag selects the handling: tag 1 is a send result, and tag 2 is a friend list
 * that is handed to a pushed ResponseParser screen. The fields mode, peerId and friendsMode are
 * set during construction and later choose the request URL, the titles and what the fire key does.
 * The constructor must build the form before it sets the recipient.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * A screen for composing a private message or a wall post.
 */
public final class ComposeScreen extends Screen implements RecordWriter {

	/**
	 * Holds the four items in display order; it is null before buildForm and after dispose, so
	 * paint and the arrow keys check it.
	 */
	private ScrollPanel form;
	private TextLabel2 recipientLabel, messageLabel;
	private UITextField recipientField, messageField;
	
	private String peerId, prefillText, timestamp;	// recipient id, recipient name shown in the field, timestamp

    // 0 = message, 1 = wall post
    private int mode;

    /**
     * The canvas text font, shared by every label and field in the form.
     */
    private Font font;

    // recipient field opens the friend list on fire
    private boolean friendsMode;
	
	/**
	 * composeMode 0 or 1 is kept as given, and 2 becomes 0 with friendsMode on; initText is shown
	 * in the recipient field and targetId becomes peerId.
	 */
	public ComposeScreen(String initText, String targetId, int composeMode) {
        form = null;
        timestamp = null;
        friendsMode = false;
        
        font = M2CMidlet.getCanvas().textFont;
        
		// Input stays locked for the whole setup and is released on the last line.
		M2CMidlet.getCanvas().inputLocked = true;

		mode = composeMode;
		timestamp = null;
		
		switch (mode) {
			case 0:
				M2CMidlet.getCanvas().setTitle("\u041d\u041e\u0412\u041e\u0415 \u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415");
				break;
			case 1:
				M2CMidlet.getCanvas().setTitle("\u041d\u041e\u0412\u0410\u042f \u0417\u0410\u041f\u0418\u0421\u042c");
				break;
			case 2:
				// message whose recipient is picked from the friend list
				M2CMidlet.getCanvas().setTitle("\u041d\u041e\u0412\u041e\u0415 \u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415");
				// Mode 2 never survives construction, which is why onResume and sendMessage handle
				// only 0 and 1.
				mode = 0;
                friendsMode = true;
				break;
			default:
				break;
		}
		
		M2CMidlet.getCanvas().setInfoText(null);
		
		// Soft keys are cleared here and given their labels only when no message overlay is
		// showing; the send key restores them once the overlay is dismissed.
		M2CMidlet.getCanvas().setSoftKeys("", "");

		// Must run before setRecipient, which writes into recipientField.
		buildForm();
		
		setRecipient(initText, targetId);

		if (!M2CMidlet.getCanvas().messageVisible)
			M2CMidlet.getCanvas().setSoftKeys("\u041e\u0422\u041f\u0420\u0410\u0412\u0418\u0422\u042c", "\u041e\u0422\u041c\u0415\u041d\u0410");
		M2CMidlet.getCanvas().setLoading(false);
		
		M2CMidlet.getCanvas().inputLocked = false;
	}
	
	/**
	 * Example with header height 30, spacing 4, body height 300 and screen width 240: the panel
	 * starts at y = 38, maxY = 292, the panel height is 254, and each field is limited to 216
	 * pixels.
	 */
	private void buildForm() {
		int y, maxY;

        recipientLabel = new TextLabel2("\u041a\u043e\u043c\u0443:", font, 0x2b587a);
        recipientField = new UITextField("\u041a\u043e\u043c\u0443:", 10, 1, font, 0);
        recipientField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
        messageLabel = new TextLabel2("\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435:", font, 0x2b587a);
        messageField = new UITextField("\u0422\u0435\u043a\u0441\u0442 \u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f:", 10, 5, font, 0);
        messageField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));

        y = M2CMidlet.getCanvas().getHeaderHeight() + 2 * PagedCanvas.defaultSpacing;
        maxY = M2CMidlet.getCanvas().getBodyHeight() - 2 * PagedCanvas.defaultSpacing;

        form = new ScrollPanel(10, y, PagedCanvas.screenWidth - 10, maxY - y, 7,
                new ListItem[] {
                    recipientLabel, recipientField, messageLabel, messageField
                });
	}

    /**
     * Replaces both the id used for sending and the text shown in the recipient field.
     */
    public void setRecipient(String title, String peerId) {
        this.peerId = peerId;
        this.prefillText = title;

        recipientField.text = prefillText;
    }

	/**
	 * After this, paint draws nothing because form is null.
	 */
	public void dispose() {
		peerId = null;
		prefillText = null;
		timestamp = null;
		
		font = null;
		recipientLabel = null;
		recipientField = null;
		messageLabel = null;
		messageField = null;
		form = null;
		
		System.gc();
	}
	
	/**
	 * Only the soft keys, fire and arrows are handled; fire on an item that is not a text field
	 * does nothing.
	 */
	public void handleKey(int keycode) {
		switch (keycode) {
			case -7:
				// right soft key: cancel
				if (M2CMidlet.getCanvas().loading) {
					cancelRequest();
					return;
				}
				ScreenStack.pop();
				return;
			case -6:
				// left soft key: send
				if (M2CMidlet.getCanvas().loading)
					return;
				// With a message visible, the first send press only dismisses it and restores the
				// labels; a second press sends.
				if (M2CMidlet.getCanvas().messageVisible) {
					M2CMidlet.getCanvas().hideMessage();
					M2CMidlet.getCanvas().setSoftKeys("\u041e\u0422\u041f\u0420\u0410\u0412\u0418\u0422\u042c", "\u041e\u0422\u041c\u0415\u041d\u0410");
					return;
				}
				sendMessage();
				return;
			case -5:
				// fire
                if (form.getSelected() instanceof UITextField) {
                    if (form.getSelected() == recipientField) {
                        if (friendsMode) {
                            requestFriends();
                        }
                    } else {
                        ((UITextField)form.getSelected()).showScreen();
                    }
                    return;
                }
                break;
			case -4:
			case -3:
			case -2:
			case -1:
				// arrow keys
				if (M2CMidlet.getCanvas().loading)
					return;
				if (form != null)
					form.onKeyAction(keycode);
				return;
			default:
				break;
		}
	}
	
	/**
	 * Requests the full friend list by asking for entries 0 to Integer.MAX_VALUE; tag 2 sends the
	 * reply to the second branch of writeBytes.
	 */
	private void requestFriends() {
	    MultipartRequest hr = new MultipartRequest();
        hr.url = "http://userapi.com/data?act=friends_mutual&from=0&to="
                + Integer.MAX_VALUE + "&id=" + Settings.getUserId()
                + "&sid=" + Settings.getSessionId();
        hr.method = "GET";

        // This task feeds the response to this screen
        NetworkRequest nt = new NetworkRequest(hr, this, 2);

        M2CMidlet.getNetworkThread().enqueue(nt);
    }

	/**
	 * Checks the input, URL-encodes the text and picks act=add_message for mode 0 or act=add_wall
	 * for mode 1; the ts parameter is added only when timestamp is non-empty.
	 */
	private void sendMessage() {
		// Both checks show a message and return before any network work is queued.
		if (messageField.text == null || messageField.text.equals("")) {
			M2CMidlet.getCanvas().showMessage("\u041f\u0443\u0441\u0442\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435", "\u041e\u041a", null,
					1);
			return;
		}
		if (peerId == null || peerId.equals("")) {
			M2CMidlet.getCanvas().showMessage("\u0414\u043e\u0431\u0430\u0432\u044c\u0442\u0435 \u0430\u0434\u0440\u0435\u0441\u0430\u0442\u0430", "\u041e\u041a", null,
					1);
			return;
		}
		
		// Encoding keeps characters such as & or spaces in the text from breaking the query
		// string.
		String sentString = UrlEncoder.encode(messageField.text);

		MultipartRequest hr = new MultipartRequest();
		String requestUrl = null;
		switch (mode) {
			case 0:
				if (timestamp != null && timestamp.length() > 0)
					requestUrl = "http://userapi.com/data?act=add_message&id=" + peerId
							+ "&ts=" + timestamp + "&message=" + sentString
							+ "&sid=" + Settings.getSessionId();
				else 
					requestUrl = "http://userapi.com/data?act=add_message&id=" + peerId
							+ "&message=" + sentString 
							+ "&sid=" + Settings.getSessionId();
				break;
			case 1:
				if (timestamp != null && timestamp.length() > 0)
					requestUrl = "http://userapi.com/data?act=add_wall&id=" + peerId
							+ "&ts=" + timestamp + "&message=" + sentString 
							+ "&sid=" + Settings.getSessionId();
				else
					requestUrl = "http://userapi.com/data?act=add_wall&id=" + peerId
							+ "&message=" + sentString
							+ "&sid=" + Settings.getSessionId();
				break;
			default:
				break;
		}

		hr.url = requestUrl;
		hr.method = "GET";

		// This task feeds the response to this screen
		NetworkRequest nt = new NetworkRequest(hr, this, 1);

		M2CMidlet.getNetworkThread().enqueue(nt);
	}

	/**
	 * Removes the queued work owned by this screen and puts back the send and cancel labels.
	 */
	private void cancelRequest() {
		M2CMidlet.getNetworkThread().cancel(this);
		
		M2CMidlet.getCanvas().setSoftKeys("\u041e\u0422\u041f\u0420\u0410\u0412\u0418\u0422\u042c", "\u041e\u0422\u041c\u0415\u041d\u0410");
	}

	public void paint(Graphics g) {
		if (form != null)
			form.paint(g);
	}

	public void onHide() {
		System.gc();
	}

	/**
	 * Soft keys are reset only when neither a message nor a load is active, so labels that belong
	 * to those states are not overwritten.
	 */
	public void onResume() {
		switch (mode) {
			case 0:
				M2CMidlet.getCanvas().setTitle("\u041d\u041e\u0412\u041e\u0415 \u0421\u041e\u041e\u0411\u0429\u0415\u041d\u0418\u0415");
				break;
			case 1:
				M2CMidlet.getCanvas().setTitle("\u041d\u041e\u0412\u0410\u042f \u0417\u0410\u041f\u0418\u0421\u042c");
				break;
			default:
				break;
		}
		M2CMidlet.getCanvas().setInfoText(null);
		if (!M2CMidlet.getCanvas().messageVisible
				&& !M2CMidlet.getCanvas().loading)
			M2CMidlet.getCanvas().setSoftKeys("\u041e\u0422\u041f\u0420\u0410\u0412\u0418\u0422\u042c", "\u041e\u0422\u041c\u0415\u041d\u0410");
	}

	/**
	 * For a tag 1 request, any string except one specific server text counts as success: the
	 * screen is popped and a confirmation is shown for the current mode. Anything else, including
	 * every tag 2 string, is shown as an error.
	 */
	public void writeString(NetworkRequest task, String message) {
		if ((task.tag == 1) &&
				(!message.equals("\u041e\u043f\u0435\u0440\u0430\u0446\u0438\u044f \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u0430 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u043c\u0438 \u043f\u0440\u0438\u0432\u0430\u0442\u043d\u043e\u0441\u0442\u0438"))) {

			ScreenStack.pop();

			switch (mode) {
				case 0:
					M2CMidlet.getCanvas().showMessage("Сообщение отправлено", "\u041e\u041a", null,
							0);
					break;
				case 1:
					M2CMidlet.getCanvas().showMessage("Запись добавлена", "\u041e\u041a", null,
							0);
					break;
				default:
					break;
			}

		} else {
			M2CMidlet.getCanvas()
					.showMessage(message, "\u041e\u041a", null, 1);
		}
	}

	public void writeBytes(NetworkRequest task, byte[] result) {

		try {
			if (task.tag == 1) {

				// Decodes the bytes with the platform default charset.
				String r = new String(result);

				JsonObject parser = null;

				try {
					parser = new JsonObject(r);

					// The screen is popped before "ok" is checked, so both the success and the
					// failure messages appear over the previous screen.
					ScreenStack.pop();

					if (parser.get("ok").toString().equals("1")) {

						switch (mode) {
							case 0:
								M2CMidlet.getCanvas().showMessage("Сообщение отправлено", "\u041e\u041a", null,
										0);
								break;
							case 1:
								M2CMidlet.getCanvas().showMessage("Запись добавлена", "\u041e\u041a", null,
										0);
								break;
							default:
								break;
						}

					} else {

						switch (mode) {
							case 0:
								M2CMidlet.getCanvas().showMessage("Невозможно отправить сообщение", "\u041e\u041a", null,
										1);
								break;
							case 1:
								M2CMidlet.getCanvas().showMessage("Невозможно добавить запись", "\u041e\u041a", null,
										1);
								break;
							default:
								break;
						}

					}
				} catch (JsonException e) {

					// A reply that does not parse also closes the screen and shows the same
					// unknown-response message in both modes.
					ScreenStack.pop();

					switch (mode) {
						case 0:
							M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "\u041e\u041a", null,
									1);
							break;
						case 1:
							M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "\u041e\u041a", null,
									1);
							break;
						default:
							break;
					}
				}

			} else if (task.tag == 2) {
				// Loading is switched on before the parser screen is pushed with this screen as
				// its writer.
				M2CMidlet.getCanvas().setLoading(true);

				ResponseParser dlg = new ResponseParser(result, this);
                ScreenStack.push(dlg);
			}

		} catch (Exception e) {
			// Any other failure in either branch is only printed, and the screen is left as it is.
			e.printStackTrace();
		}
	}

	/**
	 * Nothing on this screen refreshes on its own.
	 */
	public void onAutoRefresh() {
	}
    
}
