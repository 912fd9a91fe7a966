/*
 * Searches people by name and lists the matches as selectable cards under a name field, with an
 * options menu offering search, messaging and friend requests. Each request goes to the network
 * thread with a tag, and writeBytes dispatches replies by that tag. A search reply replaces this
 * screen with a new one built from the response, a profile reply pushes a profile screen, and a
 * friend-request reply shows a message. Results come twenty per page, and choosing another page
 * through setCurrentPage starts a new search for that range rather than repainting. onHide and
 * onResume save and restore the page and the canvas's visible page window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class PeopleSearchScreen extends Screen implements CommandListener2, RecordWriter {

    private TextLabel2 nameLabel;
    private UITextField nameField;
    private ScrollPanel resultList;
    /**
     * Total matches reported by the server in field n; pageCount is derived from it.
     */
    private int totalCount = 0;
    /**
     * Page asked for by the pending search, handed to the replacement screen when the reply
     * arrives.
     */
    private int loadedPage = -1;
    private TextLabel searchCommand = new TextLabel("Поиск по людям");
    private TextLabel addFriendCommand = new TextLabel("Добавить в друзья");
    private TextLabel sendMessageCommand = new TextLabel("Отправить сообщение");
    private UserCard[] users = null;

    private int listTop;
    private int listBottom;
    /**
     * Stays -1 until results are parsed; onResume restores paging only when this is above 1.
     */
    private int pageCount = -1;
    /**
     * 1-based page on show; set by the constructor and saved again on hide and resume.
     */
    private int shownPage = 1;
    /**
     * Canvas visible page window, saved by onHide and written back by onResume.
     */
    private int savedFirstVisiblePage = -1;
    private int savedLastVisiblePage = -1;
    private Font font = M2CMidlet.getCanvas().textFont;

    /**
     * Builds the screen from a query and a raw search response; a null or empty query shows only
     * the empty form. Input stays locked until the list, commands and soft keys are set up.
     */
    public PeopleSearchScreen(String q, byte[] data, int page) {
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setInfoText(null);
        M2CMidlet.getCanvas().setSoftKeys("", "");
        shownPage = page;
        initSearchForm(q);
        if (q != null && !q.equals("")) {
            parseResults(data);
        }
        updateCommands();
        M2CMidlet.getCanvas().setTitle("ПОИСК");
        M2CMidlet.getCanvas().setLoading(false);

        // parseResults may have opened a message box, so the menu soft keys are set only when no
        // message is showing.
        if (!M2CMidlet.getCanvas().messageVisible) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }

        M2CMidlet.getCanvas().inputLocked = false;
    }

    private void initSearchForm(String q) {
        nameLabel = new TextLabel2("Имя или фамилия:", font, 0x2B587A);
        nameField = new UITextField("Имя или фамилия:", 10, 1, font, 0);
        // The field is limited to 90% of the screen width, e.g. 216 px on a 240 px wide screen.
        nameField.limitWidth((int) (PagedCanvas.screenWidth * 0.9));
        nameField.text = q;
        // Without results the list area keeps double spacing; parseResults recomputes it with
        // single spacing.
        listTop = M2CMidlet.getCanvas().getHeaderHeight() + 2 * PagedCanvas.defaultSpacing;
        listBottom = M2CMidlet.getCanvas().getBodyHeight() - 2 * PagedCanvas.defaultSpacing;
        // The first list holds only the label and the field.
        resultList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, new ListItem[]{nameLabel, nameField});
    }

    /**
     * Reads the total from n and the rows from d, each row an array of id, name, online and friend
     * strings. If the total or d can't be read, a message is shown and nothing is built. Missing
     * fields in a row become empty strings, so a short row still yields a card.
     */
    private void parseResults(byte[] data) {
        JsonArray array = null;
        try {
            JsonObject jobj = new JsonObject(new String(data));
            String n = jobj.get("n").toString();
            totalCount = Integer.parseInt(n);
        } catch (JsonException e) {
            e.printStackTrace();
            M2CMidlet.getCanvas().showMessage("Невозможно получить количество найденых людей", "ОК", null, 1);
            return;
        }
        try {
            JsonObject jobj = new JsonObject(new String(data));
            String d = jobj.get("d").toString();
            array = new JsonArray(d);
        } catch (JsonException e) {
            e.printStackTrace();
            M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
            return;
        }
        // a response that is a bare array replaces the "d" list
        try {
            array = new JsonArray(new String(data));
        } catch (JsonException e) {
            e.printStackTrace();
        }
        // An empty array leaves users null, so no list is rebuilt, and the no-results message
        // appears only when the total is zero or less.
        if (array.length() > 0) {
            users = new UserCard[array.length()];
            for (int i = 0; i < array.length(); i++) {


                String id = "";
                String name = "";
                String online = "";
                String friend = "";
                try {
                    id = array.getArray(i).getString(0);
                } catch (JsonException e) {
                }
                try {
                    name = array.getArray(i).getString(1);
                } catch (JsonException ex) {
                }
                try {
                    online = array.getArray(i).getString(2);
                } catch (JsonException ex) {
                }
                try {
                    friend = array.getArray(i).getString(3);
                } catch (JsonException ex) {
                }


                users[i] = new UserCard(id, name, online, friend, true);
            }
        }
        if (users != null) {
            listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
            listBottom = M2CMidlet.getCanvas().getBodyHeight() - PagedCanvas.defaultSpacing;

            // Rounds up to whole pages of 20: a total of 45 gives 45 / 20 = 2 plus 1 for the
            // remainder, so 3 pages, while 40 gives exactly 2.
            if (totalCount % 20 == 0) {
                pageCount = totalCount / 20;
            } else {
                pageCount = totalCount / 20 + 1;
            }

            // The page bar is shown only for more than one page and takes space at the top of the
            // list; with a single page, locked blocks page changes.
            if (pageCount > 1) {
                locked = false;
                setNumberOfPages(pageCount);
                super.setCurrentPage(shownPage);
                listTop += M2CMidlet.getCanvas().pageBarHeight;
            } else {
                locked = true;
            }

            for (int i = 0; i < users.length; i++) {
                users[i].selected = false;
            }

            // The label and field stay as the first two rows so the query can be edited above the
            // results.
            Vector list = new Vector();
            list.addElement(nameLabel);
            list.addElement(nameField);
            for (int i = 0; i < users.length; i++) {
                list.addElement(users[i]);
            }
            ListItem[] rows = new ListItem[list.size()];
            list.copyInto(rows);
            resultList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, rows);
        } else if (totalCount <= 0) {
            M2CMidlet.getCanvas().showMessage("Ваш запрос не дал результатов", "ОК", null, 0);
        }
        System.gc();
    }

    /**
     * Rebuilds the options menu for the selected row: the text field offers search, a user card
     * offers messaging and adding a friend, and the label offers nothing. It is called after each
     * list movement so the menu follows the selection.
     */
    private void updateCommands() {
        clearItems();
        if (resultList != null && resultList.getSelected() instanceof UITextField) {
            addItem(searchCommand);
        } else if (resultList != null && resultList.getSelected() instanceof UserCard) {
            addItem(sendMessageCommand);
            addItem(addFriendCommand);
        }
    }

    public final void paint(Graphics g) {
        if (resultList != null) {
            resultList.paint(g);
        }
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            // Codes -1 to -4 move through the list; they are ignored while loading or while a
            // message is up.
            case -1:
            case -2:
            case -3:
            case -4: {
                if (M2CMidlet.getCanvas().loading == false && M2CMidlet.getCanvas().messageVisible == false) {
                    if (resultList != null) {
                        resultList.onKeyAction(keyCode);
                        updateCommands();
                    }
                }
                break;
            }

            // First closes an open message; otherwise it opens the text editor on the field or
            // requests the selected user's profile.
            case -5: {
                if (M2CMidlet.getCanvas().loading == true) {
                    break;
                }
                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                } else {
                    if (resultList != null && resultList.getSelected() instanceof UITextField) {
                        ((UITextField) resultList.getSelected()).showScreen();
                    } else if (resultList != null && resultList.getSelected() instanceof UserCard) {
                        requestProfile();
                    }
                }
                break;
            }

            // Only closes an open message and puts back the menu soft keys.
            case -6: {
                if (M2CMidlet.getCanvas().loading == true) {
                    break;
                }
                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                }

                break;
            }

            // Cancels the pending request while loading; otherwise it leaves the screen unless a
            // message is showing.
            case -7: {
                if (M2CMidlet.getCanvas().loading) {
                    cancelRequest();
                } else if (!M2CMidlet.getCanvas().messageVisible) {
                    ScreenStack.pop();
                }
                break;
            }

        }
    }

    /**
     * Pushes a compose screen addressed to the selected card's name and id, with the loading flag
     * raised first.
     */
    private void openCompose() {
        UserCard user;
        if (resultList != null && resultList.getSelected() instanceof UserCard) {
            user = (UserCard) resultList.getSelected();
            M2CMidlet.getCanvas().setLoading(true);
            ScreenStack.push(new ComposeScreen(user.text, user.userId, 0));
        }
    }

    /**
     * Asks for the selected user's profile under tag 1, and the reply is handled in writeBytes.
     * The URL-encoded user id and the session id go into the query string.
     */
    private void requestProfile() {
        if (resultList != null && resultList.getSelected() instanceof UserCard) {
            UserCard user = (UserCard) resultList.getSelected();
            MultipartRequest httpRequest = new MultipartRequest();
            httpRequest.url = "http://userapi.com" + "/data?act=profile&id=" + UrlEncoder.encode(user.userId) + "&sid=" + Settings.getSessionId();
            httpRequest.method = "GET";
            NetworkRequest request = new NetworkRequest(httpRequest, this, 1);
            M2CMidlet.getNetworkThread().enqueue(request);
        }
    }

    /**
     * Sends a friend request for the selected card under tag 2; writeBytes reads the server's ok
     * code.
     */
    private void requestAddFriend() {
        if (resultList.getSelected() instanceof UserCard) {
            UserCard user = (UserCard) resultList.getSelected();
            MultipartRequest httpRequest = new MultipartRequest();
            httpRequest.url = "http://userapi.com" + "/data?act=add_friend&id=" + UrlEncoder.encode(user.userId) + "&sid=" + Settings.getSessionId();
            httpRequest.method = "GET";
            NetworkRequest request = new NetworkRequest(httpRequest, this, 2);
            M2CMidlet.getNetworkThread().enqueue(request);
        }
    }

    /**
     * Drops this screen's pending requests and puts back the menu soft keys.
     */
    private void cancelRequest() {
        M2CMidlet.getNetworkThread().cancel(this);
        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }

    /**
     * Drops the references to the list, rows and commands so they can be collected once the screen
     * is gone.
     */
    public final void dispose() {
        resultList = null;
        nameLabel = null;
        nameField = null;
        searchCommand = null;
        addFriendCommand = null;
        sendMessageCommand = null;
        users = null;
        font = null;
        System.gc();
    }

    /**
     * Remembers the page and the canvas's visible page window so onResume can restore them when
     * the screen returns to the top.
     */
    public final void onHide() {
        shownPage = super.currentPage;
        savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
        savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
        System.gc();
    }

    /**
     * Replaces direct page switching with a request for that page's twenty rows under tag 3, and
     * the reply replaces this screen. Page 3, for instance, asks for from=40 and to=60. Nothing
     * happens when there is only one page (locked) or for indexes below 1.
     */
    public final void setCurrentPage(int pageIndex) {
        if (locked) {
            return;
        }
        if (pageIndex < 1) {
            return;
        }
        MultipartRequest httpRequest = new MultipartRequest();
        httpRequest.url = "http://userapi.com" + "/data?act=quick_search&q=" + UrlEncoder.encode(nameField.text) + "&from=" + (pageIndex - 1) * 20 + "&to=" + 20 * pageIndex + "&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
        httpRequest.method = "GET";
        NetworkRequest request = new NetworkRequest(httpRequest, this, 3);
        // Remembered so the replacement screen opens on the requested page.
        loadedPage = pageIndex;
        M2CMidlet.getNetworkThread().enqueue(request);
    }

    /**
     * Starts a new search for the first twenty matches; a null or empty query only shows a prompt.
     */
    private void quickSearch() {
        String query;
        if ((query = nameField.text) == null || query.equals("")) {
            M2CMidlet.getCanvas().showMessage("Введите имя или фамилию", "ОК", null, 1);
            return;
        }
        MultipartRequest httpRequest = new MultipartRequest();
        httpRequest.url = "http://userapi.com" + "/data?act=quick_search&q=" + UrlEncoder.encode(nameField.text) + "&from=0" + "&to=" + 20 + "&id=" + Settings.getUserId() + "&sid=" + Settings.getSessionId();
        httpRequest.method = "GET";
        NetworkRequest request = new NetworkRequest(httpRequest, this, 3);
        loadedPage = 1;
        M2CMidlet.getNetworkThread().enqueue(request);
    }

    /**
     * Restores the title and soft keys and, for multi-page results, the page bar and current page.
     * The saved visible page window is written back after super.setCurrentPage.
     */
    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("ПОИСК");
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        if (pageCount > 1) {
            locked = false;
            setNumberOfPages(pageCount);
            super.setCurrentPage(shownPage);
            M2CMidlet.getCanvas().firstVisiblePage = savedFirstVisiblePage;
            M2CMidlet.getCanvas().lastVisiblePage = savedLastVisiblePage;
        }
        shownPage = super.currentPage;
        M2CMidlet.getCanvas().setInfoText(null);
    }

    public final void onAutoRefresh() {
    }

    /**
     * Commands are matched by identity with the labels created for this screen.
     */
    public final void onCommand(TextLabel cmd) {
        if (cmd == searchCommand) {
            quickSearch();
        } else if (cmd == addFriendCommand) {
            requestAddFriend();
        } else if (cmd == sendMessageCommand) {
            openCompose();
        }
    }

    /**
     * Dispatches a finished request by its tag. Any exception is printed and swallowed, so a bad
     * reply leaves the screen as it is.
     */
    public final void writeBytes(NetworkRequest request, byte[] writtenBytes) {
        try {
            if (request.tag == 1) {
                // The reply is shown for whichever card is selected now; if the selection has
                // moved off a card, the reply is dropped.
                if (!(resultList.getSelected() instanceof UserCard)) {
                    return;
                }
                UserCard user = (UserCard) resultList.getSelected();
                ScreenStack.push(new ProfileScreen(writtenBytes, user.userId));
            } else if (request.tag == 3) {
                // A search reply builds a fresh screen with the same query and the page that was
                // asked for, and it replaces this one on the stack.
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.replace(new PeopleSearchScreen(nameField.text, writtenBytes, loadedPage));
            } else if (request.tag == 2) {
                JsonObject jobj;
                try {
                    jobj = new JsonObject(new String(writtenBytes));
                    String ok = jobj.get("ok").toString();
                    // An ok of 1 means the request was sent and 4 that it was already sent;
                    // anything else counts as an unknown reply.
                    if (ok.equals("1")) {
                        M2CMidlet.getCanvas().showMessage("Пользователь получил уведомление и подтвердит, что вы его друг", "ОК", null, 0);
                    } else if (ok.equals("4")) {
                        M2CMidlet.getCanvas().showMessage("Заявка уже была отправлена. Повторно заявка отправлена не будет.", "ОК", null, 0);
                    } else {
                        M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                    }

                } catch (JsonException e) {
                    e.printStackTrace();
                    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Any text reply is shown as a message box.
     */
    public final void writeString(NetworkRequest t, String message) {
        M2CMidlet.getCanvas().showMessage(message, "ОК", null, 1);
    }
}
