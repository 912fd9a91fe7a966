/*
 * Shows one page of up to 20 messages from the received or sent folder, built from a JSON server
 * response, with an options menu of actions on the selected message. The constructor parses the
 * response into MessageItem rows inside a ScrollPanel, sets the page bar and info line, then fills
 * the menu from what was parsed. Menu commands and keys enqueue network requests tagged with the
 * constants below, and writeBytes and writeString branch on that tag when the reply arrives. Page
 * and folder changes never update this screen in place: each such reply builds a fresh
 * MessageListScreen that replaces this one. The current page, the page-bar window and the message
 * hash live in fields shared by all these paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class MessageListScreen extends Screen implements CommandListener2, RecordWriter {


	/**
	 * Request tags stored in NetworkRequest.tag; writeBytes and writeString branch on them, so
	 * each value must stay distinct.
	 */
	private static final int PAGE = 1;
	private static final int INBOX = 2;
	private static final int SENT = 3;
	private static final int DELETE = 4;
	private static final int DIALOG = 6;
	private static final int FRIEND = 7;
	private static final int PROFILE = 5;



	/**
	 * Null when the response held no message rows or failed to parse; methods that read the
	 * selection either check it or are reached only through menu entries that addCommands adds
	 * once it exists.
	 */
	private ScrollPanel messageList;
	/**
	 * True for the received folder; it picks the title, the menu entries, the request action and
	 * which id a delete sends.
	 */
	private boolean incoming;
	/**
	 * Set while the delete confirmation dialog is up, so the next key -6 sends the delete and key
	 * -7 dismisses it.
	 */
	private boolean deleteConfirm = false;
	private boolean exitPending = false;
	/**
	 * Total messages in the folder from response field "n", not the rows on this page; it drives
	 * the page count and the info range.
	 */
	private int messageCount = 0;
	/**
	 * Page of the last page request, recorded before enqueueing so the PAGE reply builds the
	 * screen for that page; -1 until such a request is made.
	 */
	private int loadedPage = -1;
	private TextLabel viewItem = new TextLabel("Просмотр сообщения");
	private TextLabel historyItem = new TextLabel("История переписки");
	private TextLabel replyItem = new TextLabel("Ответить");
	private TextLabel moreItem = new TextLabel("Ещё одно");
	private TextLabel deleteItem = new TextLabel("Удалить");
	private TextLabel receivedItem = new TextLabel("Полученные");
	private TextLabel sentItem = new TextLabel("Отправленные");
	private TextLabel newMessageItem = new TextLabel("Новое сообщение");
	private TextLabel refreshItem = new TextLabel("Обновить страницу");
	private TextLabel senderProfileItem = new TextLabel("Профиль отправителя");
	private TextLabel recipientProfileItem = new TextLabel("Профиль получателя");
	/**
	 * One row per entry of the response array "d"; stays null when that array is empty.
	 */
	private MessageItem[] messages = null;
	/**
	 * Vertical bounds of the list area in pixels, below the header and above the body end, each
	 * inset by the default spacing.
	 */
	private int listTop;
	private int listBottom;
	/**
	 * Ceiling of messageCount / 20; -1 until a response with a count and rows, or with a positive
	 * count, is parsed.
	 */
	private int pageCount = -1;
	/**
	 * 1-based page being shown; onHide copies the base class's current page into it so onResume
	 * restores it.
	 */
	private int shownPage = 1;
	/**
	 * Page-bar window saved in onHide and written back in onResume so the bar returns to the same
	 * place.
	 */
	private int savedFirstVisiblePage = -1;
	private int savedLastVisiblePage = -1;
	/**
	 * Server value from field "h", replaced by values found in delete and read replies, and sent
	 * with the read report in fetchHistory.
	 */
	private String messageHash = null;

	public MessageListScreen(byte[] data, boolean incoming, int page) {
		// Input stays locked while the response is parsed and the menu built, and is released only
		// at the end.
		M2CMidlet.getCanvas().inputLocked = true;

		M2CMidlet.getCanvas().setTitle(incoming ? "ПОЛУЧЕННЫЕ" : "ОТПРАВЛЕННЫЕ");
		M2CMidlet.getCanvas().setInfoText("");
		// Soft keys are cleared here and restored below only when no dialog is visible after
		// parsing, because parseMessages may open one.
		M2CMidlet.getCanvas().setSoftKeys("", "");
		shownPage = page;
		this.incoming = incoming;


		// Must run before addCommands, which reads the messageCount and messageList set here.
		parseMessages(data);
		addCommands();
		M2CMidlet.getCanvas().setLoading(false);
		if (!M2CMidlet.getCanvas().messageVisible) M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");

		M2CMidlet.getCanvas().inputLocked = false;
	}

	


	/**
	 * Message actions are added only when the folder has messages and this page produced a list;
	 * the folder switch, new message and refresh entries are always offered. Received rows get
	 * reply and sender profile, sent rows get another message to the recipient and recipient
	 * profile.
	 */
	private void addCommands() {
		if (messageCount > 0 && (messageList != null)) {
			addItem(viewItem);
			addItem(historyItem);
			if (incoming) {
				addItem(replyItem);
				addItem(senderProfileItem);
			} else {
				addItem(moreItem);
				addItem(recipientProfileItem);
			}
			addItem(deleteItem);
		}	
		// offer the other folder
		if (incoming) addItem(sentItem);
		else addItem(receivedItem);
		addItem(newMessageItem);
		addItem(refreshItem);
	}

	/**
	 * Each top-level field is read in its own try block, re-parsing the raw bytes each time. A
	 * missing hash only shows a notice and parsing goes on, while a bad count or data array shows
	 * a notice and returns with messages still null.
	 */
	private void parseMessages(byte[] data)
	{

		JsonObject messageRoot = null;
		JsonArray dataArr = null;
		try {
			messageRoot = new JsonObject(new String(data));
			messageCount = Integer.parseInt(messageRoot.get("n").toString());
		} catch (JsonException e) {
			e.printStackTrace();
			M2CMidlet.getCanvas().showMessage("Невозможно получить количество сообщений с сервера", "ОК", null, 1);
			return;
		}
		
		try {
			messageRoot = new JsonObject(new String(data));
			messageHash = messageRoot.get("h").toString();
		} catch (JsonException e) {
			M2CMidlet.getCanvas().showMessage("Невозможно получить timestamp сообщений", "ОК", null, 1);
		}

		try {
			messageRoot = new JsonObject(new String(data));
			dataArr = new JsonArray(messageRoot.get("d").toString());
		} catch (JsonException e) {
			e.printStackTrace();
			M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
			return;
		}

		if (dataArr.length() > 0) {
			messages = new MessageItem[dataArr.length()];

			for (int i = 0; i < dataArr.length(); i++) {
				String messageId = "";
				String dateStr = "";
				String text = "";
				String senderId = "";
				String senderName = "";
				String senderAvatar = "";
				String senderAvatarWidth = "";
				String senderAvatarHeight = "";
				String recipientId = "";
				String recipientName = "";
				String recipientAvatar = "";
				String recipientAvatarWidth = "";
				String recipientAvatarHeight = "";
				String status = "";


				// Each column is read separately and a failure leaves that field as the empty
				// string, so one malformed field never drops the row. Column 2 wraps the text in a
				// nested array; columns 3 and 4 are nested arrays for sender and recipient holding
				// id, name, avatar file, avatar name, width and height.
				try {
					messageId = dataArr.getArray(i).getString(0);
				} catch (Exception ee) {
				}
				try {
					dateStr = dataArr.getArray(i).getString(1);
				} catch (Exception ee) {
				}
				try {
					text = new JsonArray((dataArr.getArray(i)).getString(2)).getString(0);
				} catch (Exception ee) {
				}
				try {
					senderId = new JsonArray((dataArr.getArray(i)).getString(3)).getString(0);
				} catch (Exception ee) {
				}
				try {
					senderName = new JsonArray((dataArr.getArray(i)).getString(3)).getString(1);
				} catch (Exception ee) {
				}
				try {
					// Example: file "img/u/a.jpg" and name "b" give extension ".jpg" and prefix
					// "img/u/", so the avatar becomes "img/u/b.jpg". A file without a dot throws
					// in substring and leaves the avatar empty; one without a slash keeps no
					// directory.
					String file = new JsonArray((dataArr.getArray(i)).getString(3)).getString(2);
					String name = new JsonArray((dataArr.getArray(i)).getString(3)).getString(3);
					
					// replace the file name, keeping the directory and the extension
					String extension = file.substring(file.lastIndexOf(".".charAt(0)));
					senderAvatar = file.substring(0, file.lastIndexOf("/".charAt(0)) + 1) + name + extension;

				} catch (Exception ee) {
				}
				try {
					senderAvatarWidth = new JsonArray((dataArr.getArray(i)).getString(3)).getString(4);
				} catch (Exception ee) {
				}
				try {
					senderAvatarHeight = new JsonArray((dataArr.getArray(i)).getString(3)).getString(5);
				} catch (Exception ee) {
				}

				try {
					recipientId = new JsonArray((dataArr.getArray(i)).getString(4)).getString(0);
				} catch (Exception ee) {
				}

				try {
					recipientName = new JsonArray((dataArr.getArray(i)).getString(4)).getString(1);
				} catch (Exception ee) {
				}

				try {
					String file = new JsonArray((dataArr.getArray(i)).getString(4)).getString(2);
					String name = new JsonArray((dataArr.getArray(i)).getString(4)).getString(3);

					// replace the file name, keeping the directory and the extension
					String extension = file.substring(file.lastIndexOf(".".charAt(0)));
					recipientAvatar = file.substring(0, file.lastIndexOf("/".charAt(0)) + 1) + name + extension;

				} catch (Exception ee) {
				}
				try {
					recipientAvatarWidth = new JsonArray((dataArr.getArray(i)).getString(4)).getString(4);
				} catch (Exception ee) {
				}
				try {
					recipientAvatarHeight = new JsonArray((dataArr.getArray(i)).getString(4)).getString(5);
				} catch (Exception ee) {
				}

				// Column 5 is passed through as status, and the folder flag goes with each row.
				try {
					status = (dataArr.getArray(i)).getString(5);

				} catch (Exception ee) {
				}
				messages[i] = new MessageItem(messageId, dateStr, text, senderId, senderName, senderAvatar, senderAvatarWidth, senderAvatarHeight, recipientId, recipientName, recipientAvatar, recipientAvatarWidth, recipientAvatarHeight, status, incoming);
			}
		}

		if (messages != null) {
			// The list starts under the header and, when a page bar is shown, under that bar as
			// well.
			listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
			listBottom = M2CMidlet.getCanvas().getBodyHeight() - PagedCanvas.defaultSpacing;

			// Ceiling division by the page size of 20: 45 messages give 2 + 1 = 3 pages, while 40
			// give exactly 2.
			if (messageCount % 20 == 0) pageCount = messageCount / 20;
			else pageCount = (messageCount / 20) + 1;


			// With one page the base class stays locked, so setCurrentPage ignores page changes;
			// otherwise the bar is sized and moved to shownPage.
			if (pageCount > 1) {
				locked = false;
				setNumberOfPages(pageCount);
				super.setCurrentPage(shownPage);

				listTop += M2CMidlet.getCanvas().pageBarHeight;
			} else {
				locked = true;
			}
			
			// Clears every selection flag so the panel starts with no marked row.
			for (int i = 0; i < messages.length; i++) {
				messages[i].selected = false;
			}

			messageList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10,  (listBottom - listTop), 5, messages);
			// The range is 1-based and capped at the total: page 3 of 45 messages shows 41-45.
			if (incoming) M2CMidlet.getCanvas().setInfoText("В вашем ящике " + messageCount + " " + "сообщ." + " "+ "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" + (((shownPage * 20) > messageCount) ? messageCount : shownPage * 20) + ".");
			else M2CMidlet.getCanvas().setInfoText("Вы отправили " + messageCount + " " + "сообщ." + " " + "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" + (((shownPage * 20) > messageCount) ? messageCount : shownPage * 20) + ".");
		} else if (messageCount <= 0) {
			// No rows and a zero or negative count means the folder itself is empty.
			if (incoming) M2CMidlet.getCanvas().showMessage("Ваша папка \"Полученные\" пуста", "ОК", null, 0);
			else if (!incoming) M2CMidlet.getCanvas().showMessage("Ваша папка \"Отправленные\" пуста", "ОК", null, 0);
		} else {

			// The count is positive but this page returned no rows, as when a page past the end is
			// requested. For 45 messages and page 5, pageCount 3 is below 5, so the bar is
			// stretched to 5 pages and the requested page still has a slot.
			if (messageCount % 20 == 0) pageCount = messageCount / 20;
			else pageCount = (messageCount / 20) + 1;

			if (pageCount < shownPage) {
				locked = false;
				setNumberOfPages(shownPage);
				super.setCurrentPage(shownPage);
			}
			M2CMidlet.getCanvas().showMessage("На этой странице нет сообщений", "ОК", null, 0);
		}

		System.gc();
	}

	
	/**
	 * Drops every reference the screen holds, including the rows and the panel, then requests
	 * garbage collection.
	 */
	public final void dispose() {
		viewItem = null;
		historyItem = null;
		replyItem = null;
		moreItem = null;
		deleteItem = null;
		receivedItem = null;
		sentItem = null;
		newMessageItem = null;
		refreshItem = null;
		senderProfileItem = null;
		recipientProfileItem = null;
		messageHash = null;
		messageList = null;
		viewItem = null;
		replyItem = null;
		deleteItem = null;

		messages = null;
		System.gc();
	}

	/**
	 * Saves the page and the page-bar window before another screen covers this one, for onResume
	 * to restore.
	 */
	public final void onHide() {
		shownPage = super.currentPage;
		savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
		savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
		System.gc();
	}

	/**
	 * Every key is ignored while a request is loading, except -7, which cancels it.
	 */
	public final void handleKey(int key) {
		switch(key) {
			// Key -7 cancels a running request, leaves the screen when no dialog is up, or closes
			// the delete prompt and restores the soft keys; any other dialog stays up.
			case -7:
				if (M2CMidlet.getCanvas().loading)
					cancelRequest();
				else if (!M2CMidlet.getCanvas().messageVisible) {
					ScreenStack.pop();
				} else if (M2CMidlet.getCanvas().messageVisible && deleteConfirm) {
					deleteConfirm = false;
					M2CMidlet.getCanvas().hideMessage();
					M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
				}
				break;
			// Key -6 sends a confirmed delete or closes any other dialog.
			case -6:
				if (M2CMidlet.getCanvas().loading) {
					break;
				}
				if (exitPending) {
					exitPending = false;
					M2CMidlet.getCanvas().hideMessage();
					ScreenStack.pop();
				} else if (M2CMidlet.getCanvas().messageVisible) {
					if (deleteConfirm) {

						deleteConfirm = false;
						deleteMessage();
					} else {
						M2CMidlet.getCanvas().hideMessage();
						M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
					}
				}
				break;
			// Key -5 closes a dialog or, when none is shown, opens the selected message.
			case -5:
				if (M2CMidlet.getCanvas().loading) {
					return;
				}
				if (exitPending) {
					exitPending = false;
					M2CMidlet.getCanvas().hideMessage();
					ScreenStack.pop();
				} else if (M2CMidlet.getCanvas().messageVisible) {
					M2CMidlet.getCanvas().hideMessage();
					M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
				} else {
					fetchHistory();
				}
				break;
			// Navigation keys go to the list only when no dialog covers it.
			case -4:
			case -3:
			case -2:
			case -1:
				if (M2CMidlet.getCanvas().loading) {
					break;
				}
				if (messageList != null &&
						!M2CMidlet.getCanvas().messageVisible) {
					messageList.onKeyAction(key);
				}
				break;
			default:
				break;
		} 
	}

	/**
	 * Removes this screen's request from the network thread and restores the soft keys.
	 */
	private void cancelRequest() {
		M2CMidlet.getNetworkThread().cancel(this);
		M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
	}

	/**
	 * Deleted rows only show a notice. An unread received message is first reported read with the
	 * current hash under tag DIALOG and opened in the reply handler; any other row opens at once.
	 */
	private void fetchHistory() {
		if (messageList != null && messageList.getSelected() instanceof MessageItem) {
			MessageItem m = (MessageItem) messageList.getSelected();

			if (m.deleted) {
				M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
			} else if (m.unread && incoming) {
				MultipartRequest request = new MultipartRequest();
				request.url = "http://userapi.com/data?act=history&message=" + messageHash + "&read=" + m.messageId + "&sid=" + Settings.getSessionId();
				request.method = "GET";
				NetworkRequest req = new NetworkRequest(request, this, DIALOG);
				M2CMidlet.getNetworkThread().enqueue(req);
			} else {
				m.open();
			}
		}
	}
	
	/**
	 * Reloads shownPage: page 3 asks for from=40 to=60, and the reply rebuilds the screen under
	 * tag PAGE.
	 */
	private void fetchPage() {

		int currentPage = shownPage;

		MultipartRequest request = new MultipartRequest();
		request.url = "http://userapi.com/data?" + (incoming ? "act=inbox" : "act=outbox") + "&from=" + ((currentPage - 1) * 20) + "&to=" + (currentPage * 20) + "&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
		request.method = "GET";
		NetworkRequest req = new NetworkRequest(request, this, PAGE);
		loadedPage = currentPage;
		M2CMidlet.getNetworkThread().enqueue(req);
	}

	/**
	 * Reached only after the confirmation dialog, which is offered only when the list exists. For
	 * received messages the id and the wid prefix come from the sender, for sent ones from the
	 * user's own id, so sender 12 and message 345 give wid "12_345".
	 */
	private void deleteMessage() {

		if (messageList.getSelected() instanceof MessageItem) {
			MessageItem m = (MessageItem) messageList.getSelected();

			if (m.deleted) {
				M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
			} else {
				MultipartRequest request = new MultipartRequest();
				request.url = "http://userapi.com/data?act=del_message&id=" + ((incoming) ? m.senderId : Settings.getUserId()) + "&wid=" + ((incoming) ? (m.senderId+"_"+m.messageId) : (Settings.getUserId() + "_" + m.messageId)) + "&sid=" + Settings.getSessionId();
				request.method = "GET";
				NetworkRequest req = new NetworkRequest(request, this, DELETE);
				M2CMidlet.getNetworkThread().enqueue(req);
			}

		}		
	}

	public final void paint(Graphics g) {
		if (messageList != null) messageList.paint(g);
	}


	/**
	 * Restores the title, soft keys, page bar and info line that another screen may have changed;
	 * soft keys are left alone while a dialog or request is active.
	 */
	public final void onResume() {
		M2CMidlet.getCanvas().setTitle(incoming ? "ПОЛУЧЕННЫЕ" : "ОТПРАВЛЕННЫЕ");
		if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
		if (pageCount > 1) {
			locked = false;
			setNumberOfPages(pageCount);
			super.setCurrentPage(shownPage);
			// Set after the bar is sized and moved, so the saved window is the value that remains.
			M2CMidlet.getCanvas().firstVisiblePage = savedFirstVisiblePage;
			M2CMidlet.getCanvas().lastVisiblePage = savedLastVisiblePage;

		} else {
			locked = true;
		}
		if (incoming) {

			M2CMidlet.getCanvas().setInfoText("В вашем ящике " + messageCount + " " + "сообщ." + " " + "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" + (((shownPage * 20) > messageCount) ? messageCount : shownPage * 20) + ".");
		} else {

			M2CMidlet.getCanvas().setInfoText("Вы отправили " + messageCount + " " + "сообщ." + " " + "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" + (((shownPage * 20) > messageCount) ? messageCount : shownPage * 20) + ".");
		}
	}

	/**
	 * Commands are matched by identity against the menu labels created as fields and added in
	 * addCommands.
	 */
	public final void onCommand(TextLabel c) {
		if (c == replyItem) {

			openReply();
		} else if (c == moreItem) {

			openCompose();
		} else if (c == deleteItem) {

			// Only asks for confirmation here; the delete request is sent from handleKey when the
			// user accepts.
			if (messageList != null && messageList.getSelected() instanceof MessageItem) {

				MessageItem m = (MessageItem) messageList.getSelected();
				if (m.deleted) {
					M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
				} else if (messageList != null && messageList.getSelected() instanceof MessageItem) {
					M2CMidlet.getCanvas().showMessage("Вы действительно хотите удалить это сообщение?", "ДА", "НЕТ", 2);
					deleteConfirm = true;
				}
			}
		} else if (c == viewItem) {

			fetchHistory();
		} else if (c == sentItem) {

			fetchOutbox();
		} else if (c == receivedItem) {

			fetchInbox();
		} else if (c == refreshItem) {

			fetchPage();
		} else if (c == newMessageItem) {

			// Loading is turned on before pushing the compose screen, which gets no name or id.
			M2CMidlet.getCanvas().setLoading(true);
			ScreenStack.push(new ComposeScreen(null, null, 2));
		} else if (c == recipientProfileItem || c == senderProfileItem) {

			// Both profile entries share fetchProfile, which picks the id itself.
			fetchProfile();
		} else if (c == historyItem) {

			fetchConversation();
		}
	}
	
	/**
	 * Folder switches always request the first 20 messages, and the reply replaces this screen.
	 */
	private void fetchOutbox() {
		MultipartRequest request = new MultipartRequest();
		request.url = "http://userapi.com/data?act=outbox&from=0&to=20&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
		request.method = "GET";
		NetworkRequest req = new NetworkRequest(request, this, SENT);
		M2CMidlet.getNetworkThread().enqueue(req);
	}
		
	private void fetchInbox() {
		MultipartRequest request = new MultipartRequest();
		request.url = "http://userapi.com/data?act=inbox&from=0&to=20&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
		request.method = "GET";
		NetworkRequest req = new NetworkRequest(request, this, INBOX);
		M2CMidlet.getNetworkThread().enqueue(req);
	}
	
	/**
	 * The id comes from the row's enabled flag: sender when set, recipient otherwise; writeBytes
	 * repeats the same test for the pushed profile screen.
	 */
	private void fetchProfile() {
		if (messageList.getSelected() instanceof MessageItem) {
			MessageItem item = (MessageItem) messageList.getSelected();
			MultipartRequest request = new MultipartRequest();
			request.url = (item.enabled) ? ("http://userapi.com/data?act=profile&id=" + item.senderId + "&sid=" + Settings.getSessionId()) : ("http://userapi.com/data?act=profile&id=" + item.recipientId + "&sid=" + Settings.getSessionId());
			request.method = "GET";
			NetworkRequest req = new NetworkRequest(request, this, PROFILE);
			M2CMidlet.getNetworkThread().enqueue(req);
		}
	}
	
	private void openCompose() {
		if (messageList != null && messageList.getSelected() instanceof MessageItem) {
			MessageItem item = (MessageItem) messageList.getSelected();
			if (item.deleted) {
				M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
			} else {
				M2CMidlet.getCanvas().setLoading(true);
				ScreenStack.push(new ComposeScreen(item.recipientName, item.recipientId, 0));
			}

		}
	}
	
	/**
	 * Loads up to 20 messages exchanged with the other party: the sender of a received row or the
	 * recipient of a sent one.
	 */
	private void fetchConversation() {
		if (messageList != null && messageList.getSelected() instanceof MessageItem) {
			MessageItem item = (MessageItem) messageList.getSelected();
			if (item.deleted) {
				M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
			} else {
				MultipartRequest request = new MultipartRequest();
				String id = ((item.received) ? (item.senderId) : (item.recipientId));
				request.url = "http://userapi.com/data?act=message&from=0&to=20&id=" + id + "&sid=" + Settings.getSessionId();
				request.method = "GET";
				NetworkRequest req = new NetworkRequest(request, this, FRIEND);
				M2CMidlet.getNetworkThread().enqueue(req);
			}
		}
	}
	
	private void openReply() {
		if (messageList != null && messageList.getSelected() instanceof MessageItem) {
			MessageItem item = (MessageItem) messageList.getSelected();
			if (item.deleted) {
				M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
			} else {
				M2CMidlet.getCanvas().setLoading(true);
				ScreenStack.push(new ComposeScreen(item.senderName, item.senderId, 0));
			}

		}
	}

	/**
	 * Text replies are shown in a dialog; for a read report the selected message is opened as
	 * well.
	 */
	public final void writeString(NetworkRequest request, String data) {
		M2CMidlet.getCanvas().showMessage(data, "ОК", null, 1);
		if (request.tag == DIALOG && messageList != null && messageList.getSelected() instanceof MessageItem) {

			MessageItem m = (MessageItem) messageList.getSelected();

			m.open();

		}
	}

	/**
	 * Overrides the base page change so it fetches instead of redrawing; a locked single-page list
	 * and page numbers below 1 are ignored. The base method is not called here, and the new screen
	 * sets the page when the reply builds it.
	 */
	public final void setCurrentPage(int currentPage) {
		if (locked) return;
		if (currentPage < 1) return;

		MultipartRequest request = new MultipartRequest();
		request.url = "http://userapi.com/data?" + (incoming ? "act=inbox" : "act=outbox") + "&from=" + ((currentPage - 1) * 20) + "&to=" + (currentPage * 20) + "&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
		request.method = "GET";
		NetworkRequest req = new NetworkRequest(request, this, PAGE);
		loadedPage = currentPage;
		M2CMidlet.getNetworkThread().enqueue(req);
	}


	/**
	 * Dispatches a binary reply by tag; any exception, such as a missing selection, is printed and
	 * the screen stays as it is.
	 */
	public final void writeBytes(NetworkRequest request, byte[] data) {
		try {
			int kind = request.tag;
			if (kind == DELETE) {

				String deleteResult = new String(data);
				JsonObject resultJSON = null;
				try {
					resultJSON = new JsonObject(deleteResult);
					// Only "1" in field "ok" counts as success; the selected row is flagged
					// deleted so later commands show the deleted notice instead of sending
					// requests.
					if (resultJSON.get("ok").toString().equals("1")) {
						if (messageList.getSelected() instanceof MessageItem) {
							MessageItem m = (MessageItem) messageList.getSelected();
							m.deleted = true;
						}
						M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
					} else M2CMidlet.getCanvas().showMessage("Невозможно удалить сообщение", "ОК", null, 1);

					try {
						// The new hash sits at h[0][0], each level a JSON array encoded as a
						// string; a failure keeps the old hash.
						JsonArray h = new JsonArray(resultJSON.get("h").toString());
						messageHash = new JsonArray(h.getString(0)).getString(0);
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				} catch (JsonException e) {
					e.printStackTrace();
					M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
				}
			} 	else if (kind == PAGE) {
				// Loading is set before the new screen is built, and its constructor turns it off
				// again.
				M2CMidlet.getCanvas().setLoading(true);
				ScreenStack.replace(new MessageListScreen(data, incoming, loadedPage));
			} else if (kind == INBOX) {
				// Folder replies always open page 1 of the other folder.
				ScreenStack.replace(new MessageListScreen(data, true, 1));
			} else if (kind == SENT) {
				ScreenStack.replace(new MessageListScreen(data, false, 1));
			} else if (kind == PROFILE) {
				if (messageList.getSelected() instanceof MessageItem) {
					M2CMidlet.getCanvas().setLoading(true);
					MessageItem item = (MessageItem) messageList.getSelected();
					String id = (item.enabled) ? (item.senderId) : (item.recipientId);
					ScreenStack.push(new ProfileScreen(data, id));
				}
			} else if (kind == DIALOG) {
				// The read reply carries a new hash at message.h[0][0]; parse errors are printed
				// and the message is still opened below.
				String response = new String(data);
				JsonObject root = null;
				try {
					root = new JsonObject(response);
					String s = root.get("message").toString();
					JsonObject messageObject = new JsonObject(s);
					JsonArray h = new JsonArray(messageObject.get("h").toString());	// time stamp
					JsonArray id_pid = new JsonArray(h.getString(0));
					messageHash = id_pid.getString(0);
					JsonArray idPair = new JsonArray(id_pid.getString(2));

					idPair.getString(0);
					idPair.getString(1);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (messageList != null && messageList.getSelected() instanceof MessageItem) {
					MessageItem m = (MessageItem) messageList.getSelected();
					// Marks the row read before opening it, so opening it again skips the read
					// report.
					m.markRead();

					m.open();
				}

			} else if (kind == FRIEND) {
				// The same received test as fetchConversation picks the other party's id and name
				// for the conversation screen.
				MessageItem item = (MessageItem) messageList.getSelected();
				String id = (item.received) ? (item.senderId) : (item.recipientId);
				String name = (item.received) ? (item.senderName) : (item.recipientName);
				M2CMidlet.getCanvas().setLoading(true);
															
				ScreenStack.push(new MessagesScreen(id, name, data, 1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public final void onAutoRefresh() {

	}

}
