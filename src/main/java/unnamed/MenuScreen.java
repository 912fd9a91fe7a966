/*
 * Main menu screen that shows a scrolling list of section captions and routes key presses to them.
 * Three captions can carry a count of new messages, friends or photos. Most sections are opened by
 * queueing a GET request on the shared network thread with an integer tag. When the reply comes
 * back, writeBytes switches on that tag and pushes the matching screen, while writeString shows
 * the reply text as a message. The counts come from a history request sent two seconds after
 * construction and again on auto-refresh or the refresh command. Each history reply rebuilds the
 * list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Главное меню приложения
 */
public class MenuScreen extends Screen implements RecordWriter, CommandListener2, Runnable {

    /**
     * True while the exit prompt is shown. A confirm key then logs out, and a second -7 press
     * closes the prompt. cancelRequest and writeString clear it.
     */
    private boolean exitPending = false;
    private TextLabel refreshItem = new TextLabel("Обновить страницу");
    private String pageTitle = null;
    private ScrollPanel menuList = null;
    private String[] menuLabels = {
        "МОЙ ПРОФИЛЬ",
        "МОЯ СТЕНА",
        "МОИ ДРУЗЬЯ",
        "МОИ ФОТО",
        "МОИ СООБЩЕНИЯ",
        "ПОИСК",
        "НАСТРОЙКИ",
        "СПРАВКА"};

    /**
     * Counts from the last history reply. buildMenu appends them to captions, and openFriends and
     * openPhotos use them to choose between the new-items list and the full list.
     */
    private int messageCount = 0;
    private int newFriends = 0;
    private int newPhotos = 0;

    /**
     * Конструктор.Создает меню
     * @param title
     */
    public MenuScreen(String title) {
        // Input stays locked while the header and list are set up, so key presses can't reach a
        // half-built screen.
        M2CMidlet.getCanvas().inputLocked = true;
        pageTitle = title;
        M2CMidlet.getCanvas().setTitle("");
        M2CMidlet.getCanvas().setInfoText(title);
        M2CMidlet.getCanvas().setSoftKeys("", "");
        buildMenu();
        setupRefreshItem();
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setTitle("ГЛАВНОЕ МЕНЮ");
        // If a message is already on screen, its buttons are kept; the menu soft keys are set only
        // when no message is visible.
        if (!M2CMidlet.getCanvas().messageVisible) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
        }
        M2CMidlet.getCanvas().inputLocked = false;
        // run sleeps before its request, so it gets its own thread to keep the constructor from
        // blocking.
        new Thread(this).start();
    }

    /**
     * Запросить историю операций запущенным потоком
     */
    public void run() {
        try {
            // The first history request waits two seconds. An interruption is only logged, and the
            // request is still sent.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        requestHistory();
    }
    
    /**
     * Добавить кнопку обновить
     */
    private void setupRefreshItem() {
        addItem(refreshItem);
    }

    /**
     * Создать меню
     */
    private void buildMenu() {
        ListItem[] items = null;
        // Every label gets a caption, but only the three counted entries can get a suffix.
        // Example: newFriends 3 gives "МОИ ДРУЗЬЯ (3)", while 0 leaves the plain label.
        items = new ListItem[menuLabels.length];
        for (int i = 0; i < menuLabels.length; i++) {
            int count = 0;
            if (menuLabels[i].equals("МОИ ДРУЗЬЯ")) {
                count = newFriends;
            } else if (menuLabels[i].equals("МОИ ФОТО")) {
                count = newPhotos;
            } else if (menuLabels[i].equals("МОИ СООБЩЕНИЯ")) {
                count = messageCount;
            }

            if (count > 0) {
                items[i] = new CaptionItem(
                    menuLabels[i] + " (" + count + ")",
                    Graphics.LEFT | Graphics.TOP
                );
            } else {
                items[i] = new CaptionItem(
                    menuLabels[i], 
                    Graphics.LEFT | Graphics.TOP
                );
            }
        }

        int menuX = 7;
        int menuY = M2CMidlet.getCanvas().getHeaderHeight() + (1 * PagedCanvas.defaultSpacing);
        int menuW = PagedCanvas.screenWidth - (7);
        int menuH = PagedCanvas.getBodyHeight() - (1 * PagedCanvas.defaultSpacing);
        // A new ScrollPanel replaces the old one on each call, so every history reply rebuilds the
        // list from the current counters.
        menuList = new ScrollPanel(menuX, menuY, menuW, menuH - menuY, 3, items);
    }

    /**
     * Работа с клавишами телефона
     * @param key
     */
    public final void handleKey(int key) {
        
        // -5 and -6 act the same, as do the four codes in the second group.
        switch (key) {
            
            case -5:
            case -6:
                if (M2CMidlet.getCanvas().loading) {
                    return;
                }

                // The order of these checks matters. A pending exit prompt is answered first, then
                // any other visible message is closed, and only when no message is shown does the
                // selection open a section.
                if (exitPending) {
                    exitPending = false;
                    M2CMidlet.getCanvas().hideMessage();
                    logout();
                    return;
                }

                if (M2CMidlet.getCanvas().messageVisible) {
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
                    return;
                }

                if (menuList != null && menuList.getSelected() instanceof CaptionItem) {
                    CaptionItem selectedItem = (CaptionItem) menuList.getSelected();
                    String text = selectedItem.caption;

                    // indexOf is used instead of equals because a caption may end in a count such
                    // as " (2)".
                    if (text.indexOf("МОЙ ПРОФИЛЬ") != -1) {
                        openProfile();
                    } else if (text.indexOf("МОИ ФОТО") != -1) {
                        openPhotos();
                    } else if (text.indexOf("МОИ СООБЩЕНИЯ") != -1) {
                        openInbox();
                    } else if (text.indexOf("СПРАВКА") != -1) {
                        // Help, search and settings need no request, so their screens are pushed
                        // at once after loading is set.
                        M2CMidlet.getCanvas().setLoading(true);
                        ScreenStack.push(new ScrollableTextScreen("СПРАВКА", AboutInfo.aboutText, null));
                    } else if (text.indexOf("МОЯ СТЕНА") != -1) {
                        openWall();
                    } else if (text.indexOf("МОИ ДРУЗЬЯ") != -1) {
                        openFriends();
                    } else if (text.indexOf("ПОИСК") != -1) {
                        M2CMidlet.getCanvas().setLoading(true);
                        ScreenStack.push(new PeopleSearchScreen("", null, 1));
                    } else if (text.indexOf("НАСТРОЙКИ") != -1) {
                        M2CMidlet.getCanvas().setLoading(true);
                        ScreenStack.push(new SettingsScreen());
                    }
                }
                break;

            case -2:
            case -1:
            case -3:
            case -4:
                
            // Navigation keys reach the list only when nothing is loading and no message covers
            // it.
            if (M2CMidlet.getCanvas().loading) {
                return;
            }
            
            if (menuList != null && !M2CMidlet.getCanvas().messageVisible) {
                menuList.onKeyAction(key);
            }                
            break;

            case -7:
            // While a request is loading, -7 cancels this screen's requests instead of opening the
            // exit prompt.
            if (M2CMidlet.getCanvas().loading) {
                cancelRequest();
                return;
            }

            // With no message shown, -7 opens the exit prompt, and a second -7 closes it. If some
            // other message is visible, nothing happens.
            if (!exitPending && !M2CMidlet.getCanvas().messageVisible) {
                exitPending = true;
                M2CMidlet.getCanvas().showMessage(
                    "Вы действительно хотите выйти из системы?",
                    "ДА", 
                    "НЕТ", 
                    2
                );
            } else if (exitPending) {
                exitPending = false;
                M2CMidlet.getCanvas().hideMessage();
                M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
            }
            break;
            
            
        }
    }

    /**
     * Запросить историю
     */
    private void requestHistory() {
        // Tag 5 marks the reply as history, which writeBytes parses for the three counters.
        MultipartRequest socialRequest = new MultipartRequest();
        socialRequest.url = "http://userapi.com/data?act=history&id="
                + Settings.getUserId()
                + "&sid="
                + Settings.getSessionId();
        socialRequest.method = "GET";
        NetworkRequest socialTask = new NetworkRequest(socialRequest, this, 5);
        M2CMidlet.getNetworkThread().enqueue(socialTask);
    }

    /**
     * Открыть инбокс
     */
    private void openInbox() {
        // Asks for inbox entries from 0 to 20, with tag 4.
        MultipartRequest inboxRequest = new MultipartRequest();
        inboxRequest.url = "http://userapi.com/data?act=inbox&from=0&to=20&id="
                + Settings.getUserId()
                + "&sid="
                + Settings.getSessionId();
        inboxRequest.method = "GET";
        NetworkRequest inboxTask = new NetworkRequest(inboxRequest, this, 4);
        M2CMidlet.getNetworkThread().enqueue(inboxTask);
    }

    /**
     * Разлогиниться
     */
    private static void logout() {
        // Clears the stored user and session ids, replaces this screen with a new MainMenuScreen
        // and shows a confirmation. It uses no instance fields.
        Settings.setUserId(null);
        Settings.setSessionId(null);
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.pop();
        ScreenStack.push(new MainMenuScreen(null));
        M2CMidlet.getCanvas().showMessage(
            "Вы успешно вышли из системы",
            "ОК", 
            null, 
            0
        );
    }

    /**
     * Открыть друзей
     */
    private void openFriends() {
        MultipartRequest friendsRequest = new MultipartRequest();
        String url = null;
        int type;

        // If there are new friend requests, only that many are fetched, with tag 7. Otherwise
        // online friends are requested with "to" set to Integer.MAX_VALUE and tag 6. Example:
        // newFriends 3 gives to=3 and tag 7.
        if (newFriends > 0) {
            url = "http://userapi.com/data?act=friends_new&from=0&to=" +
            newFriends +
            "&id=" +
            Settings.getUserId() +
            "&sid=" +
            Settings.getSessionId();
            type = 7;
        } else {
            url = "http://userapi.com/data?act=friends_online&from=0&to=" +
                Integer.MAX_VALUE +
                "&id=" +
                Settings.getUserId() +
                "&sid=" +
                Settings.getSessionId();

            type = 6;
        }

        friendsRequest.url = url;
        friendsRequest.method = "GET";
        NetworkRequest friendsTask = new NetworkRequest(friendsRequest, this, type);
        M2CMidlet.getNetworkThread().enqueue(friendsTask);
    }

    /**
     * Открыть фото
     */
    private void openPhotos() {
        MultipartRequest photosRequest = new MultipartRequest();
        String url = null;

        // Both branches use tag 1. writeBytes checks newPhotos again to choose the list mode.
        if (newPhotos > 0) {
            url = "http://userapi.com/data?act=photos_new&from=0&to=" +
            Integer.MAX_VALUE +
            "&id=" +
            Settings.getUserId() +
            "&sid=" +
            Settings.getSessionId();
        } else {
            url = "http://userapi.com/data?act=photos&from=0&to=" +
                Integer.MAX_VALUE +
                "&id=" +
                Settings.getUserId() +
                "&sid=" +
                Settings.getSessionId();
        }

        photosRequest.url = url;
        photosRequest.method = "GET";
        NetworkRequest photosTask = new NetworkRequest(photosRequest, this, 1);
        M2CMidlet.getNetworkThread().enqueue(photosTask);
    }

    /**
     * Открыть стену
     */
    private void openWall() {
        MultipartRequest wallRequest = new MultipartRequest();
        // Asks for wall entries from 0 to 20, with tag 3.
        wallRequest.url = "http://userapi.com/data?act=wall&from=0&to=20&id=" +
                Settings.getUserId() +
                "&sid=" +
                Settings.getSessionId();
        wallRequest.method = "GET";
        NetworkRequest wallTask = new NetworkRequest(wallRequest, this, 3);
        M2CMidlet.getNetworkThread().enqueue(wallTask);
    }

    /**
     * Открыть профиль
     */
    private void openProfile() {
        MultipartRequest profileRequest = new MultipartRequest();
        // Asks for the logged-in user's profile, with tag 2.
        profileRequest.url = "http://userapi.com/data?act=profile&id=" +
            Settings.getUserId() +
            "&sid=" +
            Settings.getSessionId();
        profileRequest.method = "GET";
        NetworkRequest profileTask = new NetworkRequest(profileRequest, this, 2);
        M2CMidlet.getNetworkThread().enqueue(profileTask);
    }

    /**
     * Отменить запросы этого экрана и вернуть софт-клавиши
     */
    public final void cancelRequest() {
        // Removes this screen's requests from the network queue, then clears the exit prompt flag
        // and restores the menu soft keys.
        M2CMidlet.getNetworkThread().cancel(this);
        exitPending = false;
        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
    }

    /**
     * Перерисовать меню
     * @param g
     */
    public final void paint(Graphics g) {
        // Only the list is painted. The null check covers the time after dispose.
        if (menuList != null) {
            menuList.paint(g);
        }
    }

    /**
     * Освободить данные экрана
     */
    public final void dispose() {
        // Clearing these references lets the garbage collection that follows free the menu's
        // objects.
        pageTitle = null;
        menuList = null;
        menuLabels = null;
        refreshItem = null;
        System.gc();
    }

    /**
     * Заполнение под тип запроса
     * @param task
     * @param data
     */
    public final void writeString(NetworkRequest task, String data) {
        
        // For a history reply, the list is rebuilt with unchanged counters and the text is still
        // shown below. Tag 8 runs the logout steps and returns without showing the text.
        if (task.tag == 5) {
            buildMenu();
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");    
        }else if(task.tag == 8){
            Settings.setUserId(null);
            Settings.setSessionId(null);
            M2CMidlet.getCanvas().setLoading(true);
            ScreenStack.pop();
            ScreenStack.push(new MainMenuScreen(null));
            M2CMidlet.getCanvas().showMessage(
                "Вы успешно вышли из системы",
                "ОК", 
                null, 
                0
            );
            return;
        }
        
        // Any other string reply is shown as a message with an OK button. exitPending is cleared
        // so a confirm key won't log out.
        M2CMidlet.getCanvas().showMessage(data, "ОК", null, 1);
        exitPending = false;
    }
    
    /**
     * Загрузка данных под тип запроса
     * @param task
     * @param data
     */
    public final void writeBytes(NetworkRequest task, byte[] data) {
        
        try {
            
            if (task.tag == 5) {
                
                // The old counters are kept to detect growth. The current ones are set to 0 first,
                // so a field missing from the reply, or a failed parse, leaves 0.
                int oldCount = messageCount;
                int oldFriends = newFriends;
                int oldPhotos = newPhotos;

                messageCount = 0;
                newFriends = 0;
                newPhotos = 0;
                
                try {
                    JsonObject p = new JsonObject(new String(data));
                    // Each field is read separately, so one missing field doesn't stop the others.
                    try {
                        messageCount = Integer.parseInt(p.get("nm").toString());
                    } catch (JsonException e) { }
                    try {
                        newFriends = Integer.parseInt(p.get("nf").toString());
                    } catch (JsonException e) { }
                    try {
                        newPhotos = Integer.parseInt(p.get("nph").toString());
                    } catch (JsonException e) { }
                } catch (JsonException e) {
                    e.printStackTrace();
                }
                
                // The notify sound plays if any counter rose. Example: messageCount 1 and "nm" 2
                // plays it; a drop from 2 to 0 does not.
                if (oldCount < messageCount || oldFriends < newFriends || oldPhotos < newPhotos) {
                    NotifySound.playNotify(3);
                }
                
                buildMenu();
                M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
                System.gc();
                return;
            }

            if (task.tag == 2) {
                // Profile
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.push(new ProfileScreen(data, Settings.getUserId()));
                return;
            }

            // Mode 2 is used when new photos were counted and 0 otherwise, matching the request
            // openPhotos chose.
            if (task.tag == 1) {
                // Photos
                if (newPhotos > 0) {
                    // New photos
                    M2CMidlet.getCanvas().setLoading(true);
                    ScreenStack.push(new PhotoListScreen(data, 2, Settings.getUserId()));
                } else {
                    // All photos
                    M2CMidlet.getCanvas().setLoading(true);
                    ScreenStack.push(new PhotoListScreen(data, 0, Settings.getUserId()));
                }
                return;
            }

            if (task.tag == 4) {
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.push(new MessageListScreen(data, true, 1));
                return;
            }

            if (task.tag == 3) {
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.push(new WallScreen(data, 1, Settings.getUserId()));
                return;
            }

            if (task.tag == 6) {
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.push(new FriendsPage(data, 1, Settings.getUserId()));
                return;
            }

            if (task.tag == 7) {
                // The new-friends reply holds its list in field "d". Its string form is turned
                // back into bytes for FriendsPage. If parsing fails, no screen is pushed.
                String dataString = null;
                try {
                    JsonObject p = new JsonObject(new String(data));
                    dataString = p.get("d").toString();
                } catch (JsonException e) {
                    e.printStackTrace();
                }
                if (dataString != null) {
                    M2CMidlet.getCanvas().setLoading(true);
                    ScreenStack.push(new FriendsPage(dataString.getBytes(), 2, Settings.getUserId()));
                }
                return;
            }
            
            // Same logout steps as the tag 8 branch in writeString.
            if (task.tag == 8) {
                // logout
                Settings.setUserId(null);
                Settings.setSessionId(null);
                M2CMidlet.getCanvas().setLoading(true);
                ScreenStack.pop();
                ScreenStack.push(new MainMenuScreen(null));
                M2CMidlet.getCanvas().showMessage(
                    "Вы успешно вышли из системы",
                    "ОК", 
                    null, 
                    0
                );
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Вызвать сборщик мусора
     */
    public final void onHide() {
        System.gc();
    }
    
    /**
     * Восстановить заголовок главного меню
     */
    public final void onResume() {
        
        // Returning to the menu restores the header text. Soft keys are set only when no message
        // or load is active, so those keep their own buttons.
        M2CMidlet.getCanvas().setTitle("ГЛАВНОЕ МЕНЮ");
        M2CMidlet.getCanvas().setInfoText(pageTitle);
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "ВЫЙТИ");
        }
    }
    
    /**
     * Запросить историю
     */
    public final void onAutoRefresh() {
        
        // History is refreshed only when the screen is idle, so a refresh can't cut into a message
        // or a running load.
        if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
            requestHistory();
        }
    }
    
    /**
     * Запросить историю
     * @param b
     */
    public final void onCommand(TextLabel b) {
        
        // Only the refresh label triggers this, and it uses the same idle check as onAutoRefresh.
        if (b == refreshItem) {
            if (!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) {
                requestHistory();
            }
        }
    }
}
