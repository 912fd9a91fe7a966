package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Lets the user pick someone from a JSON list shown in pages of 20. The choice goes to the
 * listener, and then this screen is popped.
 */
public final class ResponseParser extends Screen {
	private UserCard[] allItems = null, pageItems = null;
	private ScrollPanel list;
	
	private ComposeScreen listener;
	private int listTop, listBottom;
	private int pageCount = -1;
	private int pageNumber = 1;
	private int savedFirstPage = -1, savedLastPage = -1;

	public ResponseParser(byte[] buf, ComposeScreen listener) {
		// Input stays locked until the list is built.
		M2CMidlet.getCanvas().inputLocked = true;
		M2CMidlet.getCanvas().setTitle("ВЫБОР ПОЛЬЗОВАТЕЛЯ");
		M2CMidlet.getCanvas().setInfoText(null);
		M2CMidlet.getCanvas().setSoftKeys("", "");
		this.listener = listener;
		loadItems(buf);
		M2CMidlet.getCanvas().setSoftKeys("ВЫБОР", "НАЗАД");
		M2CMidlet.getCanvas().setLoading(false);
		M2CMidlet.getCanvas().inputLocked = false;
	}
	/**
	 * Expects an array of arrays [id, first name, last name, intro]. If parsing fails, allItems
	 * stays null and the empty message is shown. A bad row shows an error and keeps the fields
	 * read before the bad one.
	 */
	private void loadItems(byte[] buf) {
		JsonArray array = null;
		try {
			array = new JsonArray(new String(buf));
		} catch (JsonException e) {
			e.printStackTrace();
		}
		if (array != null && array.length() > 0) {
			allItems = new UserCard[array.length()];
			for (int i = 0; i < array.length(); i++) {
				String userId = "",
				firstName = "",
				lastName = "",
				intro = "";
				try {
					userId = array.getArray(i).getString(0);
					firstName = array.getArray(i).getString(1);
					lastName = array.getArray(i).getString(2);
					intro = array.getArray(i).getString(3);
					allItems[i] = new UserCard(userId, firstName,
							lastName, intro, true);
				} catch (JsonException e) {
					e.printStackTrace();
					M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
					allItems[i] = new UserCard(userId, firstName, lastName, intro, true);
				}
			}

		}
		if (allItems != null) {
			// границы списка на экране
			this.listTop = M2CMidlet.getCanvas().getHeaderHeight()
					+ M2CMidlet.getCanvas().defaultSpacing;
			this.listBottom = M2CMidlet.getCanvas().getBodyHeight()
					- M2CMidlet.getCanvas().defaultSpacing;
			// разделяем массив пользователей на страницы по 20
			int numItems = 20;
			// The page count rounds up. For example, 45 users give 3 pages and 40 give 2.
			if (allItems.length % 20 == 0) {
				pageCount = allItems.length / 20;
			} else pageCount = allItems.length / 20 + 1;
			
			// With several pages, the first page holds the first 20 items and the list starts
			// below the page bar.
			if (pageCount > 1) { // разбиение на страницы
				locked = false;
				super.setNumberOfPages(pageCount);
				super.setCurrentPage(pageNumber = 1);
				pageItems = new UserCard[numItems];
				System.arraycopy(allItems, 0, pageItems, 0, numItems);
				listTop += M2CMidlet.getCanvas().pageBarHeight;
			} else // только одна страница - все отображаем
				pageItems = allItems;
			// Selection flags are cleared before the panel is built.
			for (int i = 0; i < pageItems.length; i++) {
				ListItem item = pageItems[i];
				item.selected = false;
			}
			list = new ScrollPanel(10, listTop,
					PagedCanvas.screenWidth - 10, listBottom
							- listTop, 5, pageItems);
		} else {
			M2CMidlet.getCanvas().showMessage("Пока нет друзей...", "ОК", null, 0);
		}
	}
	/**
	 * This drops the list, items and listener. After that, paint and the arrow keys do nothing
	 * because list is null.
	 */
	public final void dispose() {
		// освобождаем ресурсы
		list = null;
		allItems = null;
		pageItems = null;
		listener = null;
		System.gc();
	}
	/**
	 * The page and visible range are saved here so onResume can restore them.
	 */
	public final void onHide() {
		pageNumber = super.currentPage;
		savedFirstPage = M2CMidlet.getCanvas().firstVisiblePage;
		savedLastPage = M2CMidlet.getCanvas().lastVisiblePage;
		System.gc();
	}
	/**
	 * These are fixed codes, not the KeyCodes values. Select is blocked while loading, and while a
	 * message is up the key only closes the message.
	 */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
		case -6: // левая кнопка
			if (M2CMidlet.getCanvas().loading) {
				showChoicePrompt();
				return;
			} else if (M2CMidlet.getCanvas().messageVisible) {
				M2CMidlet.getCanvas().hideMessage();
				M2CMidlet.getCanvas().setSoftKeys("ВЫБОР", "НАЗАД");
				return;
			}
			selectCurrent();
			break;
		case -5: // центральная кнопка
			if (M2CMidlet.getCanvas().loading)
				return; // блокировка
			else if (M2CMidlet.getCanvas().messageVisible) {
				M2CMidlet.getCanvas().hideMessage();
				M2CMidlet.getCanvas().setSoftKeys("ВЫБОР", "НАЗАД");
				return;
			}
			selectCurrent();
			break;
		case -7: // правая кнопка
			if (!M2CMidlet.getCanvas().messageVisible) {
				ScreenStack.pop();
				return;
			}
			M2CMidlet.getCanvas();
			break;
		case -1: // клавиша UP
		case -2: // клавиша DOWN
		case -3: // клавиша LEFT
		case -4: // клавиша RIGHT
			if (M2CMidlet.getCanvas().loading)
				return; // блокировка
			if (list != null) list.onKeyAction(keyCode);
			break;
		}
	}
	private static void showChoicePrompt() {
		M2CMidlet.getCanvas().setSoftKeys("ВЫБОР", "НАЗАД");
	}
	private void selectCurrent() {
		if (list != null && list.getSelected() instanceof UserCard) {
			UserCard friend = (UserCard) list.getSelected();
			// Passes the chosen user's name and id to the listener, then closes the picker.
			listener.setRecipient(friend.text,
					friend.userId);
			ScreenStack.pop();
		}
	}
	public final void paint(Graphics g) {
		if (list != null) list.paint(g);
	}
	public final void onResume() {
		// возвращаем заголовок "экрана"
		M2CMidlet.getCanvas().setTitle("ВЫБОР ПОЛЬЗОВАТЕЛЯ");
		M2CMidlet.getCanvas().setInfoText(null);
		if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) M2CMidlet.getCanvas().setSoftKeys("ВЫБОР", "НАЗАД");
		
		// возвращаем и страницы тоже
		if (pageCount > 1) {
			locked = false;
			super.setNumberOfPages(pageCount);
			super.setCurrentPage(pageNumber);
			M2CMidlet.getCanvas().firstVisiblePage = savedFirstPage;
			M2CMidlet.getCanvas().lastVisiblePage = savedLastPage;
		}
	}
	/**
	 * Rebuilds the items for the page unless the screen is locked. The last page holds the
	 * remainder. For example, with 45 users, page 3 gets 5 items starting at index 40.
	 */
	public final void setCurrentPage(int pageNum) {
		super.setCurrentPage(pageNum);
		if (super.locked) return;
		// определяем размер страницы
		int numItems = 20;
		if (pageNum == super.numberOfPages) // остаток
			numItems = allItems.length
					- (super.numberOfPages - 1)
					* 20;
		// создаем массив элементов страницы
		pageItems = new UserCard[numItems];
		System.arraycopy(allItems, (pageNum - 1) * 20,
				pageItems, 0, numItems);
		for (int i = 0; i < pageItems.length; i++) {
			ListItem item = pageItems[i];
			item.selected = false;
		}
		list = new ScrollPanel(10, listTop,
				PagedCanvas.screenWidth - 10, listBottom
						- listTop, 5, pageItems);
	}
	public final void onAutoRefresh() {
	}
}
