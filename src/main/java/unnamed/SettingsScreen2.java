/*
 * Lets the user edit sound, main-menu refresh mode and interval, avatar loading and font size, and
 * opens two further setup screens. buildMenu reads the current values from NotifySound, Settings
 * and the canvas into checkboxes, selection groups and an optional interval field, then lays them
 * out in a scroll panel. handleKey toggles or selects items on fire, and it rebuilds the panel
 * when the refresh mode changes so that the interval field appears or disappears. The left soft
 * key asks for confirmation, then saveSettings writes every value back and shows a restart prompt
 * that can exit the app. The right soft key dismisses a message or pops this screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Settings screen with a scroll panel
 */
public final class SettingsScreen2 extends Screen {

    //Menu items
    public CheckBox soundToggle = null;
    public CheckBox autoUpdateItem = null;
    public CheckBox manualUpdateItem = null;
    public CheckBox avatarToggle = null;
    public CheckBox smallFontItem = null;
    public CheckBox mediumFontItem = null;
    public CheckBox largeFontItem = null;
    /**
     * Holds manualUpdateItem and autoUpdateItem. Its selection decides whether intervalField is
     * created and laid out.
     */
    public SelectionGroup updateGroup = null;
    /**
     * Holds the three font-size checkboxes. saveSettings turns the checked one into a Settings
     * font size.
     */
    public SelectionGroup fontGroup = null;
    public TextLabel2 updateLabel = null;
    public TextLabel2 soundLabel = null;
    public TextLabel2 fontLabel = null;
    public TextLabel2 networkLabel = null;
    /**
     * Created only when automatic refresh is selected, either in buildMenu or by the fire handler.
     * It holds the interval in whole minutes as text.
     */
    public UITextField intervalField = null;
    public CaptionItem screenSizeItem = null;
    public CaptionItem keyConfigItem = null;
    //other
    private ScrollPanel menu = null;
    /**
     * Taken from the canvas text font when the screen is constructed, and used for the labels and
     * the interval field.
     */
    private Font font = M2CMidlet.getCanvas().textFont;

    /**
     * <p>Builds the settings list and sets the soft keys.</p>
     */
    public SettingsScreen2() {
        // Input is locked while the header, soft keys and panel are replaced, in the same way as
        // the main menu.
        M2CMidlet.getCanvas().inputLocked = true;
        M2CMidlet.getCanvas().setTitle("");
        M2CMidlet.getCanvas().setInfoText(null);
        M2CMidlet.getCanvas().setSoftKeys("", "");
        buildMenu();
        M2CMidlet.getCanvas().setLoading(false);
        M2CMidlet.getCanvas().setTitle("\u041D\u0410\u0421\u0422\u0420\u041E\u0419\u041A\u0418");
        M2CMidlet.getCanvas().setInfoText(null);
        // Save and back soft keys are set only when no message is visible.
        if(!M2CMidlet.getCanvas().messageVisible) M2CMidlet.getCanvas().setSoftKeys("\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C", "\u041D\u0410\u0417\u0410\u0414");
        M2CMidlet.getCanvas().inputLocked = false;
    }

    /**
     * Builds a fresh set of items from the stored values each time it runs. It is called both by
     * the constructor and by saveSettings, so after a save the panel shows what was written.
     */
    private void buildMenu() {
        //init checkboxes etc.

        soundLabel = new TextLabel2("\u0417\u0432\u0443\u043A\u043E\u0432\u044B\u0435 \u044D\u0444\u0444\u0435\u043A\u0442\u044B:", font, 0x2B587A);
        soundToggle = new CheckBox("", false);
        // The sound checkbox label and checked state both follow NotifySound.isEnabled().
        if(NotifySound.isEnabled()){
            soundToggle.setLabel("\u0412\u043A\u043B\u044E\u0447\u0435\u043D\u044B");
            soundToggle.setChecked(true);
        }else{
            soundToggle.setLabel("\u0412\u044B\u043A\u043B\u044E\u0447\u0435\u043D\u044B");
            soundToggle.setChecked(false);
        }
        updateLabel = new TextLabel2("\u041E\u0431\u043D\u043E\u0432\u043B\u044F\u0442\u044C \u0413\u043B. \u041C\u0435\u043D\u044E:", font, 0x2B587A);
        manualUpdateItem = new CheckBox("\u0412\u0440\u0443\u0447\u043D\u0443\u044E", false);
        autoUpdateItem = new CheckBox("\u0410\u0432\u0442\u043E\u043C\u0430\u0442\u0438\u0447\u0435\u0441\u043A\u0438", false);
        updateGroup = new SelectionGroup();
        updateGroup.add(manualUpdateItem);
        updateGroup.add(autoUpdateItem);
        fontLabel = new TextLabel2("\u0428\u0440\u0438\u0444\u0442:", font, 0x2B587A);
        smallFontItem = new CheckBox("\u041C\u0430\u043B\u0435\u043D\u044C\u043A\u0438\u0439", false);
        mediumFontItem = new CheckBox("\u0421\u0440\u0435\u0434\u043D\u0438\u0439", false);
        largeFontItem = new CheckBox("\u0411\u043E\u043B\u044C\u0448\u043E\u0439", false);
        fontGroup = new SelectionGroup();
        fontGroup.add(smallFontItem);
        fontGroup.add(mediumFontItem);
        fontGroup.add(largeFontItem);
        // Stored font size 0 selects large, 1 medium and 2 small; any other value falls back to
        // small. saveSettings writes back the same mapping in reverse, so a stored 1 shows medium
        // checked and saves as 1 again.
        switch(Settings.getFontSize()){
            case 0:
                fontGroup.select(largeFontItem);
                break;
            case 1:
                fontGroup.select(mediumFontItem);
                break;
            case 2:
                fontGroup.select(smallFontItem);
                break;
            default:
                fontGroup.select(smallFontItem); //Default 
        }
        networkLabel = new TextLabel2("\u0421\u0435\u0442\u044C:", font, 0x2B587A);
        avatarToggle = new CheckBox("", false);
        // The initial state comes from the canvas loadAvatars flag, which saveSettings writes back
        // from this checkbox.
        if(M2CMidlet.getCanvas().loadAvatars) {
            avatarToggle.setLabel("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044C \u0430\u0432\u0430\u0442\u0430\u0440\u043A\u0438");
            avatarToggle.setChecked(true);
        }else{
            avatarToggle.setLabel("\u041D\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044C \u0430\u0432\u0430\u0442\u0430\u0440\u043A\u0438");
            avatarToggle.setChecked(false);
        }
        screenSizeItem = new CaptionItem("\u0420\u0430\u0437\u043C\u0435\u0440 \u044D\u043A\u0440\u0430\u043D\u0430", 20);
        keyConfigItem = new CaptionItem("\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430 \u043A\u043B\u0430\u0432\u0438\u0448", 20);

        // Two spacings are used here instead of one. With a header of 30, a body of 300 and a
        // spacing of 5, the top is 40 and the height passed is 290 − 40 = 250.
        int scrollPanelTop = M2CMidlet.getCanvas().getHeaderHeight() + (2 * PagedCanvas.defaultSpacing);
        int scrollPanelHeight = M2CMidlet.getCanvas().getBodyHeight() - (2 * PagedCanvas.defaultSpacing);

        // Automatic refresh puts intervalField into the list directly after autoUpdateItem. Manual
        // refresh leaves it out.
        if(M2CMidlet.getCanvas().autoRefreshOn){
            updateGroup.select(autoUpdateItem);
            //auto refresh shows the interval field as well
            intervalField = new UITextField("\u0412\u0440\u0435\u043C\u044F \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u044F (\u043C\u0438\u043D)", 10, 1, font, 1);
            intervalField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
            // Integer division truncates, so 300000 ms shows as 5 and 90000 ms shows as 1.
            long interval = M2CMidlet.getCanvas().autoInterval / (60L * 1000L); //ms to minutes
            String intervalStr = null;
            try{
                intervalStr = Long.toString(interval);
            }catch(Exception e){
                 e.printStackTrace();
            }
            if(intervalStr != null){
                intervalField.text = intervalStr;
            }else{
                intervalField.text = "-1";
            }
            // The order of this array is the order on screen. The manual-refresh list below is the
            // same apart from the interval field.
            menu = new ScrollPanel(10, scrollPanelTop, PagedCanvas.screenWidth - 10, scrollPanelHeight - scrollPanelTop, 7, new ListItem[] {soundLabel, soundToggle, updateLabel, manualUpdateItem, autoUpdateItem, intervalField, networkLabel, avatarToggle, fontLabel, smallFontItem, mediumFontItem, largeFontItem, screenSizeItem, keyConfigItem});
        }else{
            updateGroup.select(manualUpdateItem);
            menu = new ScrollPanel(10, scrollPanelTop, PagedCanvas.screenWidth - 10, scrollPanelHeight - scrollPanelTop, 7, new ListItem[] {soundLabel, soundToggle, updateLabel, manualUpdateItem, autoUpdateItem, networkLabel, avatarToggle, fontLabel, smallFontItem, mediumFontItem, largeFontItem, screenSizeItem, keyConfigItem});
        }
    }

    /**
     * <p>Handle key inputs for this screen</p>
     */
    public final void handleKey(int kc) {
        switch (kc) {
            case -7: //right soft key
                // Ignored while loading. If any message is visible, both branches hide it and
                // restore the soft keys. Otherwise this screen is popped.
                if(M2CMidlet.getCanvas().loading) return;
                if(M2CMidlet.getCanvas().messageVisible) {
                    if(M2CMidlet.getCanvas().messageText.equals("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F \u043F\u0435\u0440\u0435\u0437\u0430\u043F\u0443\u0441\u043A \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F. \u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044C \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435?")){
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C", "\u041D\u0410\u0417\u0410\u0414");
                    }else{
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C", "\u041D\u0410\u0417\u0410\u0414");
                    }
                    return;
                }
                ScreenStack.pop();
                return;
            case -6: //left soft key
                // With no message visible, this shows the save confirmation. On the restart
                // prompt, it exits the app. On the save confirmation, it saves. Any other message
                // is only dismissed.
                if(M2CMidlet.getCanvas().loading) return;
                if(M2CMidlet.getCanvas().messageVisible) {
                    if(M2CMidlet.getCanvas().messageText.equals("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F \u043F\u0435\u0440\u0435\u0437\u0430\u043F\u0443\u0441\u043A \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F. \u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044C \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435?")){
                        M2CMidlet.exit();
                        return;
                    }else if(M2CMidlet.getCanvas().messageText.equals("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438?")){
                        // saveSettings ends by showing the restart prompt, so the next left key
                        // press on it reaches the exit branch above.
                        saveSettings();
                        return;
                    }else{
                        M2CMidlet.getCanvas().hideMessage();
                        M2CMidlet.getCanvas().setSoftKeys("\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C", "\u041D\u0410\u0417\u0410\u0414");
                        return;
                    }
                }else{
                    M2CMidlet.getCanvas().showMessage("\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438?",
                                                 "\u0414\u0410", "\u041D\u0415\u0422", 2);
                    return;
                }
            case -5: //fire
                // Fire does nothing while a message is visible.
                if(M2CMidlet.getCanvas().messageVisible) return;
                // A selected text field opens its own editing screen through showScreen.
                if(menu.getSelected() instanceof UITextField){
                    UITextField iField = null;
                    iField = (UITextField) menu.getSelected();
                    iField.showScreen();
                    return;
                }else if(menu.getSelected() instanceof CaptionItem){
                    CaptionItem item = (CaptionItem)menu.getSelected();
                    String text = item.caption;
                    // The sub-screen is chosen by whether the caption contains screenSizeItem's or
                    // keyConfigItem's text: the first pushes SettingsScreen and the second pushes
                    // KeySetupScreen.
                    if(text.indexOf("\u0420\u0430\u0437\u043C\u0435\u0440 \u044D\u043A\u0440\u0430\u043D\u0430") != -1) ScreenStack.push(new SettingsScreen());
                    else if(text.indexOf("\u041D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430 \u043A\u043B\u0430\u0432\u0438\u0448") != -1) ScreenStack.push(new KeySetupScreen());
                    return;
                }else if(menu.getSelected() instanceof CheckBox){
                    CheckBox item = (CheckBox)menu.getSelected();
                    // The sound and avatar checkboxes flip and swap their labels. The font
                    // checkboxes are selected through fontGroup.
                    if(item == soundToggle){
                        item.toggle();
                        if(item.checked){
                            soundToggle.setLabel("\u0412\u043A\u043B\u044E\u0447\u0435\u043D\u044B");
                        }else{
                            soundToggle.setLabel("\u0412\u044B\u043A\u043B\u044E\u0447\u0435\u043D\u044B");
                        }
                    }else if(item == smallFontItem){
                        fontGroup.select(smallFontItem);
                    }else if(item == mediumFontItem){
                        fontGroup.select(mediumFontItem);
                    }else if(item == largeFontItem){
                        fontGroup.select(largeFontItem);
                    }else if(item == avatarToggle){
                        item.toggle();
                        if(item.checked){
                            avatarToggle.setLabel("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044C \u0430\u0432\u0430\u0442\u0430\u0440\u043A\u0438");
                        }else{
                            avatarToggle.setLabel("\u041D\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0442\u044C \u0430\u0432\u0430\u0442\u0430\u0440\u043A\u0438");
                        }
                    }else if(item == autoUpdateItem && autoUpdateItem.checked == false){
                        updateGroup.select(autoUpdateItem);
                        intervalField = new UITextField("\u0412\u0440\u0435\u043C\u044F \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u044F (\u043C\u0438\u043D)", 10, 1, font, 1);
                        intervalField.limitWidth((int)(PagedCanvas.screenWidth * 0.9));
                        long interval = M2CMidlet.getCanvas().autoInterval / (60L * 1000L);
                        String intervalStr = null;
                        try{
                            intervalStr = Long.toString(interval);
                        }catch(Exception e){
                             e.printStackTrace();
                        }
                        if(intervalStr != null){
                            intervalField.text = intervalStr;
                        }else{
                            intervalField.text = "-1";
                        }

                        int scrollPanelTop = M2CMidlet.getCanvas().getHeaderHeight() + (2 * PagedCanvas.defaultSpacing);
                        int scrollPanelHeight = M2CMidlet.getCanvas().getBodyHeight() - (2 * PagedCanvas.defaultSpacing);
                        menu = new ScrollPanel(10, scrollPanelTop, PagedCanvas.screenWidth - 10, scrollPanelHeight - scrollPanelTop, 7, new ListItem[] {soundLabel, soundToggle, updateLabel, manualUpdateItem, autoUpdateItem, intervalField, networkLabel, avatarToggle, fontLabel, smallFontItem, mediumFontItem, largeFontItem, screenSizeItem, keyConfigItem});
                    }else if(item == manualUpdateItem && manualUpdateItem.checked == false){
                        int scrollPanelTop = M2CMidlet.getCanvas().getHeaderHeight() + (2 * PagedCanvas.defaultSpacing);
                        int scrollPanelHeight = M2CMidlet.getCanvas().getBodyHeight() - (2 * PagedCanvas.defaultSpacing);
                        updateGroup.select(manualUpdateItem);
                        menu = new ScrollPanel(10, scrollPanelTop, PagedCanvas.screenWidth - 10, scrollPanelHeight - scrollPanelTop, 7, new ListItem[] {soundLabel, soundToggle, updateLabel, manualUpdateItem, autoUpdateItem, networkLabel, avatarToggle, fontLabel, smallFontItem, mediumFontItem, largeFontItem, screenSizeItem, keyConfigItem});
                    }
                    return;
                }
                return;
            case -2: //navigation keys
            case -1:
                // Only codes -1 and -2 are forwarded to the panel, and only when nothing is
                // loading and no message is visible.
                if(M2CMidlet.getCanvas().loading) return;
                if(M2CMidlet.getCanvas().messageVisible) return;
                if(menu!=null) menu.onKeyAction(kc);
                return;
        }
    }

    //Apply settings
    private void saveSettings(){
        // Writes each control back in turn and does not hide the save confirmation itself.
        NotifySound.setEnabled(soundToggle.checked);
        // Manual refresh stores −1. Automatic refresh converts the minutes to ms, so "5" becomes
        // 300000. Text that is zero, negative or not a number also stores −1. If neither box is
        // checked, the interval is not changed.
        if(manualUpdateItem.checked){
            M2CMidlet.getCanvas().setAutoInterval(-1L);
        }else if(autoUpdateItem.checked){
            long intervalMin = -1L;
            try{
                intervalMin = Long.parseLong(intervalField.text);
            }catch(Exception e){
                e.printStackTrace();
            }
            if(intervalMin > 0L){
                M2CMidlet.getCanvas().setAutoInterval(intervalMin * 60L * 1000L);
            }else{
                M2CMidlet.getCanvas().setAutoInterval(-1L);
            }
        }
        // The reverse of the mapping in buildMenu: small → 2, medium → 1, large → 0.
        if(smallFontItem.checked){
            Settings.setFontSize(2);
        }else if(mediumFontItem.checked){
            Settings.setFontSize(1);
        }else if(largeFontItem.checked){
            Settings.setFontSize(0);
        }

        M2CMidlet.getCanvas().setLoadAvatars(avatarToggle.checked);
        // Rebuilds the items from the values just written, before the restart prompt is shown.
        buildMenu();
        M2CMidlet.getCanvas().showMessage("\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044F \u043F\u0435\u0440\u0435\u0437\u0430\u043F\u0443\u0441\u043A \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F. \u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044C \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435?", "\u0414\u0410","\u041D\u0415\u0422", 2);
    }

    /**
     * <p>paints the screen to the canvas</p>
     */
    public final void paint(Graphics g) {
        // Draws nothing once dispose has cleared the panel.
        if(menu != null) menu.paint(g);
    }

    /**
     * <p>Sets some associated data to null</p>
     */
    public final void dispose() {
        //Nullify unnecessary members
        soundToggle = null;
        // Clears the panel, font and several items. The fields not listed here keep their
        // references.
        soundLabel = null;
        updateLabel = null;
        manualUpdateItem = null;
        autoUpdateItem = null;
        updateGroup = null;
        intervalField = null;
        font = null;
        menu = null;
        screenSizeItem = null;
    }

    /**
     * Restores the title and clears the info text when this screen is on top again. Soft keys are
     * set only when no message or load is active.
     */
    public final void onResume() {
        M2CMidlet.getCanvas().setTitle("\u041D\u0410\u0421\u0422\u0420\u041E\u0419\u041A\u0418");
        M2CMidlet.getCanvas().setInfoText(null);
        if(!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading) M2CMidlet.getCanvas().setSoftKeys("\u0421\u041E\u0425\u0420\u0410\u041D\u0418\u0422\u042C", "\u041D\u0410\u0417\u0410\u0414");
    }

    public final void onHide() {

    }

    public final void onAutoRefresh() {
    }

}
