/*
 * Shows the app's main menu as a scroll panel of three caption entries and turns key presses into
 * navigation. The constructor builds the panel and sets up the shared canvas from
 * M2CMidlet.getCanvas(); handleKey and onResume then read and write that canvas's flags
 * (inputLocked, messageVisible, messageText, loading). The right soft key opens or dismisses an
 * exit confirmation. The left soft key and fire either answer a visible message or push the screen
 * that matches the selected caption. Navigation keys are passed to the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

public final class MainMenuScreen extends Screen {

    /**
     * Shown as the canvas info text by the constructor and shown again by onResume.
     */
    private String message = null;
    /**
     * Stays null until buildMenu runs, so paint and the navigation branch of handleKey check it
     * first.
     */
    private ScrollPanel menu = null;
    //Menu Items
    private String[] menuItems = {"\u0412\u0425\u041E\u0414",
                                  "\u041D\u0410\u0421\u0422\u0420\u041E\u0419\u041A\u0418",
                                  "\u0421\u041F\u0420\u0410\u0412\u041A\u0410"};

    /**
     * <p>Shows the message at the top of the screen.</p>
     */
    public MainMenuScreen(String aMessage) {
        // Input stays locked while the header, soft keys and panel are replaced, and is unlocked
        // at the end of the constructor.
        M2CMidlet.getCanvas().inputLocked = true;
        this.message = aMessage;
        M2CMidlet.getCanvas().setTitle("");
        M2CMidlet.getCanvas().setInfoText(message);
        M2CMidlet.getCanvas().setSoftKeys("", "");
        buildMenu();
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setTitle("\u0413\u041B\u0410\u0412\u041D\u041E\u0415 \u041C\u0415\u041D\u042E");
        // Soft keys are set only when no message is visible, so the buttons of a visible dialog
        // are not overwritten.
        if(!M2CMidlet.getCanvas().messageVisible) M2CMidlet.getCanvas().setSoftKeys("\u0412\u042B\u0411\u041E\u0420", "\u0417\u0410\u041A\u0420\u042B\u0422\u042C");
        M2CMidlet.getCanvas().inputLocked  = false;
    }

    private void buildMenu(){
        //add items
        ListItem[] menuItemsRef = null;
        // Builds one CaptionItem per entry in menuItems, keeping the same order.
        menuItemsRef = new ListItem[menuItems.length];
        for(int i = 0; i < menuItems.length;++i){
            menuItemsRef[i] = new CaptionItem(menuItems[i], 20);
        }
        // The top is the header height plus one spacing, and the panel height is passed as (body
        // height − spacing) − top. For example, a header of 30, a body of 300 and a spacing of 5
        // give top 35 and height 260.
        int scrollPanelTop = M2CMidlet.getCanvas().getHeaderHeight() + (1 * PagedCanvas.defaultSpacing);
        int scrollPanelHeight = M2CMidlet.getCanvas().getBodyHeight() - (1 * PagedCanvas.defaultSpacing);
        menu = new ScrollPanel(7, scrollPanelTop, PagedCanvas.screenWidth - 7, scrollPanelHeight - scrollPanelTop, 3, menuItemsRef);
    }

    /**
     * <p>Handle key inputs for this screen</p>
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -7: //right soft key
                // With no message visible, this shows the exit confirmation. If that confirmation
                // is showing, it hides it and restores the soft keys. Any other visible message is
                // left as it is.
                if(M2CMidlet.getCanvas().messageVisible == false)
                {
                    M2CMidlet.getCanvas().showMessage("\u0412\u044B \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043B\u044C\u043D\u043E \u0445\u043E\u0442\u0438\u0442\u0435 \u0432\u044B\u0439\u0442\u0438 \u0438\u0437 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F?",
                                                 "\u0414\u0410", "\u041D\u0415\u0422", 2);
                 }else if(M2CMidlet.getCanvas().messageVisible == true && M2CMidlet.getCanvas().messageText.equals("\u0412\u044B \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043B\u044C\u043D\u043E \u0445\u043E\u0442\u0438\u0442\u0435 \u0432\u044B\u0439\u0442\u0438 \u0438\u0437 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F?"))
                 {
                     M2CMidlet.getCanvas().hideMessage();
                     M2CMidlet.getCanvas().setSoftKeys("\u0412\u042B\u0411\u041E\u0420", "\u0417\u0410\u041A\u0420\u042B\u0422\u042C");
                }
                return;
            case -6: //left soft key
            case -5: //fire
                // Fire and the left soft key are ignored while the canvas is loading.
                if(M2CMidlet.getCanvas().loading) return;
                if(M2CMidlet.getCanvas().messageVisible && M2CMidlet.getCanvas().messageText.equals("\u0412\u044B \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043B\u044C\u043D\u043E \u0445\u043E\u0442\u0438\u0442\u0435 \u0432\u044B\u0439\u0442\u0438 \u0438\u0437 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F?")){
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.exit();
                    return;
                }else if(M2CMidlet.getCanvas().messageVisible){
                    M2CMidlet.getCanvas().hideMessage();
                    M2CMidlet.getCanvas().setSoftKeys("\u0412\u042b\u0411\u041E\u0420", "\u0417\u0410\u041A\u0420\u042B\u0422\u042C");
                    return;
                }
                //Process main menu selection
                if(menu != null && menu.getSelected() instanceof CaptionItem)
                {
                    CaptionItem selected = (CaptionItem)menu.getSelected();
                    String selectString = selected.caption;
                    // The screen is chosen by searching the selected caption for each menuItems
                    // string with indexOf, so captions and menuItems must stay in sync.
                    if(selectString.indexOf("\u0412\u0425\u041E\u0414") != -1){
                        ScreenStack.push(new LoginScreen());
                    }else if(selectString.indexOf("\u041D\u0410\u0421\u0422\u0420\u041E\u0419\u041A\u0418") != -1){
                        ScreenStack.push(new SettingsScreen2());
                    }else if(selectString.indexOf("\u0421\u041F\u0420\u0410\u0412\u041A\u0410") != -1){
                        // The loading flag is set before the help screen is pushed. While it is
                        // set, this screen ignores fire and navigation keys, and onResume leaves
                        // the soft keys alone.
                        M2CMidlet.getCanvas().setLoading(true);
                        ScreenStack.push(new ScrollableTextScreen("СПРАВКА", AboutInfo.aboutText, null));
                    }
                }
                return;
            case -4: //navigation keys
            case -3:
            case -2:
            case -1:
                // Navigation reaches the panel only when nothing is loading and no message is
                // visible.
                if(M2CMidlet.getCanvas().loading) return;
                if(menu != null && !M2CMidlet.getCanvas().messageVisible) {
                    menu.onKeyAction(keyCode);
                }
                return;
        }
    }

    /**
     * <p>paints the screen to the canvas</p>
     */
    public final void paint(Graphics g) {
        if(menu != null){
            menu.paint(g);
        }
    }

    /**
     * <p>Sets all stored data members to null</p>
     */
    public final void dispose() {
        // Drops the references held by this screen. After this, paint draws nothing because of its
        // null check.
        message = null;
        menu = null;
        menuItems = null;
        System.gc();
    }

    public final void onHide() {
        System.gc();
    }

    /**
     * Puts back the title and info text when this screen is on top again. Soft keys are restored
     * only when no dialog or load is in progress.
     */
    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("\u0413\u041B\u0410\u0412\u041D\u041E\u0415 \u041C\u0415\u041D\u042E");
        M2CMidlet.getCanvas().setInfoText(message);
        if(!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) M2CMidlet.getCanvas().setSoftKeys("\u0412\u042B\u0411\u041E\u0420", "\u0417\u0410\u041A\u0420\u042B\u0422\u042C");
    }

    public final void onAutoRefresh() {  }

}
