/*
 * Shows one page of the message history with a single peer, built from a JSON server reply, and
 * handles the actions on that page. The constructor parses the reply into MessageItem entries
 * inside a ScrollPanel and then adds the command labels. Key presses and onCommand start network
 * requests tagged 1, 4, 5 or 6, and writeBytes or writeString routes each reply by that tag.
 * Loading another page never changes this instance: a tag-1 reply builds a new MessagesScreen that
 * replaces this one on ScreenStack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Implements CommandListener2 for menu commands and RecordWriter for network replies, and passes
 * itself as the callback to every NetworkRequest it builds.
 */
public final class MessagesScreen extends Screen implements CommandListener2, RecordWriter {

    private ScrollPanel messageList;
    /**
     * Set when the delete confirmation dialog is shown. The next -6 key then runs deleteMessage,
     * while -7 cancels the confirmation.
     */
    private boolean deletePending = false;
    private boolean exitPending = false;
    /**
     * Total message count from the server field "n" across all pages, not the number of items on
     * this page. It drives pageCount and the info text.
     */
    private int messageCount = 0;
    /**
     * Page number of the most recent tag-1 request. The replacement screen built from that reply
     * opens on this page.
     */
    private int loadedPage = -1;
    private TextLabel viewCommand = new TextLabel("Просмотр сообщения");
    private TextLabel deleteCommand = new TextLabel("Удалить");
    private TextLabel newCommand = new TextLabel("Новое сообщение");
    private TextLabel refreshCommand = new TextLabel("Обновить страницу");
    private TextLabel profileCommand = new TextLabel("Профиль отправителя");
    private MessageItem[] messages = null;
    /**
     * listTop and listBottom are the pixel bounds of the list. pageCount stays -1 when "n" or "d"
     * fails to parse, so onResume locks the pager.
     */
    private int listTop, listBottom, pageCount = -1;
    /**
     * One-based page number whose messages this instance holds.
     */
    private int shownPage = 1;
    /**
     * Pager visible range saved by onHide and written back by onResume.
     */
    private int savedFirstVisiblePage = -1, savedLastVisiblePage = -1;
    /**
     * Taken from field "h". It is sent with the mark-as-read request, and delete and read replies
     * overwrite it.
     */
    private String timestamp = null;
    private String peerId = null;
    private String peerName = null;


    public MessagesScreen(String peerId, String peerName, byte[] data, int pageNo) {
        // Input is locked while the screen is built, so keys cannot act on a half-filled list.
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setTitle("ИСТОРИЯ СООБЩЕНИЙ");
        M2CMidlet.getCanvas().setInfoText("");
        M2CMidlet.getCanvas().setSoftKeys("", "");
        shownPage = pageNo;
        this.peerId = peerId;
        this.peerName = peerName;
        // Must run before layoutCommands, which checks messageCount and messageList to decide
        // which commands to add.
        parseMessages(data);
        layoutCommands();
        M2CMidlet.getCanvas().setLoading(false);
        // Parsing may have opened a dialog (error, no messages, empty page). In that case the
        // blank soft keys set above stay in place.
        if (!M2CMidlet.getCanvas().messageVisible) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        M2CMidlet.getCanvas().inputLocked = false;
    }

    /**
     * The view, profile and delete commands need a selected message, so they are added only when a
     * list exists. New and refresh are always added.
     */
    private void layoutCommands() {
        if (messageCount > 0 && messageList != null) {
            addItem(viewCommand);
            addItem(profileCommand);
            addItem(deleteCommand);
        }
        addItem(newCommand);
        addItem(refreshCommand);
    }

    /**
     * Each field gets its own parse and try. A missing "h" only warns, while a failure on "n" or
     * "d" returns early, leaving messages and messageList null.
     */
    private void parseMessages(byte[] data) {
        JsonObject root = null;
        try {
            root = new JsonObject(new String(data));
            String countStr = root.get("n").toString();
            messageCount = Integer.parseInt(countStr);
        } catch (JsonException e) {
            e.printStackTrace();
            M2CMidlet.getCanvas().showMessage(
                "Невозможно получить количество сообщений с сервера", "ОК", null, 1);
            return;
        }
        try {
            root = new JsonObject(new String(data));
            timestamp = root.get("h").toString();
        } catch (JsonException e) {
            M2CMidlet.getCanvas().showMessage(
                "Невозможно получить timestamp сообщений", "ОК", null, 1);
        }
        JsonArray messagesArr = null;
        try {
            root = new JsonObject(new String(data));
            messagesArr = new JsonArray(root.get("d").toString());
        } catch (JsonException e) {
            e.printStackTrace();
            M2CMidlet.getCanvas().showMessage(
                "Неизвесный ответ сервера", "ОК", null, 1);
            return;
        }
        // Each entry is an array: [0] id, [1] date, [2] a JSON array string with the text first,
        // [3] and [4] party arrays of id, name, avatar URL, file name, width and height, and [5]
        // status. Every read has its own catch, so a missing piece stays an empty string.
        if (messagesArr.length() > 0) {
            messages = new MessageItem[messagesArr.length()];
            for (int i = 0; i < messagesArr.length(); i++) {
                String messageId = "", date = "", text = "", senderId = "", senderName = "";
                String senderAvatar = "", senderAvatarWidth = "", senderAvatarHeight = "", recipientAvatar = "";
                String recipientAvatarWidth = "", recipientAvatarHeight = "", status = "";
                try { messageId = messagesArr.getArray(i).getString(0); } catch (Exception ignored) {}
                try { date = messagesArr.getArray(i).getString(1); } catch (Exception ignored) {}
                try { text = new JsonArray(messagesArr.getArray(i).getString(2)).getString(0); } catch (Exception ignored) {}
                try { senderId = new JsonArray(messagesArr.getArray(i).getString(3)).getString(0); } catch (Exception ignored) {}
                try { senderName = new JsonArray(messagesArr.getArray(i).getString(3)).getString(1); } catch (Exception ignored) {}
                try {
                    // the file name is swapped into the URL's last path segment, keeping its extension
                    String baseUrl = new JsonArray(messagesArr.getArray(i).getString(3)).getString(2);
                    String tmpName = new JsonArray(messagesArr.getArray(i).getString(3)).getString(3);
                    // Example: a base URL ending in "/img/u1/a.jpg" with file name "b" gives
                    // "/img/u1/b.jpg". A URL without "." makes lastIndexOf return -1, substring
                    // throws, and the avatar stays empty.
                    String ext = baseUrl.substring(baseUrl.lastIndexOf(".".charAt(0)));
                    senderAvatar = baseUrl.substring(0, baseUrl.lastIndexOf("/".charAt(0)) + 1) + tmpName + ext;
                } catch (Exception ignored) {}
                try { senderAvatarWidth = new JsonArray(messagesArr.getArray(i).getString(3)).getString(4); } catch (Exception ignored) {}
                try { senderAvatarHeight = new JsonArray(messagesArr.getArray(i).getString(3)).getString(5); } catch (Exception ignored) {}
                try { new JsonArray(messagesArr.getArray(i).getString(4)).getString(0); } catch (Exception ignored) {}
                try { new JsonArray(messagesArr.getArray(i).getString(4)).getString(1); } catch (Exception ignored) {}
                try {
                    String extUrl = new JsonArray(messagesArr.getArray(i).getString(4)).getString(2);
                    String tmpName = new JsonArray(messagesArr.getArray(i).getString(4)).getString(3);
                    String ext = extUrl.substring(extUrl.lastIndexOf(".".charAt(0)));
                    recipientAvatar = extUrl.substring(0, extUrl.lastIndexOf("/".charAt(0)) + 1) + tmpName + ext;
                } catch (Exception ignored) {}
                try { recipientAvatarWidth = new JsonArray(messagesArr.getArray(i).getString(4)).getString(4); } catch (Exception ignored) {}
                try { recipientAvatarHeight = new JsonArray(messagesArr.getArray(i).getString(4)).getString(5); } catch (Exception ignored) {}
                try { status = messagesArr.getArray(i).getString(5); } catch (Exception ignored) {}

                // If the current user sent the message, the recipient is the peer. Otherwise the
                // recipient is the current user, shown as "я".
                String recipientName, recipientId;
                if (senderId.equals(Settings.getUserId())) {
                    recipientName = peerName;
                    recipientId = peerId;
                } else {
                    recipientName = "я";
                    recipientId = Settings.getUserId();
                }
                messages[i] = new MessageItem(messageId, date, text, senderId, senderName,
                    senderAvatar, senderAvatarWidth, senderAvatarHeight, recipientId, recipientName,
                    recipientAvatar, recipientAvatarWidth, recipientAvatarHeight, status, true);
            }
        }
        if (messages != null) {
            listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
            listBottom = M2CMidlet.getCanvas().getBodyHeight() - PagedCanvas.defaultSpacing;
            // Ceiling division at 20 messages per page: 45 messages give 45/20 + 1 = 3 pages, and
            // 40 give exactly 2.
            if (messageCount % 20 == 0) {
                pageCount = messageCount / 20;
            } else {
                pageCount = messageCount / 20 + 1;
            }
            // The pager appears only with more than one page. The locked flag makes setCurrentPage
            // ignore requests, and listTop moves down by the page bar height.
            if (pageCount > 1) {
                locked = false;
                setNumberOfPages(pageCount);
                super.setCurrentPage(shownPage);
                listTop += M2CMidlet.getCanvas().pageBarHeight;
            } else {
                locked = true;
            }
            // Clears any selection flag before the items go into the new panel.
            for (int i = 0; i < messages.length; i++) {
                messages[i].selected = false;
            }
            messageList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, messages);
            // Shows the range on this page. For page 3 of 45 messages: (3-1)*20+1 = 41 to min(60,
            // 45) = 45.
            M2CMidlet.getCanvas().setInfoText("Всего " + messageCount + " " + "сообщ." + " " +
                "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" +
                (shownPage * 20 > messageCount ? messageCount : (shownPage * 20)) + ".");
        } else if (messageCount <= 0) {
            M2CMidlet.getCanvas().showMessage("Нет сообщений", "ОК", null, 0);
        } else {
            if (messageCount % 20 == 0) {
                pageCount = messageCount / 20;
            } else {
                pageCount = messageCount / 20 + 1;
            }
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
     * Saves the page and pager range so onResume can restore them after another screen was on top.
     */
    public final void onHide() {
        shownPage = super.currentPage;
        savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
        savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
        System.gc();
    }

    /**
     * Drops references to the list, items and two commands so they can be collected.
     */
    public final void dispose() {
        messageList = null;
        viewCommand = null;
        deleteCommand = null;
        messages = null;
        System.gc();
    }

    public final void onAutoRefresh() {}

    public final void paint(Graphics g) {
        if (messageList != null) messageList.paint(g);
    }

    /**
     * Keys are ignored while the canvas is loading. Codes -1 to -4 go to the list only when no
     * dialog is shown.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -1:
            case -2:
            case -3:
            case -4:
                if (M2CMidlet.getCanvas().loading) return;
                if (messageList != null && !M2CMidlet.getCanvas().messageVisible) {
                    messageList.onKeyAction(keyCode);
                }
                break;
            case -6:
                if (M2CMidlet.getCanvas().loading) return;
                // Checked before the dialog branch, so a pending exit wins over a pending delete.
                if (exitPending) {
                    exitPending = false;
                    M2CMidlet.getCanvas().hideMessage();
                    ScreenStack.pop();
                    return;
                }
                if (M2CMidlet.getCanvas().messageVisible) {
                    // Confirming the delete sends the request and leaves the dialog for the reply
                    // to replace. Any other dialog is simply closed.
                    if (deletePending) {
                        deletePending = false;
                        deleteMessage();
                        return;
                    }
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                    return;
                }
                break;
            case -7:
                if (M2CMidlet.getCanvas().loading) return;
                // With no dialog, -7 leaves the screen. With a dialog, it only cancels a pending
                // delete, and other dialogs stay open.
                if (!M2CMidlet.getCanvas().messageVisible) {
                    ScreenStack.pop();
                    return;
                }
                if (M2CMidlet.getCanvas().messageVisible) {
                    if (deletePending) {
                        deletePending = false;
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                    }
                }
                break;
            case -5:
                if (M2CMidlet.getCanvas().loading) return;
                if (exitPending) {
                    exitPending = false;
                    M2CMidlet.getCanvas().hideMessage();
                    ScreenStack.pop();
                    return;
                }
                // With a dialog, -5 only closes it. Otherwise it opens the selected message.
                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                    return;
                }
                openMessage();
                return;
            default:
        }
    }

    /**
     * A received unread message is first marked read through a tag-6 request, and it is opened
     * only when the reply arrives. Other messages open at once, and deleted ones only show a
     * notice.
     */
    private void openMessage() {
        if (messageList != null && messageList.getSelected() instanceof MessageItem) {
            MessageItem msg = (MessageItem) messageList.getSelected();
            if (msg.deleted) {
                M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
            } else if (msg.unread && msg.received) {
                MultipartRequest mpReq = new MultipartRequest();
                mpReq.url = "http://userapi.com/data?act=history&message=" + timestamp + "&read=" +
                    msg.messageId + "&sid=" + Settings.getSessionId();
                mpReq.method = "GET";
                NetworkRequest req = new NetworkRequest(mpReq, this, 6);
                M2CMidlet.getNetworkThread().enqueue(req);
            } else {
                msg.open();
            }
        }
    }

    /**
     * Requests the same page again. Offsets are (p-1)*20 and p*20, so page 2 asks from 20 to 40.
     * loadedPage makes the reply rebuild this page.
     */
    private void reloadPage() {
        int p = shownPage;
        MultipartRequest mpReq = new MultipartRequest();
        mpReq.url = "http://userapi.com/data?act=message&from=" + ((p - 1) * 20) + "&to=" + (p * 20) +
            "&id=" + peerId + "&sid=" + Settings.getSessionId();
        mpReq.method = "GET";
        NetworkRequest req = new NetworkRequest(mpReq, this, 1);
        loadedPage = p;
        M2CMidlet.getNetworkThread().enqueue(req);
    }

    /**
     * Both id parameters use the sender's id for a received message and the user's own id for a
     * sent one. wid adds "_" and the message id, for example "12_345". The reply comes back as tag
     * 4.
     */
    private void deleteMessage() {
        if (messageList.getSelected() instanceof MessageItem) {
            MessageItem msg = (MessageItem) messageList.getSelected();
            if (msg.deleted) {
                M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
                return;
            }
            MultipartRequest mpReq = new MultipartRequest();
            mpReq.url = "http://userapi.com/data?act=del_message&id=" +
                (msg.received ? msg.senderId : Settings.getUserId()) +
                "&wid=" + (msg.received ? msg.senderId : Settings.getUserId()) + "_" +
                msg.messageId + "&sid=" + Settings.getSessionId();
            mpReq.method = "GET";
            NetworkRequest req = new NetworkRequest(mpReq, this, 4);
            M2CMidlet.getNetworkThread().enqueue(req);
        }
    }

    /**
     * Rebuilds the pager from pageCount. The saved visible range is assigned after
     * super.setCurrentPage, so the restored values are the final ones.
     */
    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("ИСТОРИЯ СООБЩЕНИЙ");
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        if (pageCount > 1) {
            locked = false;
            setNumberOfPages(pageCount);
            super.setCurrentPage(shownPage);
            M2CMidlet.getCanvas().firstVisiblePage = savedFirstVisiblePage;
            M2CMidlet.getCanvas().lastVisiblePage = savedLastVisiblePage;
        } else {
            locked = true;
        }
        M2CMidlet.getCanvas().setInfoText("Всего " + messageCount + " " + "сообщ." + " " +
            "На странице сообщения #" + ((shownPage - 1) * 20 + 1) + "-" +
            (shownPage * 20 > messageCount ? messageCount : (shownPage * 20)) + ".");
    }

    /**
     * Delete only shows a confirmation here, and the request is sent when -6 confirms it. An
     * already deleted message gets a notice instead.
     */
    public final void onCommand(TextLabel cmd) {
        if (cmd == deleteCommand) {
            if (messageList != null && messageList.getSelected() instanceof MessageItem) {
                MessageItem msg = (MessageItem) messageList.getSelected();
                if (msg.deleted) {
                    M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
                    return;
                }
            }
            if (messageList != null && messageList.getSelected() instanceof MessageItem) {
                M2CMidlet.getCanvas().showMessage(
                    "Вы действительно хотите удалить это сообщение?", "ДА", "НЕТ", 2);
                deletePending = true;
                return;
            }
        } else if (cmd == viewCommand) {
            openMessage();
        } else if (cmd == refreshCommand) {
            reloadPage();
        } else if (cmd == profileCommand) {
            openProfile();
        } else if (cmd == newCommand) {
            // The loading flag makes handleKey ignore keys until it is cleared.
            M2CMidlet.getCanvas().setLoading(true);
            ScreenStack.push(new ComposeScreen(peerName, peerId, 0));
        }
    }

    /**
     * Asks for the sender's profile with tag 5. The reply's bytes go straight into a new
     * ProfileScreen.
     */
    private void openProfile() {
        if (messageList.getSelected() instanceof MessageItem) {
            MessageItem msg = (MessageItem) messageList.getSelected();
            MultipartRequest mpReq = new MultipartRequest();
            mpReq.url = "http://userapi.com/data?act=profile&id=" + msg.senderId + "&sid=" + Settings.getSessionId();
            mpReq.method = "GET";
            NetworkRequest req = new NetworkRequest(mpReq, this, 5);
            M2CMidlet.getNetworkThread().enqueue(req);
        }
    }

    /**
     * Shows the text in a dialog. For a tag-6 request, the selected message is still opened.
     */
    public final void writeString(NetworkRequest request, String responseText) {
        M2CMidlet.getCanvas().showMessage(responseText, "ОК", null, 1);
        if (request.tag == 6 && messageList != null && messageList.getSelected() instanceof MessageItem) {
            MessageItem msg = (MessageItem) messageList.getSelected();
            msg.open();
        }
    }

    /**
     * Does not switch pages locally. It requests the page, and the tag-1 reply replaces the whole
     * screen. Calls are ignored when the pager is locked or the page is below 1.
     */
    public final void setCurrentPage(int pageNum) {
        if (locked) return;
        if (pageNum < 1) return;
        MultipartRequest mpReq = new MultipartRequest();
        mpReq.url = "http://userapi.com/data?act=message&from=" + ((pageNum - 1) * 20) + "&to=" + (pageNum * 20) +
            "&id=" + peerId + "&sid=" + Settings.getSessionId();
        mpReq.method = "GET";
        NetworkRequest req = new NetworkRequest(mpReq, this, 1);
        loadedPage = pageNum;
        M2CMidlet.getNetworkThread().enqueue(req);
    }

    /**
     * One outer catch means any failure while handling a reply is printed and otherwise ignored.
     */
    public final void writeBytes(NetworkRequest request, byte[] data) {
        try {
            // A delete reply with "ok" equal to "1" marks the item that is selected when the reply
            // arrives.
            if (request.tag == 4) {
                String responseText = new String(data);
                JsonObject root = null;
                try {
                    root = new JsonObject(responseText);
                    String ok = root.get("ok").toString();
                    if (ok.equals("1")) {
                        if (messageList.getSelected() instanceof MessageItem) {
                            MessageItem msg = (MessageItem) messageList.getSelected();
                            msg.deleted = true;
                        }
                        M2CMidlet.getCanvas().showMessage("Сообщение удалено", "ОК", null, 0);
                    } else {
                        M2CMidlet.getCanvas().showMessage("Невозможно удалить сообщение", "ОК", null, 1);
                    }
                    // The first element of the first "h" entry becomes the new timestamp. If this
                    // fails, the method falls through to its end without a dialog.
                    try {
                        JsonArray historyArr = new JsonArray(root.get("h").toString());
                        JsonArray lastMsg = new JsonArray(historyArr.getString(0));
                        timestamp = lastMsg.getString(0);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                    return;
                }
            } else if (request.tag == 1) {
                // The new screen's constructor clears the loading flag once it has parsed the
                // data.
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.replace(new MessagesScreen(peerId, peerName, data, loadedPage));
                return;
            } else if (request.tag == 5) {
                if (messageList.getSelected() instanceof MessageItem) {
                    M2CMidlet.getCanvas().setLoading(true);
                    MessageItem msg = (MessageItem) messageList.getSelected();
                    ScreenStack.push(new ProfileScreen(data, msg.senderId));
                    return;
                }
            } else if (request.tag == 6) {
                String responseText = new String(data);
                JsonObject root = null, mmsgs = null;
                try {
                    root = new JsonObject(responseText);
                    String messageStr = root.get("message").toString();
                    mmsgs = new JsonObject(messageStr);
                    JsonArray mhistoryArr = new JsonArray(mmsgs.get("h").toString());
                    JsonArray mlastMsg = new JsonArray(mhistoryArr.getString(0));
                    timestamp = mlastMsg.getString(0);
                    JsonArray mlastRaw = new JsonArray(mlastMsg.getString(2));
                    mlastRaw.getString(0);
                    mlastRaw.getString(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (messageList != null && messageList.getSelected() instanceof MessageItem) {
                    MessageItem msg = (MessageItem) messageList.getSelected();
                    msg.markRead();
                    msg.open();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
