/*
 * Shows one user's profile. The constructor parses a JSON byte payload into a scrolling list of
 * labelled items, builds an options menu and starts a thread that fetches the photo. Menu commands
 * read counts from JSON fragments kept during parsing and queue network requests tagged with an
 * action id. writeBytes routes each reply by that tag, either to a newly pushed screen or, for
 * friend changes, to a result message and a menu rebuild. The confirmDelete and confirmAdd flags
 * and the canvas's loading and messageVisible state decide what each key does. onHide and dispose
 * set stopped so the loader thread quits between steps, and onResume starts a new loader when the
 * old reference was cleared.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import m2c.main.M2CMidlet;

public class ProfileScreen
  extends Screen
  implements Runnable, CommandListener2, RecordWriter
{
  /**
   * Font for every key-value item. It comes from the canvas text font; only the header card uses
   * the canvas title font.
   */
  private Font titleFont = M2CMidlet.getCanvas().textFont;
  private MessageCard headerItem;
  private KeyValueItem statusItem;
  private KeyValueItem cityItem;
  private KeyValueItem genderItem;
  private KeyValueItem familyItem;
  private KeyValueItem birthdayItem;
  private KeyValueItem politicsItem;
  /**
   * Avatar item. run downloads from its url, and its animating state tells run whether to download
   * at all.
   */
  private LoadingIcon photoItem = null;
  private ScrollPanel itemView;
  /**
   * Top and bottom edges of the scroll panel in pixels, computed in parseProfile from the header
   * and body heights.
   */
  private int viewTop;
  private int viewBottom;
  /**
   * Set by onHide and dispose. run checks it after each step, so a download in flight stops before
   * touching the screen.
   */
  private boolean stopped = false;
  /**
   * At most one of these is set, by the remove or add command. They tell handleKey which friend
   * change a visible confirmation dialog belongs to.
   */
  private boolean confirmDelete = false;
  private boolean confirmAdd = false;
  /**
   * Menu entries. onCommand tells them apart by identity, so each must stay a distinct instance.
   */
  private TextLabel userFriendsButton = new TextLabel("Друзья пользователя");
  private TextLabel onlineFriendsButton = new TextLabel("Друзья online");
  private TextLabel commonFriendsButton = new TextLabel("Общие друзья");
  private TextLabel photosButton = new TextLabel("Фото пользователя");
  private TextLabel sendMessageButton = new TextLabel("Отправить сообщение");
  private TextLabel addFriendButton = new TextLabel("Добавить в друзья");
  private TextLabel removeFriendButton = new TextLabel("Убрать из друзей");
  private TextLabel photosWithButton = new TextLabel("Фото с пользователем");
  private TextLabel wallButton = new TextLabel("Стена пользователя");
  private TextLabel editProfileButton = new TextLabel("Ред. профиль");
  private TextLabel changeStatusButton = new TextLabel("Изменить статус");
  /**
   * Thread running run. onHide clears it so that onResume knows to start a new one.
   */
  private Thread loaderThread;
  private String userId = null;
  /**
   * Read from isf only when viewing another user. It chooses between the add and remove entries in
   * buildMenu and is cleared after a successful removal.
   */
  private boolean isFriend = false;
  /**
   * Raw JSON fragments kept from the profile. onCommand reads their n field as the upper bound of
   * the range to request.
   */
  private String friendsData = null;
  private String onlineData = null;
  private String commonData = null;
  private String photosData = null;
  private String photosWithData = null;
  /**
   * Seven values handed to StatusScreen. Slots 0 to 5 hold actv keys 0 to 5 and slot 6 holds its
   * ts; updateStatus rewrites slots 4 and 5.
   */
  private String[] activityValues = new String[7];
  /**
   * Used only by the static block to number the action tags.
   */
  private static int idCounter;
  /**
   * Tags carried by each NetworkRequest and compared in writeBytes to route the reply.
   */
  private static final int ACTION_FRIENDS;
  private static final int ACTION_FRIENDS_ONLINE;
  private static final int ACTION_FRIENDS_MUTUAL;
  private static final int ACTION_WALL;
  private static final int ACTION_PHOTOS;
  private static final int ACTION_PHOTOS_WITH;
  private static final int ACTION_FRIEND_CHANGE;
  
  /**
   * Input stays locked while the payload is parsed, the list is laid out and the menu is built,
   * and is unlocked only at the end. The own-profile title is chosen by a case-insensitive match
   * against the signed-in user's id.
   */
  public ProfileScreen(byte[] data, String userId)
  {
    M2CMidlet.getCanvas().inputLocked = true;
    
    this.userId = userId;
    if (this.userId.equalsIgnoreCase(Settings.getUserId())) {
      M2CMidlet.getCanvas().setTitle("МОЙ ПРОФИЛЬ");
    } else {
      M2CMidlet.getCanvas().setTitle("ПРОФИЛЬ");
    }
    M2CMidlet.getCanvas().setInfoText(null);
    // Soft keys are blanked during the build. The options and back labels are restored only if no
    // message is showing, so a visible message keeps its own labels.
    M2CMidlet.getCanvas().setSoftKeys("", "");
    parseProfile(data);
    buildMenu();
    M2CMidlet.getCanvas().setLoading(false);
    if (!M2CMidlet.getCanvas().messageVisible) {
      M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }
    M2CMidlet.getCanvas().inputLocked = false;
  }
  
  /**
   * Each field is read in its own try, so a missing key drops only that item, and items left null
   * are not listed. It finishes by building the ScrollPanel and starting the loader thread, so it
   * must run once per screen.
   */
  private void parseProfile(byte[] data)
  {
    String text = new String(data);
    
    try
    {
      JsonObject json = new JsonObject(text);
      // Joins the values under fn, mn and ln, with a space after each of the first two. A missing
      // part is skipped: fn A and ln C with no mn give A C.
      StringBuffer nameBuffer = new StringBuffer();
      try
      {
        nameBuffer.append(json.getString("fn") + " ");
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      try
      {
        nameBuffer.append(json.getString("mn") + " ");
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      try
      {
        nameBuffer.append(json.getString("ln"));
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      if (nameBuffer.capacity() > 0) {
        headerItem = new MessageCard(MojibakeFixer.fixUtf8Mojibake(nameBuffer.toString()), M2CMidlet.getCanvas().titleFont, 4548750);
      }
      String photoUrl = null;
      try
      {
        photoUrl = json.getString("bp");
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      // The photo item is created even with a null url. Whether it downloads depends on
      // loadAvatars further down.
      photoItem = new LoadingIcon(null, photoUrl, photoUrl);
      
      String status = null;
      try
      {
        // Status text comes from actv key 5 and its update time from key 4, and an empty text
        // becomes the online label. Example: text hi becomes hi, two newlines, the Обновлено line
        // with the formatted time, then four newlines. If a lookup throws, status keeps whatever
        // was assigned before the failure.
        status = new JsonObject(json.getString("actv")).getString("5");
        
        String updated = new JsonObject(json.getString("actv")).getString("4");
        
        updated = DateFormatter.format(updated);
        if ((status == null) || (status.equals(""))) {
          status = "он-лайн";
        }
        status = status + "\n\nОбновлено: " + updated + "\n\n\n\n";
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      try
      {
        // Slots are filled in order. A failure at any key leaves that slot and all later slots
        // null, and the broad catch swallows it.
        activityValues[0] = new JsonObject(json.getString("actv")).getString("0");
        activityValues[1] = new JsonObject(json.getString("actv")).getString("1");
        activityValues[2] = new JsonObject(json.getString("actv")).getString("2");
        activityValues[3] = new JsonObject(json.getString("actv")).getString("3");
        activityValues[4] = new JsonObject(json.getString("actv")).getString("4");
        activityValues[5] = new JsonObject(json.getString("actv")).getString("5");
        
        activityValues[6] = new JsonObject(json.getString("actv")).getString("ts");
      }
      catch (Exception e) {}
      // Without a usable status the item still appears, showing the online label.
      if ((status != null) && (!status.equals(""))) {
        statusItem = new KeyValueItem("Статус", "Статус", MojibakeFixer.fixUtf8Mojibake(status), titleFont);
      } else {
        statusItem = new KeyValueItem("Статус", "Статус", "он-лайн", titleFont);
      }
      String city = null;
      try
      {
        city = new JsonObject(json.getString("ht")).getString("cin");
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      if ((city != null) && (!city.equals(""))) {
        cityItem = new KeyValueItem("Родной город", "Город", MojibakeFixer.fixUtf8Mojibake(city), titleFont);
      }
      // sex stays 0 unless sx is 2 or 3. In that case no gender item is made, and family codes 1
      // to 4, whose wording depends on sex, produce no item.
      int sex = 0;
      try
      {
        if (json.getString("sx").equals("2"))
        {
          sex = 2;
          genderItem = new KeyValueItem("Пол", "Пол", "мужской", titleFont);
        }
        else if (json.getString("sx").equals("3"))
        {
          sex = 3;
          genderItem = new KeyValueItem("Пол", "Пол", "женский", titleFont);
        }
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      try
      {
        // Codes 5 and 6 do not depend on sex. Unknown codes leave familyItem null, and a
        // non-numeric value is absorbed by the broad catch.
        switch (Integer.parseInt(json.getString("fs")))
        {
        case 1: 
          if (sex == 2) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "Не женат", titleFont);
          } else if (sex == 3) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "Не замужем", titleFont);
          }
          break;
        case 2: 
          if (sex == 2) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "есть подруга", titleFont);
          } else if (sex == 3) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "есть друг", titleFont);
          }
          break;
        case 3: 
          if (sex == 2) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "помолвлен", titleFont);
          } else if (sex == 3) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "помолвлена", titleFont);
          }
          break;
        case 4: 
          if (sex == 2) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "Женат", titleFont);
          } else if (sex == 3) {
            familyItem = new KeyValueItem("Семейное положение", "Сем полож", "Замужем", titleFont);
          }
          break;
        case 5: 
          familyItem = new KeyValueItem("Семейное положение", "Сем полож", "Все сложно", titleFont);
          break;
        case 6: 
          familyItem = new KeyValueItem("Семейное положение", "Сем полож", "В активном поиске", titleFont);
        }
      }
      catch (Exception e) {}
        String day = null;
        String month = null;
        String year = null;
        try
        {
          day = json.getString("bd");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          month = json.getString("bm");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          year = json.getString("by");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        // Day 5, month 3 and year 1990 give 5 + space + monthName(2) + space + 1990, because the
        // month is turned into a zero-based index. A part is left out if it is missing, or if its
        // month name is null.
        StringBuffer birthdayBuffer = new StringBuffer();
        if (day != null) {
          birthdayBuffer.append(day + " ");
        }
        if ((month != null) && (AboutInfo.monthName(Integer.parseInt(month) - 1) != null)) {
          birthdayBuffer.append(AboutInfo.monthName(Integer.parseInt(month) - 1) + " ");
        }
        if (year != null) {
          birthdayBuffer.append(year);
        }
        if (birthdayBuffer.length() > 0) {
          birthdayItem = new KeyValueItem("День рождения", "День рожд", birthdayBuffer.toString(), titleFont);
        }
        String politics = null;
        try
        {
          // Codes 1 to 8 map to a label. Any other code leaves politics null, and no item is
          // added.
          switch (Integer.parseInt(json.getString("pv")))
          {
          case 1: 
            politics = "Коммунистические";
            break;
          case 2: 
            politics = "Социалистические";
            break;
          case 3: 
            politics = "Умеренные";
            break;
          case 4: 
            politics = "Либеральные";
            break;
          case 5: 
            politics = "Консервативные";
            break;
          case 6: 
            politics = "Монархические";
            break;
          case 7: 
            politics = "Ультраконсервативные";
            break;
          case 8: 
            politics = "Индифферентные";
          }
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        if (politics != null) {
          politicsItem = new KeyValueItem("Политические взгляды", "Полит взгляды", politics, titleFont);
        }
        try
        {
          friendsData = json.getString("fr");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          onlineData = json.getString("fro");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          commonData = json.getString("frm");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          photosData = json.getString("ph");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          photosWithData = json.getString("phw");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        try
        {
          json.getString("wa");
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        // The friend flag is read only for other users. On one's own profile isFriend stays false,
        // and buildMenu shows only the status entry.
        if (!userId.equalsIgnoreCase(Settings.getUserId()))
        {
          String friendFlag = "";
          try
          {
            friendFlag = json.getString("isf");
          }
          catch (JsonException e)
          {
            e.printStackTrace();
          }
          if (friendFlag.equals("1")) {
            isFriend = true;
          }
        }
    }
    catch (JsonException e)
    {
      e.printStackTrace();
    }
    // Display order differs from parse order: city comes after birthday, just before politics.
    Vector items = new Vector();
    if (headerItem != null) {
      items.addElement(headerItem);
    }
    if (photoItem != null) {
      items.addElement(photoItem);
    }
    if (statusItem != null) {
      items.addElement(statusItem);
    }
    if (genderItem != null) {
      items.addElement(genderItem);
    }
    if (familyItem != null) {
      items.addElement(familyItem);
    }
    if (birthdayItem != null) {
      items.addElement(birthdayItem);
    }
    if (cityItem != null) {
      items.addElement(cityItem);
    }
    if (politicsItem != null) {
      items.addElement(politicsItem);
    }
    ListItem[] listItems = new ListItem[items.size()];
    items.copyInto(listItems);
    
    // The panel spans from below the header to the body bottom, with default spacing at both ends.
    // Header 30, spacing 4 and body 300 give top 34, bottom 296 and height 262, starting 3 pixels
    // from the left.
    viewTop = (M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing);
    viewBottom = (PagedCanvas.getBodyHeight() - PagedCanvas.defaultSpacing);
    itemView = new ScrollPanel(3, viewTop, PagedCanvas.screenWidth - 3, viewBottom - viewTop, 7, listItems);
    itemView.setAlignment(1);
    // The Vector is emptied after copyInto because the panel is built from the array.
    items.removeAllElements();
    System.gc();
    // startAnimation sets up the animating state that run checks. Without avatar loading the image
    // is set to null instead, and run returns early.
    if (photoItem != null) {
      if (M2CMidlet.getCanvas().loadAvatars) {
        photoItem.startAnimation();
      } else {
        photoItem.setImage(null);
      }
    }
    // Started last so that the photo item and the panel already exist when run reads them.
    loaderThread = new Thread(this);
    loaderThread.start();
  }
  
  /**
   * Rebuilds the options list from scratch, so it can be called again after isFriend changes.
   * Other users get seven fixed entries plus either remove or add; one's own profile gets only the
   * status entry.
   */
  public final void buildMenu()
  {
    clearItems();
    if (!userId.equalsIgnoreCase(Settings.getUserId()))
    {
      addItem(photosButton);
      addItem(photosWithButton);
      addItem(wallButton);
      addItem(userFriendsButton);
      addItem(onlineFriendsButton);
      addItem(commonFriendsButton);
      addItem(sendMessageButton);
      if (isFriend) {
        addItem(removeFriendButton);
      } else {
        addItem(addFriendButton);
      }
    }
    else
    {
      addItem(changeStatusButton);
    }
  }
  
  /**
   * Key -7 cancels a pending request, otherwise goes back when no message shows, otherwise
   * dismisses a friend confirmation. -5 dismisses a message or opens the selected item. -6 acts
   * only on a visible message: with a flag set it sends that friend change, otherwise it dismisses
   * the message. -1 and -2 scroll the panel, and other codes are ignored.
   */
  public final void handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case -7: 
      if (M2CMidlet.getCanvas().loading) {
        cancelRequest();
      } else if (!M2CMidlet.getCanvas().messageVisible) {
        ScreenStack.pop();
      } else if (M2CMidlet.getCanvas().messageVisible) {
        // A message not tied to a confirmation stays open on this key; -5 or -6 closes it.
        if (confirmDelete)
        {
          confirmDelete = false;
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        else if (confirmAdd)
        {
          confirmAdd = false;
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
      }
      break;
    case -5: 
      if (!M2CMidlet.getCanvas().loading) {
        if (M2CMidlet.getCanvas().messageVisible)
        {
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        else
        {
          openCurrentItem();
        }
      }
      break;
    case -6: 
      if (M2CMidlet.getCanvas().loading) {
        return;
      }
      if (M2CMidlet.getCanvas().messageVisible)
      {
        if (confirmDelete)
        {
          // The flag is cleared before sending so that a later dialog is not taken for this
          // confirmation.
          confirmDelete = false;
          M2CMidlet.getCanvas().hideMessage();
          requestFriendChange(false);
        }
        else if (confirmAdd)
        {
          confirmAdd = false;
          M2CMidlet.getCanvas().hideMessage();
          requestFriendChange(true);
        }
        else
        {
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
      }
      else {
        return;
      }
      break;
    case -1: 
    case -2: 
      if (itemView != null) {
        itemView.onKeyAction(keyCode);
      }
      break;
    }
  }
  
  /**
   * Cancels network work queued by this screen and puts back the normal soft keys.
   */
  private void cancelRequest()
  {
    M2CMidlet.getNetworkThread().cancel(this);
    
    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  }
  
  /**
   * Dispatches on the selected item's type. A selection of any other type, or no selection, does
   * nothing.
   */
  private void openCurrentItem()
  {
    if ((itemView != null) && ((itemView.getSelected() instanceof KeyValueItem)))
    {
      KeyValueItem keyValueItem = (KeyValueItem)itemView.getSelected();
      
      keyValueItem.open();
    }
    else if ((itemView != null) && ((itemView.getSelected() instanceof MessageCard)))
    {
      MessageCard messageCard = (MessageCard)itemView.getSelected();
      
      messageCard.showDialog();
    }
    else if ((itemView != null) && ((itemView.getSelected() instanceof LoadingIcon)))
    {
      LoadingIcon loadingIcon = (LoadingIcon)itemView.getSelected();
      
      loadingIcon.onAction();
    }
  }
  
  public final void paint(Graphics g)
  {
    if (itemView != null) {
      itemView.paint(g);
    }
  }
  
  /**
   * Restores the title, info text and soft keys when the screen is shown again; soft keys are left
   * alone while a message or a load is active. A new loader thread starts only when onHide has
   * cleared the old reference.
   */
  public final void onResume()
  {
    M2CMidlet.getCanvas().setLoading(false);
    if (userId.equalsIgnoreCase(Settings.getUserId())) {
      M2CMidlet.getCanvas().setTitle("МОЙ ПРОФИЛЬ");
    } else {
      M2CMidlet.getCanvas().setTitle("ПРОФИЛЬ");
    }
    M2CMidlet.getCanvas().setInfoText(null);
    if ((!M2CMidlet.getCanvas().messageVisible) && (!M2CMidlet.getCanvas().loading)) {
      M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }
    stopped = false;
    if (loaderThread == null)
    {
      loaderThread = new Thread(this);
      loaderThread.start();
    }
  }
  
  /**
   * Sets stopped first so a running loader stops at its next check, then drops the references this
   * screen holds.
   */
  public final void dispose()
  {
    stopped = true;
    
    titleFont = null;
    cityItem = null;
    changeStatusButton = null;
    userFriendsButton = null;
    onlineFriendsButton = null;
    commonFriendsButton = null;
    photosButton = null;
    sendMessageButton = null;
    addFriendButton = null;
    removeFriendButton = null;
    photosWithButton = null;
    wallButton = null;
    editProfileButton = null;
    userId = null;
    friendsData = null;
    onlineData = null;
    commonData = null;
    photosData = null;
    photosWithData = null;
    loaderThread = null;
    headerItem = null;
    statusItem = null;
    genderItem = null;
    familyItem = null;
    birthdayItem = null;
    politicsItem = null;
    
    photoItem = null;
    itemView = null;
    activityValues = null;
    
    System.gc();
  }
  
  /**
   * Stops the current loader and clears its reference so that onResume starts a fresh one.
   */
  public final void onHide()
  {
    stopped = true;
    loaderThread = null;
  }
  
  /**
   * Downloads the image from photoItem.url, sets it on the item and asks the panel to relayout. It
   * returns at once when there is no photo item or it is not animating. It checks stopped between
   * steps, so hiding or disposing the screen ends it, and any exception is printed before the
   * thread ends.
   */
  public void run()
  {
    try
    {
      if (photoItem == null) {
        return;
      }
      if (stopped) {
        return;
      }
      if (!photoItem.animating) {
        return;
      }
      if (stopped) {
        return;
      }
      String url = photoItem.url;
      if (stopped) {
        return;
      }
      Image image = NetworkThread.loadImage(url);
      if (stopped) {
        return;
      }
      photoItem.setImage(image);
      if (stopped) {
        return;
      }
      if (itemView != null) {
        itemView.relayout();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public final void onAutoRefresh() {}
  
  /**
   * Requests entries 0 to count, where count is the n value from friendsData. The reply returns to
   * writeBytes tagged ACTION_FRIENDS.
   */
  private void requestFriends(String count)
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=friends&from=0&to=" + count + "&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_FRIENDS);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Same pattern as requestFriends for the online list, tagged ACTION_FRIENDS_ONLINE.
   */
  private void requestOnlineFriends(String count)
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=friends_online&from=0&to=" + count + "&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_FRIENDS_ONLINE);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Same pattern for mutual friends, tagged ACTION_FRIENDS_MUTUAL.
   */
  private void requestMutualFriends(String count)
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=friends_mutual&from=0&to=" + count + "&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_FRIENDS_MUTUAL);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * The wall range is fixed at entries 0 to 20 rather than taken from a count in the profile.
   */
  private void requestWall()
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=wall&from=0&to=20&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_WALL);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Same pattern for the user's photos, with the count taken from photosData.
   */
  private void requestPhotos(String count)
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=photos&from=0&to=" + count + "&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_PHOTOS);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Same pattern for photos with the user, with the count taken from photosWithData.
   */
  private void requestPhotosWith(String count)
  {
    MultipartRequest request = new MultipartRequest();
    request.url = ("http://userapi.com/data?act=photos_with&from=0&to=" + count + "&id=" + userId + "&sid=" + Settings.getSessionId());
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_PHOTOS_WITH);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Uses the header card's text as the recipient name, so it relies on headerItem having been
   * built in parseProfile.
   */
  private void sendMessage()
  {
    M2CMidlet.getCanvas().setLoading(true);
    ScreenStack.push(new ComposeScreen(headerItem.text, userId, 0));
  }
  
  /**
   * Add and remove share one tag. writeBytes tells the outcome apart by the reply's ok value.
   */
  private void requestFriendChange(boolean add)
  {
    MultipartRequest request = new MultipartRequest();
    String url;
    if (add) {
      url = "http://userapi.com/data?act=add_friend&id=" + userId + "&sid=" + Settings.getSessionId();
    } else {
      url = "http://userapi.com/data?act=del_friend&id=" + userId + "&sid=" + Settings.getSessionId();
    }
    request.url = url;
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, ACTION_FRIEND_CHANGE);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
  
  /**
   * Mirrors parseProfile's status format. The time is the current time in seconds, for example
   * 12345678 ms gives 12345, formatted by DateFormatter, and an empty status shows the online
   * label. Slots 4 and 5 of activityValues receive the raw timestamp and status, matching the actv
   * keys read at parse time.
   */
  public final void updateStatus(String status)
  {
    String text = status;
    String updated = "";String timestamp = "";
    try
    {
      timestamp = Long.toString(System.currentTimeMillis() / 1000L);
      
      updated = DateFormatter.format(timestamp);
      if ((text == null) || (text.equals(""))) {
        text = "он-лайн";
      }
    }
    catch (Exception e) {}
    text = text + "\n\nОбновлено: " + updated + "\n\n\n\n";
    // The catch also covers activityValues being null after dispose.
    try
    {
      activityValues[4] = timestamp;
      activityValues[5] = status;
    }
    catch (Exception e) {}
    if (statusItem != null) {
      if ((text == null) || (text.equals(""))) {
        statusItem.setValue("он-лайн");
      } else {
        statusItem.setValue(MojibakeFixer.fixUtf8Mojibake(text));
      }
    }
  }
  
  /**
   * Buttons are matched by identity. Each list command parses its stored fragment and sends a
   * request only when an n value was found, so friendsData with n 25 asks for entries 0 to 25.
   * Remove and add only open a confirmation and set a flag; handleKey sends the request.
   */
  public final void onCommand(TextLabel button)
  {
    if (button == userFriendsButton)
    {
      String friendsCount = null;
      try
      {
        friendsCount = new JsonObject(friendsData).get("n").toString();
      }
      catch (JsonException e)
      {
        e.printStackTrace();
      }
      if (friendsCount != null) {
        requestFriends(friendsCount);
      }
    }
    else
    {
      String onlineCount;
      if (button == onlineFriendsButton)
      {
        onlineCount = null;
        try
        {
          onlineCount = new JsonObject(onlineData).get("n").toString();
        }
        catch (JsonException e)
        {
          e.printStackTrace();
        }
        if (onlineCount != null) {
          requestOnlineFriends(onlineCount);
        }
      }
      else
      {
        String commonCount;
        if (button == commonFriendsButton)
        {
          commonCount = null;
          try
          {
            commonCount = new JsonObject(commonData).get("n").toString();
          }
          catch (JsonException e)
          {
            e.printStackTrace();
          }
          if (commonCount != null) {
            requestMutualFriends(commonCount);
          }
        }
        else
        {
          String photosCount;
          if (button == photosButton)
          {
            photosCount = null;
            try
            {
              photosCount = new JsonObject(photosData).get("n").toString();
            }
            catch (JsonException e)
            {
              e.printStackTrace();
            }
            if (photosCount != null) {
              requestPhotos(photosCount);
            }
          }
          else
          {
            String photosWithCount;
            if (button == photosWithButton)
            {
              photosWithCount = null;
              try
              {
                photosWithCount = new JsonObject(photosWithData).get("n").toString();
              }
              catch (JsonException e)
              {
                e.printStackTrace();
              }
              if (photosWithCount != null) {
                requestPhotosWith(photosWithCount);
              }
            }
            else if (button == wallButton)
            {
              requestWall();
            }
            else if (button == editProfileButton)
            {
              // Edit profile only shows a notice and sends nothing.
              M2CMidlet.getCanvas().showMessage("Скоро будет", "ОК", null, 0);
            }
            else if (button == removeFriendButton)
            {
              M2CMidlet.getCanvas().showMessage("Вы точно хотите удалить участника из списка друзей?", "УДАЛИТЬ", "ОТМЕНА", 2);
              
              confirmDelete = true;
            }
            else if (button == addFriendButton)
            {
              M2CMidlet.getCanvas().showMessage("Вы хотите, чтобы пользователь был в списке ваших друзей?", "ДОБАВИТЬ", "ОТМЕНА", 2);
              confirmAdd = true;
            }
            else if (button == sendMessageButton)
            {
              sendMessage();
            }
            else if (button == changeStatusButton)
            {
              ScreenStack.push(new StatusScreen(activityValues, this));
            }
          }
        }
      }
    }
  }
  
  /**
   * A text reply from any request is shown directly as a message of type 1.
   */
  public final void writeString(NetworkRequest request, String message)
  {
    M2CMidlet.getCanvas().showMessage(message, "ОК", null, 1);
  }
  
  /**
   * Routes each reply by its tag. A list reply sets loading, then pushes a new screen that
   * receives the raw bytes and this user's id. An exception while building a screen is printed and
   * the reply is dropped.
   */
  public final void writeBytes(NetworkRequest request, byte[] data)
  {
    try
    {
      if (request.tag == ACTION_FRIENDS)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new FriendsPage(data, 0, userId));
      }
      else if (request.tag == ACTION_FRIENDS_ONLINE)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new FriendsPage(data, 1, userId));
      }
      else if (request.tag == ACTION_FRIENDS_MUTUAL)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new FriendsPage(data, 3, userId));
      }
      else if (request.tag == ACTION_WALL)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new WallScreen(data, 1, userId));
      }
      else if (request.tag == ACTION_PHOTOS)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new PhotoListScreen(data, 0, userId));
      }
      else if (request.tag == ACTION_PHOTOS_WITH)
      {
        M2CMidlet.getCanvas().setLoading(true);
        ScreenStack.push(new PhotoListScreen(data, 1, userId));
      }
      else if (request.tag == ACTION_FRIEND_CHANGE)
      {
        // Outcome by ok: 5 or 0 is treated as a removal, which clears isFriend and rebuilds the
        // menu so add replaces remove. 1 and 4 only show a message. Any other value, or JSON that
        // fails to parse, shows the unknown-reply message.
        String text = new String(data);
        
        try
        {
          JsonObject json = new JsonObject(text);
          if ((json.get("ok").toString().equals("5")) || (json.get("ok").toString().equals("0")))
          {
            M2CMidlet.getCanvas().showMessage("Пользователь был удален из списка друзей", "ОК", null, 0);
            
            isFriend = false;
            buildMenu();
          }
          else if (json.get("ok").toString().equals("1"))
          {
            M2CMidlet.getCanvas().showMessage("Пользователь получил уведомление и подтвердит, что вы его друг", "ОК", null, 0);
          }
          else if (json.get("ok").toString().equals("4"))
          {
            M2CMidlet.getCanvas().showMessage("Заявка уже была отправлена. Повторно заявка отправлена не будет.", "ОК", null, 0);
          }
          else
          {
            M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
          }
        }
        catch (JsonException e)
        {
          e.printStackTrace();
          M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  // Request ids are numbered consecutively from 1
  static
  {
    // The first increment skips 0, so the tags run from 1 for ACTION_FRIENDS to 7 for
    // ACTION_FRIEND_CHANGE, and idCounter ends at 8.
    idCounter = 0;
    idCounter++;
    ACTION_FRIENDS = idCounter++;
    ACTION_FRIENDS_ONLINE = idCounter++;
    ACTION_FRIENDS_MUTUAL = idCounter++;
    ACTION_WALL = idCounter++;
    ACTION_PHOTOS = idCounter++;
    ACTION_PHOTOS_WITH = idCounter++;
    ACTION_FRIEND_CHANGE = idCounter++;
  }
}
