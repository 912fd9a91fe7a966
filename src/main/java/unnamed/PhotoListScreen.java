/*
 * Shows one user's photo list in one of three modes: own or user photos, photos with the user, or
 * new photos. It parses the server's JSON into LoadingIcon entries, splits them into pages of ten,
 * and loads each page's thumbnails on a background worker thread. Menu commands and keys queue
 * NetworkRequests tagged with the REQ_ ids. writeBytes routes each reply by tag: it either updates
 * this list, pushes a comments screen or replaces this screen with another mode. Page changes,
 * onHide and dispose stop the current worker through the shared stopped and worker fields;
 * setCurrentPage and onResume then start a fresh one.
 */
package unnamed;

import m2c.main.M2CMidlet;
import javax.microedition.lcdui.Graphics;

public final class PhotoListScreen extends Screen implements RecordWriter, CommandListener2, Runnable {

    /**
     * Built by loadPhotos and rebuilt on every page change; it stays null when the response had no
     * photos, so paint, key handling and relayout all check it first.
     */
    private ScrollPanel photoList;
    /**
     * Set when the delete confirmation is shown, and consumed by key -6 (send the delete) or key
     * -7 (dismiss the confirmation).
     */
    private boolean deletePending;
    private boolean backPending;
    private TextLabel commentsItem;
    private TextLabel deleteItem;
    private TextLabel confirmMarkItem;
    private TextLabel unmarkItem;
    private TextLabel myPhotosItem;
    private TextLabel photosWithMeItem;
    private TextLabel newPhotosItem;
    private TextLabel refreshItem;
    // Request ids handed to NetworkRequest and checked again in writeBytes
    private final static int REQ_COMMENTS     = 0, REQ_DELETE = 1, REQ_NEW_PHOTOS = 2,
            REQ_PHOTOS_WITH_ME = 3, REQ_MY_PHOTOS = 4;

    /**
     * Checked by run between every step together with worker, so setting it makes the loader
     * thread return at its next check.
     */
    private boolean stopped;

    /**
     * Every parsed photo of the response; pageItems holds the slice of at most ten for the shown
     * page.
     */
    private LoadingIcon[]     photos;
    private LoadingIcon[]     pageItems;
    /**
     * Caption of the photo whose comments were requested, passed on to PhotoComments when the
     * reply arrives.
     */
    private String              selectedPhotoId;

    /**
     * Identity of the one loader thread allowed to keep running; run exits as soon as this no
     * longer equals Thread.currentThread().
     */
    private Thread              worker;

    /**
     * Vertical bounds of the list area; listTop is pushed down by the page bar height when there
     * is more than one page.
     */
    private int                 listTop;
    private int                 listBottom;

    /**
     * Stays -1 when there were no photos, so the pageCount > 1 test in onResume skips paging
     * setup.
     */
    private int pageCount;
    /**
     * 1-based page number used for the "photos #a-b" info text and restored by onResume.
     */
    private int shownPage;
    /**
     * Canvas page-bar scroll state saved by onHide and written back by onResume.
     */
    private int savedFirstVisiblePage;
    private int savedLastVisiblePage;
    /**
     * 0 = own or user photos, 1 = photos with the user, 2 = new photos; selects titles, JSON
     * layout, menu items and the refresh request.
     */
    private int mode;
    private int totalPhotos;
    private String userId;
    private boolean ownPhotos;


    /**
     * data is the raw response body and mode is 0, 1 or 2; userId must be non-null because it is
     * compared with the logged-in user's id right away.
     */
    public PhotoListScreen(byte[] data, int mode, String userId) {

        this.deletePending = false;
        this.backPending = false;
        new TextLabel("Сохранить фото");
        this.commentsItem = new TextLabel("Комменты к фото");
        this.deleteItem = new TextLabel("Удалить Фото");
        this.confirmMarkItem = new TextLabel("Подтвердить Отметку");
        this.unmarkItem = new TextLabel("Удалить Отметку");
        this.myPhotosItem = new TextLabel("Мои Фото");
        this.photosWithMeItem = new TextLabel("Фото со мной");
        this.newPhotosItem = new TextLabel("Новые фото");
        this.refreshItem = new TextLabel("Обновить страницу");

        this.stopped = false;

        this.photos = null;
        this.pageItems = null;
        this.pageCount = -1;
        this.shownPage = -1;
        this.savedFirstVisiblePage = -1;
        this.savedLastVisiblePage = -1;
        this.mode = 0;
        this.totalPhotos = 0;
        this.userId = null;
        this.ownPhotos = false;

        // Input stays locked while the list and menu are built, and is unlocked at the end of the
        // constructor.
        M2CMidlet.getCanvas().inputLocked = true;
        this.userId = userId;

        // Owner view turns on the extra menu items and changes titles and empty-list messages.
        if (this.userId.equalsIgnoreCase(Settings.getUserId())) {
            this.ownPhotos = true;
        }

        switch (mode) {
            case 0:
                if (this.ownPhotos) {
                    M2CMidlet.getCanvas().setTitle("МОИ ФОТО");
                } else {
                    M2CMidlet.getCanvas().setTitle("ФОТО ПОЛЬЗОВАТЕЛЯ");
                }
                break;
            case 1:
                if (this.ownPhotos) {
                    M2CMidlet.getCanvas().setTitle("ФОТО СО МНОЙ");
                } else {
                    M2CMidlet.getCanvas().setTitle("ФОТО C ПОЛЬЗОВАТЕЛЕМ");
                }
                break;
            case 2:
                M2CMidlet.getCanvas().setTitle("НОВЫЕ ФОТО");
                break;
        }

        M2CMidlet.getCanvas().setInfoText("");
        M2CMidlet.getCanvas().setSoftKeys("", "");

        this.mode = mode;

        // loadPhotos must run before addMenuItems, because the menu uses totalPhotos to decide
        // whether the comments and delete items appear.
        this.loadPhotos(data);
        this.addMenuItems();

        // loadPhotos may have shown a message with its own buttons; the list soft keys are only
        // set when no message covers them.
        if(!M2CMidlet.getCanvas().messageVisible)
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");

        M2CMidlet.getCanvas().setLoading(false);

        M2CMidlet.getCanvas().inputLocked = false;

    }

    /**
     * Other users' lists get only the refresh item; for the owner, each mode links to the two
     * other modes, and comments (plus delete in mode 0) appear only when at least one photo was
     * loaded.
     */
    private void addMenuItems() {
        if (this.ownPhotos) {
            switch (this.mode) {
                case 0:
                    if (this.totalPhotos > 0) {
                        this.addItem(this.commentsItem);
                        this.addItem(this.deleteItem);
                    }
                    this.addItem(this.photosWithMeItem);
                    this.addItem(this.newPhotosItem);
                    break;
                case 1:
                    if (this.totalPhotos > 0) {
                        this.addItem(this.commentsItem);
                    }
                    this.addItem(this.newPhotosItem);
                    this.addItem(this.myPhotosItem);
                    break;
                case 2:
                    if (this.totalPhotos > 0) {
                        this.addItem(this.commentsItem);
                    }
                    this.addItem(this.photosWithMeItem);
                    this.addItem(this.myPhotosItem);
                    break;
            }
        }
        this.addItem(this.refreshItem);
    }

    /**
     * An empty list or a parse failure shows a message and returns before the loader thread
     * starts, leaving photoList null.
     */
    private void loadPhotos(byte[] data) {
        if(new String(data).equals("[]")) {
            if (this.ownPhotos) {
                M2CMidlet.getCanvas().showMessage("Нет фотографий", "ОК", null, 0);
            } else {
                M2CMidlet.getCanvas().showMessage("Нет фотографий или просмотр запрещен", "ОК", null, 0);
            }
            return;
        }

        JsonArray ja = null;
        JsonObject jo = null;

        try {
            // Modes 1 and 2 wrap the array in an object under key "d"; mode 0 gets a bare array.
            if (this.mode == 2 || this.mode == 1) {
                jo = new JsonObject(new String(data));
                ja = new JsonArray(jo.get("d").toString());
            } else {
                ja = new JsonArray(new String(data));
            }
        }
        catch(JsonException je) {
            je.printStackTrace();
            M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
            return;
        }

        // Each array element must itself be an array of at least three strings; one bad entry
        // aborts the whole list with the unknown-response message.
        this.photos = new LoadingIcon[ja.length()];

        for(int i=0; i<ja.length(); i++) {
            try {
                JsonArray photo = ja.getArray(i);
                this.photos[i] = new LoadingIcon(photo.getString(0), photo.getString(1), photo.getString(2));
            }
            catch(JsonException je) {
                je.printStackTrace();
                M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                return;
            }
        }

        if(this.photos == null || this.photos.length == 0) {
            if (this.ownPhotos) {
                M2CMidlet.getCanvas().showMessage("Нет фотографий", "ОК", null, 0);
            } else {
                M2CMidlet.getCanvas().showMessage("Нет фотографий или просмотр запрещен", "ОК", null, 0);
            }
            return;
        }

        this.listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
        this.listBottom = M2CMidlet.getCanvas().getBodyHeight() - PagedCanvas.defaultSpacing;

        this.totalPhotos = this.photos.length;

        // Ten photos per page, rounded up: 25 photos gives 25 % 10 = 5, so 25 / 10 + 1 = 3 pages,
        // while 20 photos gives exactly 2.
        if (this.photos.length % 10 == 0) {
            this.pageCount = this.photos.length / 10;
        } else {
            this.pageCount = this.photos.length / 10 + 1;
        }

        // Paging is only unlocked with more than one page; a single page uses photos itself as the
        // page slice.
        if (this.pageCount > 1) {
            this.locked = false;
            this.setNumberOfPages(this.pageCount);
            this.shownPage = 1;
            super.setCurrentPage(this.shownPage);
            this.pageItems = new LoadingIcon[10];
            // Copying exactly ten is within bounds here, because more than one page means at least
            // 11 photos.
            System.arraycopy(this.photos, 0, this.pageItems, 0, 10);
            this.listTop += M2CMidlet.getCanvas().pageBarHeight;
        } else {
            this.shownPage = 1;
            this.pageItems = this.photos;
        }

        // startAnimation marks each item of the page so run knows which thumbnails still need
        // loading.
        for (int i = 0; i < this.pageItems.length; i++) {
            this.pageItems[i].selected = false;
            this.pageItems[i].startAnimation();
        }

        this.photoList = new ScrollPanel(5, this.listTop, PagedCanvas.screenWidth - 5, this.listBottom - this.listTop, 5, this.pageItems);
        this.photoList.setAlignment(1);

        switch (this.mode) {
            case 0:
                // The range end is capped at totalPhotos: on page 3 of 25 photos the text shows
                // #21-25 rather than #21-30.
                M2CMidlet.getCanvas().setInfoText((this.ownPhotos ? "У вас" : "У пользователя") + " " + this.totalPhotos + " "
                                            + "фото" + ". " + "На странице фото #" + ((this.shownPage - 1) * 10 + 1)
                                            + "-" + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 1:
                M2CMidlet.getCanvas().setInfoText("Фотографии, которые отметили другие участники. К-во фотографий "
                                            + this.totalPhotos + " " + "фото" + ". " + "На странице фото #"
                                            + ((this.shownPage - 1) * 10 + 1) + "-"
                                            + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 2:
                M2CMidlet.getCanvas().setInfoText("Новые фотографии, на которых меня отметили. К-во фотографий "
                                        + this.totalPhotos + ". " + "На странице фото #"
                                        + ((this.shownPage - 1) * 10 + 1) + "-"
                                        + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
        }

        // A new worker starts for each loaded list; run reads pageItems and the stopped and worker
        // fields.
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Setting stopped and clearing worker lets a running loader thread exit at its next check
     * before the references are dropped.
     */
    public final void dispose() {
        this.stopped   = true;
        this.photoList   = null;
        this.commentsItem      = null;
        this.deleteItem        = null;
        this.confirmMarkItem   = null;
        this.unmarkItem        = null;
        this.myPhotosItem      = null;
        this.photosWithMeItem = null;
        this.newPhotosItem      = null;
        this.photos      = null;
        this.pageItems       = null;
        this.selectedPhotoId = null;
        this.worker            = null;
        this.userId = null;
        System.gc();
    }

    public final void paint(Graphics g) {

        if (this.photoList != null) {
            this.photoList.paint(g);
        }

    }

    /**
     * The base class is updated before the locked check, so a locked screen still records the page
     * number but rebuilds nothing.
     */
    public final void setCurrentPage(int page) {

        super.setCurrentPage(page);

        if(this.locked)
            return;

        // Stops the old loader; even after stopped is reset below, the old thread exits because
        // worker will point to the new thread.
        this.stopped = true;
        this.worker = null;
        int numberOfItems = 10;

        // The last page holds the remainder: with 25 photos page 3 gets 25 - 2 * 10 = 5 items.
        if (page == this.numberOfPages) {
            numberOfItems = this.photos.length - (this.numberOfPages - 1) * 10;
        }

        // Thumbnails of every photo are released, so only the new page's images are loaded and
        // kept.
        for (int i = 0; i < this.photos.length; i++) {
            this.photos[i].setImage(null);
        }

        this.pageItems = new LoadingIcon[numberOfItems];
        // Page p starts at index (p - 1) * 10, so page 2 copies photos 10 to 19.
        System.arraycopy(this.photos, (page - 1) * 10, this.pageItems, 0, numberOfItems);

        for (int i = 0; i < this.pageItems.length; i++) {
            this.pageItems[i].selected = false;
            this.pageItems[i].startAnimation();
        }

        this.photoList = new ScrollPanel(5, this.listTop, PagedCanvas.screenWidth - 5, this.listBottom - this.listTop, 5, this.pageItems);
        this.photoList.setAlignment(1);

        this.shownPage = page;

        switch (this.mode) {
            case 0:
                M2CMidlet.getCanvas().setInfoText((this.ownPhotos ? "У вас" : "У пользователя") + " " + this.totalPhotos + " "
                                            + "фото" + ". " + "На странице фото #" + ((this.shownPage - 1) * 10 + 1) + "-"
                                            + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 1:
                M2CMidlet.getCanvas().setInfoText("Фотографии, которые отметили другие участники."
                                            + "К-во фотографий " + this.totalPhotos + " " + "фото" + ". "
                                            + "На странице фото #" + ((this.shownPage - 1) * 10 + 1) + "-"
                                            + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 2:
                M2CMidlet.getCanvas().setInfoText("Новые фотографии, на которых меня отметили. К-во фотографий "
                                            + this.totalPhotos + ". "
                                            + "На странице фото #" + ((this.shownPage - 1) * 10 + 1)
                                            + "-" + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
        }

        System.gc();

        this.stopped = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Key -7 cancels a running request, leaves the screen, or declines a delete confirmation; keys
     * -6 and -5 confirm or dismiss messages; key -5 with no message opens comments; keys -1 to -4
     * go to the list when no message is shown.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
        case -7:

            if (M2CMidlet.getCanvas().loading) {
                this.cancelRequest();
                return;
            }

            // With no message shown this key leaves the screen; with a message it only acts when
            // the message is the delete confirmation.
            if(!M2CMidlet.getCanvas().messageVisible) {
                ScreenStack.pop();
                return;
            }

            if(M2CMidlet.getCanvas().messageVisible && this.deletePending) {
                this.deletePending = false;
                M2CMidlet.getCanvas().hideMessage();
                M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
            }

            return;
        case -6:

            if (M2CMidlet.getCanvas().loading) {
                return;
            }

            if(this.backPending) {
                this.backPending = false;
                M2CMidlet.getCanvas().hideMessage();
                ScreenStack.pop();
                return;
            }

            // With the delete confirmation up, this key sends the delete; any other message is
            // only dismissed.
            if(M2CMidlet.getCanvas().messageVisible) {

                if (this.deletePending) {
                    this.deletePending = false;
                    this.requestDelete();
                    return;
                } else if (M2CMidlet.getCanvas().messageText.equals("Фото удалено")) {

                }

                M2CMidlet.getCanvas().hideMessage();
                M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");

                return;
            }

            break;

        case -5:

            // Ignored while a request runs so no second request is queued behind it.
            if (M2CMidlet.getCanvas().loading) {
                return;
            }

            if(this.backPending) {
                this.backPending = false;
                M2CMidlet.getCanvas().hideMessage();
                ScreenStack.pop();
                return;
            }

            if (M2CMidlet.getCanvas().messageVisible) {
                M2CMidlet.getCanvas().hideMessage();
                M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
                return;
            }

            this.requestComments();

            return;
        case -4:
        case -3:
        case -2:
        case -1:

            if (M2CMidlet.getCanvas().loading) {
                return;
            }

            // List keys are only forwarded when no message is shown, so the selection cannot move
            // under a dialog.
            if(this.photoList != null && !M2CMidlet.getCanvas().messageVisible) {
                this.photoList.onKeyAction(keyCode);
                return;
            }

            break;
        }
    }

    /**
     * Only acts when a LoadingIcon is selected; its caption is used as the photo id.
     */
    private void requestComments() {
        if(this.photoList != null && this.photoList.getSelected() instanceof LoadingIcon) {

            LoadingIcon item = (LoadingIcon)this.photoList.getSelected();
            // The caption "null" marks a photo deleted earlier in writeBytes; no request is sent
            // for it.
            if(item.caption.equals("null")) {
                M2CMidlet.getCanvas().showMessage("Фото удалено", "ОК", null, 0);
                return;
            }

            // Saved now because writeBytes passes it to PhotoComments when the reply comes back.
            this.selectedPhotoId = item.caption;

            MultipartRequest r = new MultipartRequest();
            // Asks for the comment range 0 to 20 of this photo in the shown user's album.
            r.url = "http://userapi.com/data?act=photos_comments&from=0&to=20&id="
                  + this.userId + "&parent=" + this.selectedPhotoId + "&sid=" + Settings.getSessionId();
            r.method = "GET";

            NetworkRequest nt = new NetworkRequest(r, this, REQ_COMMENTS);
            M2CMidlet.getNetworkThread().enqueue(nt);
        }
    }

    /**
     * Runs only after the user confirms the delete dialog; it sends the same "null" check as
     * requestComments before sending.
     */
    private void requestDelete() {

        if(this.photoList.getSelected() instanceof LoadingIcon) {

            LoadingIcon item = (LoadingIcon)this.photoList.getSelected();
            if(item.caption.equals("null")) {
                M2CMidlet.getCanvas().showMessage("Фото удалено", "ОК", null, 0);
                return;
            }

            String photo_id = item.caption;

            MultipartRequest r = new MultipartRequest();
            r.url = "http://userapi.com/data?act=delete_photo&photo="
                    + photo_id + "&sid=" + Settings.getSessionId();
            r.method = "GET";

            NetworkRequest nt = new NetworkRequest(r, this, REQ_DELETE);
            M2CMidlet.getNetworkThread().enqueue(nt);
        }

    }

    /**
     * Called with the body of a finished request; task.tag tells which request it answers.
     */
    public final void writeBytes(NetworkRequest task, byte[] data) {
        try {

            if(task.tag == REQ_DELETE) {

                String response = new String(data);

                // Only these two exact bodies count as success or refusal; any other body, spacing
                // included, is treated as unknown.
                if (response.equals("{\"ok\":1}")) {
                    M2CMidlet.getCanvas().showMessage("Фото удалено", "ОК", null, 0);
                } else if (response.equals("{\"ok\":0}")) {
                    M2CMidlet.getCanvas().showMessage("Невозможно удалить фото", "ОК", null, 1);
                    return;
                } else {
                    M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
                    return;
                }

                // On success the list keeps the entry but turns it into a deleted placeholder, so
                // later comment or delete attempts on it show "photo deleted".
                if(!(this.photoList.getSelected() instanceof LoadingIcon ))
                    return;

                LoadingIcon item = (LoadingIcon)this.photoList.getSelected();
                item.caption = "null";
                item.text = "null";
                item.url = "null";
                item.setImage(null);

                // relayout lets the list take in the cleared image and texts.
                if(this.photoList != null)
                    this.photoList.relayout();
            } else if(task.tag == REQ_COMMENTS) {

                // Loading is set before building the comments screen, which gets the reply, the
                // selected item and the photo id saved by requestComments.
                M2CMidlet.getCanvas().setLoading(true);

                LoadingIcon item = null;

                if(this.photoList.getSelected() instanceof LoadingIcon)
                    item = (LoadingIcon)this.photoList.getSelected();

                ScreenStack.push(new PhotoComments(data, item, this.selectedPhotoId, 1));
            } else if(task.tag == REQ_NEW_PHOTOS) {

                // Mode switches replace this screen rather than push onto it, so going back skips
                // this list.
                ScreenStack.replace(new PhotoListScreen(data, 2, this.userId));
            } else if(task.tag == REQ_MY_PHOTOS) {

                ScreenStack.replace(new PhotoListScreen(data, 0, this.userId));
            } else if(task.tag == REQ_PHOTOS_WITH_ME) {

                ScreenStack.replace(new PhotoListScreen(data, 1, this.userId));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with a text result for a request; the text is shown as a message as is.
     */
    public final void writeString(NetworkRequest task, String result) {
        M2CMidlet.getCanvas().showMessage(result, "ОК", null, 1);
    }

    public final void onAutoRefresh() {
    }

    /**
     * Saves page state so onResume can restore it, and stops the loader while another screen is on
     * top.
     */
    public final void onHide() {
        this.shownPage = this.currentPage;
        this.savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
        this.savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;

        this.stopped = true;
        this.worker = null;
    }

    /**
     * Restores the title and info text for the mode and re-applies paging from the state saved in
     * onHide.
     */
    public final void onResume() {

        switch (this.mode) {
            case 0:
                if (this.ownPhotos) {
                    M2CMidlet.getCanvas().setTitle("МОИ ФОТО");
                } else {
                    M2CMidlet.getCanvas().setTitle("ФОТО ПОЛЬЗОВАТЕЛЯ");
                }
                M2CMidlet.getCanvas().setInfoText((this.ownPhotos ? "У вас" : "У пользователя") + " " + this.totalPhotos + " "
                                            + "фото" + ". " + "На странице фото #" + ((this.shownPage - 1) * 10 + 1)
                                            + "-" + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 1:
                if (this.ownPhotos) {
                    M2CMidlet.getCanvas().setTitle("ФОТО СО МНОЙ");
                } else {
                    M2CMidlet.getCanvas().setTitle("ФОТО C ПОЛЬЗОВАТЕЛЕМ");
                }
                M2CMidlet.getCanvas().setInfoText("Фотографии, которые отметили другие участники."
                                            + "К-во фотографий " + this.totalPhotos + " " + "фото" + ". "
                                            + "На странице фото #" + ((this.shownPage - 1) * 10 + 1) + "-"
                                            + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
            case 2:
                M2CMidlet.getCanvas().setTitle("НОВЫЕ ФОТО");
                M2CMidlet.getCanvas().setInfoText("Новые фотографии, на которых меня отметили. К-во фотографий "
                                             + this.totalPhotos + ". "
                                             + "На странице фото #" + ((this.shownPage - 1) * 10 + 1)
                                             + "-" + ((this.shownPage * 10 > this.totalPhotos ? this.totalPhotos : this.shownPage * 10)) + ".");
                break;
        }

        // Soft keys are left alone while a message or a request owns them.
        if(!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading)
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");

        if (this.pageCount > 1) {
            this.locked = false;
            this.setNumberOfPages(this.pageCount);
            super.setCurrentPage(this.shownPage);
            // Re-applied after setCurrentPage so the page bar scrolls back to where the user left
            // it.
            M2CMidlet.getCanvas().firstVisiblePage = this.savedFirstVisiblePage;
            M2CMidlet.getCanvas().lastVisiblePage = this.savedLastVisiblePage;
        }

        this.stopped = false;
        // onHide cleared worker, so coming back always starts a new loader for any thumbnails
        // still marked for loading.
        if (this.worker == null) {
            this.worker = new Thread(this);
            this.worker.start();
        }

        if(this.photoList != null) {
            this.photoList.relayout();
        }
    }

    /**
     * Delete only shows a confirmation and sets deletePending; the request itself is sent from
     * handleKey.
     */
    public final void onCommand(TextLabel item) {

        if (item == this.commentsItem) {
            this.requestComments();
        } else if (item == this.deleteItem) {
            M2CMidlet.getCanvas().showMessage("Вы действительно хотите удалить это фото?", "ДА", "НЕТ", 2);
            this.deletePending = true;
        } else if (item == this.confirmMarkItem) {

        } else if (item == this.unmarkItem) {

        } else if (item == this.myPhotosItem) {
            this.requestMyPhotos();
        } else if (item == this.photosWithMeItem) {
            this.requestPhotosWithMe();
        } else if (item == this.newPhotosItem || (item == this.refreshItem && this.mode == 2)) {
            this.requestNewPhotos();
        } else if (item == this.refreshItem) {
            if (this.mode == 1) this.requestPhotosWithMe(); else this.requestMyPhotos();
        }

    }

    /**
     * Each list request asks for items 0 to Integer.MAX_VALUE, the whole list at once; the reply
     * is split into pages here.
     */
    private void requestNewPhotos() {
        MultipartRequest r = new MultipartRequest();
        r.url = "http://userapi.com/data?act=photos_new&from=0&to=2147483647&id="
              + this.userId + "&sid=" + Settings.getSessionId();
        r.method = "GET";

        NetworkRequest nt = new NetworkRequest(r, this, REQ_NEW_PHOTOS);
        M2CMidlet.getNetworkThread().enqueue(nt);
    }

    private void requestPhotosWithMe() {
        MultipartRequest r = new MultipartRequest();
        r.url = "http://userapi.com/data?act=photos_with&from=0&to=2147483647&id="
              + this.userId + "&sid=" + Settings.getSessionId();
        r.method = "GET";

        NetworkRequest nt = new NetworkRequest(r, this, REQ_PHOTOS_WITH_ME);
        M2CMidlet.getNetworkThread().enqueue(nt);
    }

    private void requestMyPhotos() {
        MultipartRequest r = new MultipartRequest();
        r.url = "http://userapi.com/data?act=photos&from=0&to=2147483647&id="
              + this.userId + "&sid=" + Settings.getSessionId();
        r.method = "GET";

        NetworkRequest nt = new NetworkRequest(r, this, REQ_MY_PHOTOS);
        M2CMidlet.getNetworkThread().enqueue(nt);
    }

    /**
     * Drops this screen's requests on the network thread and puts back the list soft keys that
     * loading had replaced.
     */
    private void cancelRequest() {
        M2CMidlet.getNetworkThread().cancel(this);
        M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }

    /**
     * Loads thumbnails for the shown page one item at a time; it re-checks stopped and its own
     * identity before and after each slow step, so a page change or hide during a download never
     * writes into a replaced page.
     */
    public final void run() {
        try {
            if(this.pageItems != null) {
                for(int n = 0; n < this.pageItems.length; n++) {
                    if (this.stopped || this.worker != Thread.currentThread())
                        return;

                    // Only items marked by startAnimation are fetched; the others are skipped.
                    if(this.pageItems[n].animating) {
                        if (this.stopped || this.worker != Thread.currentThread())
                            return;

                        String url = this.pageItems[n].url;

                        if (this.stopped || this.worker != Thread.currentThread())
                            return;

                        javax.microedition.lcdui.Image image = NetworkThread.loadImage(url);

                        if (this.stopped || this.worker != Thread.currentThread())
                            return;

                        this.pageItems[n].setImage(image);

                        if (this.stopped || this.worker != Thread.currentThread())
                            return;

                        if(this.photoList != null)
                            this.photoList.relayout();
                    }

                    // The 200 ms pause runs after every item, fetched or skipped, so ten items
                    // take at least two seconds.
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignore) {}
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
