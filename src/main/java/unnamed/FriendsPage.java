/*
 * Shows a paged, scrollable list of a user's friends built from a JSON array response. The viewer
 * can open a friend's profile or write to them, and on their own profile can remove friends,
 * answer friend requests and switch between lists. The constructor parses the data, splits it into
 * pages of 20 cards and adds the command buttons. Each command queues a network request with a
 * numeric tag, and writeBytes routes the response by that tag, either replacing this screen with a
 * new one or marking the selected card. The pendingRemoval flag links the confirmation opened by
 * onCommand to the key handler that confirms or cancels it, while onHide and onResume save and
 * restore the current page and the visible page window.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Acts as its own network callback through writeBytes and writeString and as the listener for its
 * buttons, so every request and command comes back into this instance.
 */
public final class FriendsPage extends Screen implements RecordWriter, CommandListener2 {   
    /**
     * Null when there are no cards; replaced by a new panel on each page change.
     */
    private ScrollPanel friendList;
    /**
     * All parsed cards in response order; stays null when the response is empty or unparsable,
     * which later methods check to decide whether there is a list at all.
     */
    private UserCard[] friends = null;
    /**
     * Cards of the page being shown, the array handed to friendList; with one page it is the same
     * array as friends, otherwise a copy of up to 20 cards.
     */
    private UserCard[] pageItems = null;
    /**
     * Vertical bounds of the list area in pixels, computed once in loadFriends and reused whenever
     * setCurrentPage rebuilds the panel.
     */
    private int listTop, listBottom;
    private int pageCount = -1; // сколько страниц
    /**
     * One-based page number used for the info text; refreshed from the base class page on hide,
     * resume and page change.
     */
    private int shownPage = 1;
    /**
     * Page window of the canvas saved by onHide; -1 until the screen has been hidden once.
     */
    private int savedFirstVisiblePage = -1;
    private int savedLastVisiblePage = -1;
    private TextLabel onlineCommand = new TextLabel("Друзья online");
    private TextLabel allFriendsCommand = new TextLabel("Все друзья");
    private TextLabel sendMessageCommand = new TextLabel("Отправить сообщение");
    private TextLabel removeCommand = new TextLabel("Убрать из друзей");
    private TextLabel addCommand = new TextLabel("Добавить в друзья");
    private TextLabel rejectCommand = new TextLabel("Отклонить заявку");
    /**
     * Which list is shown: 0 all friends, 1 online, 2 new friend requests, 3 mutual friends,
     * matching the titles and buttons below.
     */
    private int mode = 0;
    /**
     * Set while the delete confirmation is on screen, so keys -6 and -7 confirm or cancel it
     * instead of just closing a message.
     */
    private boolean pendingRemoval;
    /**
     * Stays 0 for an empty list, which gives the info text a range of 1 to 0.
     */
    private int totalCount = 0;
    private String userId = null;
    private boolean ownProfile = false; // если это собственный профиль

    public FriendsPage(byte[] jsonData, int mode, String userId) {
        // Input stays locked while the list is built and is unlocked at the end, so keys cannot
        // reach a half-built screen.
        M2CMidlet.getCanvas().inputLocked = true;
        this.userId = userId;
        // userId must not be null here, or this call throws; the comparison ignores case and
        // decides whether the owner-only buttons are added.
        if (this.userId.equalsIgnoreCase(Settings.getUserId())) {
            ownProfile = true;
        }
        this.mode = mode;
        
        switch (mode) {
            case 0: M2CMidlet.getCanvas().setTitle("ДРУЗЬЯ"); break;
            case 1: M2CMidlet.getCanvas().setTitle("ДРУЗЬЯ ONLINE"); break;
            case 2: M2CMidlet.getCanvas().setTitle("НОВЫЕ ДРУЗЬЯ"); break;
            case 3: M2CMidlet.getCanvas().setTitle("ОБЩИЕ ДРУЗЬЯ"); break;
        }

        // Info text and soft keys are cleared first; loadFriends sets the info text again and may
        // open a message for an empty list.
        M2CMidlet.getCanvas().setInfoText("");
        M2CMidlet.getCanvas().setSoftKeys("", "");
        loadFriends(jsonData);
        addButtons();
        // When loadFriends opened an empty-list message the soft keys are left to it; otherwise
        // the usual options and back labels are set.
        if (!M2CMidlet.getCanvas().messageVisible) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }

        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().inputLocked = false;
    }

    /**
     * Adds buttons in a fixed order: send message for any non-empty list, the rest only on the own
     * profile and by mode, with card actions left out when there are no cards.
     */
    private void addButtons() {
        if (friends != null) {
            addItem(sendMessageCommand);
        }
        // остальные кнопки показываются только владельцу профиля
        if (ownProfile) {
            switch (mode) {
                case 0: // все друзья
                    if (friends != null) {
                        addItem(removeCommand);
                    }
                    addItem(onlineCommand);
                    break;
                case 1: // друзья онлайн
                    if (friends != null) {
                        addItem(removeCommand);
                    }
                    addItem(allFriendsCommand);
                    break;
                case 2: // запросы в друзья
                    if (friends != null) {
                        addItem(addCommand);
                        addItem(rejectCommand);
                    }
                    addItem(allFriendsCommand);
                    addItem(onlineCommand);
                    break;
                case 3: // общие друзья - ничего
                    break;
            }
        }
    }

    private void loadFriends(byte[] responseData) {
        JsonArray array = null;
        try {
            // Bytes are decoded with the platform default charset; a parse failure leaves array
            // null and is handled exactly like an empty list.
            array = new JsonArray(new String(responseData));
        } catch (JsonException e) {
            e.printStackTrace();
        }
        if (array != null && array.length() > 0) {
            friends = new UserCard[array.length()];
            for (int i = 0; i < array.length(); i++) {
                // Each field is read in its own try, so a missing or malformed column stays ""
                // without losing the other columns or the row.
                String id = "";
                String fullName = "";
                String onlineInfo = "";
                String prefix = "";
                try { id = array.getArray(i).getString(0); } catch (JsonException e) {}
                try { fullName = array.getArray(i).getString(1); } catch (JsonException e) {}
                try { onlineInfo = array.getArray(i).getString(2); } catch (JsonException e) {}
                try { prefix = array.getArray(i).getString(3); } catch (JsonException e) {}
                friends[i] = new UserCard(id, fullName, onlineInfo, prefix, true);
            }
        }
        if (friends != null) {
            listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
            listBottom = PagedCanvas.getBodyHeight() - PagedCanvas.defaultSpacing;
            // Page count is the ceiling of length / 20: 45 friends give 45 / 20 = 2 plus one for
            // the remainder, so 3 pages; 40 friends give exactly 2.
            if (friends.length % 20 == 0) {
                pageCount = friends.length / 20;
            } else {
                pageCount = friends.length / 20 + 1;
            }
            // Only with more than one page is the page bar set up; the base setCurrentPage is
            // called directly, so the override's rebuild is skipped and the first 20 cards are
            // copied here by hand.
            if (pageCount > 1) {
                locked = false;
                setNumberOfPages(pageCount);
                shownPage = 1;
                super.setCurrentPage(shownPage);
                pageItems = new UserCard[20];
                System.arraycopy(friends, 0, pageItems, 0, 20);
                // The list starts below the page bar, which is only present when there are several
                // pages.
                listTop = listTop + M2CMidlet.getCanvas().pageBarHeight;
            } else {
                pageItems = friends;
            }
            // Selection flags are cleared because the same card objects are reused each time a
            // page is rebuilt.
            for (int i = 0; i < pageItems.length; i++) {
                pageItems[i].selected = false;
            }
            // The panel is indented 10 pixels from the left edge and fills the height between
            // listTop and listBottom.
            friendList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, pageItems);
            totalCount = friends.length;
        } else {
            // Messages on the own profile just say the list is empty; for another user they also
            // allow that access may be refused, except for new friend requests.
            if (ownProfile) {
                switch (mode) {
                    case 0:
                        M2CMidlet.getCanvas().showMessage("Пока нет друзей...", "ОК", null, 0);
                        break;
                    case 1:
                        M2CMidlet.getCanvas().showMessage("Нет друзей online", "ОК", null, 0);
                        break;
                    case 2:
                        M2CMidlet.getCanvas().showMessage("Нет новых друзей", "ОК", null, 0);
                        break;
                    case 3:
                        M2CMidlet.getCanvas().showMessage("Нет общих друзей", "ОК", null, 0);
                        break;
                }
            } else {
                switch (mode) {
                    case 0:
                        M2CMidlet.getCanvas().showMessage("Нет друзей или доступ запрещен", "ОК", null, 0);
                        break;
                    case 1:
                        M2CMidlet.getCanvas().showMessage("Нет друзей online или доступ запрещен", "ОК", null, 0);
                        break;
                    case 2:
                        M2CMidlet.getCanvas().showMessage("Нет новых друзей", "ОК", null, 0);
                        break;
                    case 3:
                        M2CMidlet.getCanvas().showMessage("Нет общих друзей или доступ запрещен", "ОК", null, 0);
                        break;
                }
            }
        }
        // Info text gives the total and the range on the current page: with 45 friends on page 3,
        // from (3-1)*20+1 = 41 to min(60, 45) = 45.
        M2CMidlet.getCanvas().setInfoText("Всего друзей " + totalCount + ". На странице друзья с" +
            " " + ((shownPage - 1) * 20 + 1) + " " + "по" + " " +
            (shownPage * 20 > totalCount ? totalCount : shownPage * 20) + ".");
    }

    /**
     * Drops every reference the page holds, including the list and the button labels, and asks for
     * garbage collection; the page cannot be used afterwards.
     */
    public final void dispose() {
        friendList = null;
        friends = null;
        pageItems = null;
        onlineCommand = null;
        allFriendsCommand = null;
        sendMessageCommand = null;
        removeCommand = null;
        addCommand = null;
        rejectCommand = null;
        userId = null;
        
        System.gc();
    }

    /**
     * Remembers the base class page and the canvas page window so onResume can put the page bar
     * back where it was.
     */
    public final void onHide() {
        shownPage = super.currentPage;
        savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
        savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
        System.gc();
    }

    /**
     * While a request is loading, only back does anything, and it cancels the request; an open
     * message is closed by -6 or -5, while -7 closes only the delete confirmation.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -7: { // НАЗАД
                if (M2CMidlet.getCanvas().loading) {
                    cancelRequest();
                    return;
                }
                // если нет сообщения - возвращаемся назад
                if (!M2CMidlet.getCanvas().messageVisible) {
                    // With no message open, back leaves this page.
                    ScreenStack.pop();
                    return;
                } else {
                    // если открыт запрос на удаление - отменяем его
                    if (M2CMidlet.getCanvas().messageVisible) {
                        // Other messages, such as errors, stay open on back and must be closed
                        // with -6 or -5.
                        if (pendingRemoval) {
                            pendingRemoval = false;
                            M2CMidlet.getCanvas().hideMessage();
                            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
            }
            case -6: { // ОПЦИИ
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }
                // если установлено подтверждение удаления и есть сообщения
                if (pendingRemoval && M2CMidlet.getCanvas().messageVisible) {
                    pendingRemoval = false;
                    M2CMidlet.getCanvas().hideMessage();
                    // удаляем друга
                    deleteFriend();
                    return;
                } else {
                    // закрываем сообщение
                    if (M2CMidlet.getCanvas().messageVisible) {
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                        return;
                    }
                }
                // With no message open, -6 is not handled here.
                break;
            }
            case -5: { // показать профиль
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }
                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                    return;
                }
                showProfile();
                return;
            }
            case -1: // навигация по списку
            case -2:
            case -3:
            case -4: { // обработчик скроллируемого списка
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }
                // Arrow keys go to the list, which does not exist for an empty list.
                if (friendList != null) {
                    friendList.onKeyAction(keyCode);
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Passes this page to the network thread's cancel and drops any pending removal.
     */
    private void cancelRequest() {
        M2CMidlet.getNetworkThread().cancel(this);
        pendingRemoval = false;
        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
    }

    /**
     * Asks for the viewed user's online friends over the range 0 to Integer.MAX_VALUE with the
     * session id; tag 1 makes writeBytes replace this page with a mode 1 page.
     */
    private void loadOnlineFriends() {
        MultipartRequest req = new MultipartRequest();
        req.url = "http://userapi.com/data?act=friends_online&from=0&to=2147483647&id=" + userId
                + "&sid=" + Settings.getSessionId();
        req.method = "GET";
        NetworkRequest netReq = new NetworkRequest(req, this, 1);
        M2CMidlet.getNetworkThread().enqueue(netReq);
    }

    /**
     * Opens a message screen for the selected card with its text and user id; a card already
     * marked deleted gets a message instead.
     */
    private void sendMessage() {
        if (friendList == null || !(friendList.getSelected() instanceof UserCard)) {
            return;
        }
        UserCard card = (UserCard) friendList.getSelected();
        if (card.deleted) {
            M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
            return;
        }
        M2CMidlet.getCanvas().setLoading(true);
        // создаём экран написания сообщения для отправки другу
        ScreenStack.push(new ComposeScreen(card.text, card.userId, 0));
    }

    /**
     * Queues a profile request for the selected card with tag 6; deleted cards are refused, and
     * the answer is handled in writeBytes.
     */
    private void showProfile() {
        if (friendList == null || !(friendList.getSelected() instanceof UserCard)) {
            return;
        }
        UserCard card = (UserCard) friendList.getSelected();
        if (card.deleted) {
            M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
            return;
        }
        // загружаем информацию о профиле пользователя
        MultipartRequest req = new MultipartRequest();
        req.url = "http://userapi.com/data?act=profile&id=" + card.userId + "&sid=" + Settings.getSessionId();
        req.method = "GET";
        NetworkRequest netReq = new NetworkRequest(req, this, 6);
        M2CMidlet.getNetworkThread().enqueue(netReq);
    }

    /**
     * Same range as loadOnlineFriends but for mutual friends, with tag 2, whose answer becomes a
     * mode 0 page.
     */
    private void loadMutualFriends() {
        MultipartRequest req = new MultipartRequest();
        req.url = "http://userapi.com/data?act=friends_mutual&from=0&to=2147483647&id=" + userId
                + "&sid=" + Settings.getSessionId();
        req.method = "GET";
        NetworkRequest netReq = new NetworkRequest(req, this, 2);
        M2CMidlet.getNetworkThread().enqueue(netReq);
    }

    /**
     * Reached only from the delete confirmation, which onCommand opens only when friendList holds
     * a selected card; queues del_friend with tag 4.
     */
    private void deleteFriend() {
        if (!(friendList.getSelected() instanceof UserCard)) {
            return;
        }
        UserCard card = (UserCard) friendList.getSelected();
        if (card.deleted) {
            M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
            return;
        }
        // удаляем друга
        MultipartRequest req = new MultipartRequest();
        req.url = "http://userapi.com/data?act=del_friend&id=" + card.userId + "&sid=" + Settings.getSessionId();
        req.method = "GET";
        NetworkRequest netReq = new NetworkRequest(req, this, 4);
        M2CMidlet.getNetworkThread().enqueue(netReq);
    }

    /**
     * Answers the selected friend request: isAdd true sends add_friend and false sends del_friend,
     * both with tag 5; cards already marked accepted or rejected get a message instead of a second
     * request.
     */
    private void requestFriendship(boolean isAdd) {
        if (!(friendList.getSelected() instanceof UserCard)) {
            return;
        }
        UserCard card = (UserCard) friendList.getSelected();
        if (card.accepted) {
            M2CMidlet.getCanvas().showMessage("Заявка принята", "ОК", null, 0);
            return;
        }
        if (card.rejected) {
            M2CMidlet.getCanvas().showMessage("Заявка отклонена", "ОК", null, 0);
            return;
        }
        
        // принимаем или отклоняем заявку
        MultipartRequest req = new MultipartRequest();
        String url;
        if (isAdd) {
            url = "http://userapi.com/data?act=add_friend&id=" + card.userId + "&sid=" + Settings.getSessionId();
        } else {
            url = "http://userapi.com/data?act=del_friend&id=" + card.userId + "&sid=" + Settings.getSessionId();
        }
        req.url = url;
        req.method = "GET";
        NetworkRequest netReq = new NetworkRequest(req, this, 5);
        M2CMidlet.getNetworkThread().enqueue(netReq);
    }

    /**
     * Nothing is drawn here when the list is empty.
     */
    public final void paint(Graphics g) {
        if (friendList != null) {
            friendList.paint(g);
        }
    }

    /**
     * Restores the title from mode, and the soft keys unless a message or loading owns them.
     */
    public final void onResume() {
        switch (mode) {
            case 0:
                M2CMidlet.getCanvas().setTitle("ДРУЗЬЯ");
                break;
            case 1:
                M2CMidlet.getCanvas().setTitle("ДРУЗЬЯ ONLINE");
                break;
            case 2:
                M2CMidlet.getCanvas().setTitle("НОВЫЕ ДРУЗЬЯ");
                break;
            case 3:
                M2CMidlet.getCanvas().setTitle("ОБЩИЕ ДРУЗЬЯ");
                break;
        }

        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        
        // For a paged list the page count, current page and saved page window go back to the
        // canvas; the panel is kept as it was, since the base setCurrentPage is called rather than
        // the override.
        if (pageCount > 1) {
            locked = false;
            setNumberOfPages(pageCount);
            super.setCurrentPage(shownPage);
            M2CMidlet.getCanvas().firstVisiblePage = savedFirstVisiblePage;
            M2CMidlet.getCanvas().lastVisiblePage = savedLastVisiblePage;
        }

        // Re-read from the base class so the info text matches the page bar.
        shownPage = super.currentPage;
        M2CMidlet.getCanvas().setInfoText("Всего друзей " + totalCount + ". На странице друзья с" +
                " " + ((shownPage - 1) * 20 + 1) + " " + "по" + " " +
                (shownPage * 20 > totalCount ? totalCount : shownPage * 20) + ".");
    }

    /**
     * Takes a one-based page; the base page is set first, and if the base class is locked nothing
     * else changes. Otherwise that page's cards are copied into a new array and a new panel is
     * built, so selection and scrolling start afresh.
     */
    public final void setCurrentPage(int page) {
        super.setCurrentPage(page);
        if (locked) {
            return;
        }
        int itemCount = 20;
        if (page == super.numberOfPages) {
            // The last page holds the remainder: with 45 friends and 3 pages, 45 - 2*20 = 5 cards,
            // copied from index (3-1)*20 = 40.
            itemCount = friends.length - (super.numberOfPages - 1) * 20;
        }
        pageItems = new UserCard[itemCount];
        System.arraycopy(friends, (page - 1) * 20, pageItems, 0, itemCount);
        for (int i = 0; i < pageItems.length; i++) {
            pageItems[i].selected = false;
        }
        friendList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, pageItems);
        shownPage = super.currentPage;
        M2CMidlet.getCanvas().setInfoText("Всего друзей " + totalCount + ". На странице друзья с" +
                " " + ((shownPage - 1) * 20 + 1) + " " + "по" + " " +
                (shownPage * 20 > totalCount ? totalCount : shownPage * 20) + ".");
    }

    // вызывается при приходе ошибки
    public final void writeString(NetworkRequest request, String error) {
        // Errors stop the loading indicator and show the error text.
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().showMessage(error, "ОК", null, 1);
    }

    // вызывается при получении ответа сервера
    public final void writeBytes(NetworkRequest request, byte[] responseData) {
        // Responses are routed by the tag set when the request was queued; any exception while
        // handling one is printed and dropped, leaving this page as it is.
        try {
        // Tags 1 and 2 replace this page in the stack with a new page built from the answer,
        // keeping the viewed user id.
        if (request.tag == 1) {
            // загружаем онлайн друзей
            ScreenStack.replace(new FriendsPage(responseData, 1, userId));
            return;
        }
        if (request.tag == 2) {
            // загружаем общих друзей
            ScreenStack.replace(new FriendsPage(responseData, 0, userId));
            return;
        }
        if (request.tag == 6) {
            // Uses the card selected when the answer arrives; any ProfileScreen already in the
            // stack is removed before this page is replaced by the new profile.
            if (friendList.getSelected() instanceof UserCard) {
                UserCard selectedCard = (UserCard) friendList.getSelected();
                // убираем из стека экран профиля
                ScreenStack.removeOf(ProfileScreen.class);
                ScreenStack.replace(new ProfileScreen(responseData, selectedCard.userId));
                return;
            }
        } else
        if (request.tag == 4) {
            // ответ на удаление пользователя
            String response = new String(responseData);
            JsonObject jsonObj = null;
            try {
                jsonObj = new JsonObject(response);
                // Values "5" and "0" of "ok" count as a removal, and the card is marked deleted so
                // later actions on it show a message instead of sending a request; any other value
                // reports failure, and bad JSON reports an unknown answer.
                if (jsonObj.get("ok").toString().equals("5") || jsonObj.get("ok").toString().equals("0")) {
                    if (friendList.getSelected() instanceof UserCard) {
                        UserCard selectedCard = (UserCard) friendList.getSelected();
                        selectedCard.deleted = true;
                    }
                    M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
                } else {
                    M2CMidlet.getCanvas().showMessage("Ошибка при удалении пользователя", "ОК", null, 1);
                }
                return;
            } catch (JsonException e) {
                e.printStackTrace();
                M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                return;
            }
        } else {
            if (request.tag == 5) {
                // ответ на принятие/отклонение заявки
                String response = new String(responseData);
                JsonObject jsonObj = null;
                try {
                    jsonObj = new JsonObject(response);
                    // Values "5", "0" and "4" of "ok" mark the selected card rejected, "2" and "3"
                    // mark it accepted, and any other value or bad JSON shows the unknown-answer
                    // message.
                    if (jsonObj.get("ok").toString().equals("5") || jsonObj.get("ok").toString().equals("0") || jsonObj.get("ok").toString().equals("4")) {
                        if (friendList.getSelected() instanceof UserCard) {
                            UserCard selectedCard = (UserCard) friendList.getSelected();
                            selectedCard.rejected = true;
                        }
                        M2CMidlet.getCanvas().showMessage("Заявка отклонена", "ОК", null, 0);
                    } else {
                        if (jsonObj.get("ok").toString().equals("2") || jsonObj.get("ok").toString().equals("3")) {
                            if (friendList.getSelected() instanceof UserCard) {
                                UserCard selectedCard = (UserCard) friendList.getSelected();
                                selectedCard.accepted = true;
                            }
                            M2CMidlet.getCanvas().showMessage("Заявка принята", "ОК", null, 0);
                        } else {
                            M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                        }
                    }
                } catch (JsonException e) {
                    e.printStackTrace();
                    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                }
            }
        }
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Buttons are matched by identity against the label fields; remove only opens a confirmation
     * and sets pendingRemoval, and the request itself is sent later from handleKey on -6.
     */
    public final void onCommand(TextLabel command) {
        if (command == onlineCommand) {
            loadOnlineFriends();
        } else if (command == allFriendsCommand) {
            loadMutualFriends();
        } else if (command == removeCommand) {
            if (friendList == null || !(friendList.getSelected() instanceof UserCard)) {
                return;
            }
            UserCard card = (UserCard) friendList.getSelected();
            if (card.deleted) {
                M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
            } else {
                M2CMidlet.getCanvas().showMessage("Вы точно хотите удалить участника из списка друзей?", "УДАЛИТЬ", "ОТМЕНА", 2);
                pendingRemoval = true;
            }
        } else if (command == sendMessageCommand) {
            sendMessage();
        } else if (command == addCommand) {
            requestFriendship(true);
        } else if (command == rejectCommand) {
            requestFriendship(false);
        }
    }

    public final void onAutoRefresh() {
    }
}
