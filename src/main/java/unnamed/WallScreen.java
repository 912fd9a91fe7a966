/*
 * Shows one page of a user's wall, built from a JSON server reply passed to the constructor, and
 * lets the user scroll, open and delete posts, write new ones, open a poster's profile and move
 * between pages. The constructor locks input, parses the reply into WallPost objects inside a
 * ScrollPanel, adds option commands based on wall ownership and post count, then sets title and
 * soft keys. Page changes and refresh send a wall request tagged 3, and writeBytes answers it by
 * building a new WallScreen for loadedPage that replaces this one on the stack. Delete (tag 2) and
 * profile (tag 4) replies also arrive in writeBytes and act on the post selected at that moment.
 * deleteConfirmPending links the confirmation shown by onCommand to handleKey, which sends the
 * delete only on key code -6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * Network results arrive through writeString and writeBytes, and menu picks arrive through
 * onCommand.
 */
public final class WallScreen extends Screen implements RecordWriter, CommandListener2
{
  /**
   * Stays null when the reply has no posts or no parsable "d" field, so every user of it must
   * allow for null.
   */
  private ScrollPanel postList;
  /**
   * True only while the delete confirmation is showing; handleKey reads it to choose between
   * deleting and just closing the message.
   */
  private boolean deleteConfirmPending = false;
  private boolean backPressedOnce = false;
  /**
   * Total number of posts on the whole wall, taken from "n", not the number on this page; it
   * drives pageCount and the info text.
   */
  private int postCount = 0;
  /**
   * Page asked for by the last wall request; the tag 3 reply uses it as the page of the screen it
   * builds.
   */
  private int loadedPage = -1;
  private TextLabel writeOnMyWallCommand = new TextLabel("Написать на моей стене");
  private TextLabel writeOnHisWallCommand = new TextLabel("Написать на его стене");
  private TextLabel deletePostCommand = new TextLabel("Удалить запись");
  private TextLabel profileCommand = new TextLabel("Профиль отправителя");
  private TextLabel updateCommand = new TextLabel("Обновить страницу");
  private WallPost[] posts = null;
  /**
   * Pixel bounds of the post list; the top moves down by the page bar height when more than one
   * page exists.
   */
  private int listTop;
  private int listBottom;
  /**
   * Stays -1 until parseResponse finds posts or a positive total.
   */
  private int pageCount = -1;
  /**
   * One-based page number shown; onHide refreshes it from the page bar's current page.
   */
  private int shownPage = 1;
  /**
   * Page bar scroll range saved by onHide and put back by onResume, so the bar does not jump after
   * returning to this screen.
   */
  private int savedFirstVisiblePage = -1;
  private int savedLastVisiblePage = -1;
  /**
   * Value of "h" in the reply; when present it is sent as ts with delete requests.
   */
  private String wallTimestamp = null;
  private String ownerId = null;
  private boolean ownPage = false;

  /**
   * The owner id is compared case-insensitively with the logged-in user id, which decides the
   * title and whether own-wall commands appear.
   */
  public WallScreen(byte[] response, int page, String userId)
  {
    // Input stays locked while the reply is parsed and commands are built, and is released only at
    // the end of the constructor.
    M2CMidlet.getCanvas().inputLocked = true;
    ownerId = userId;
    if (ownerId.equalsIgnoreCase(Settings.getUserId()))
    {
      ownPage = true;
    }
    // Title, info text and soft keys are cleared before parsing because parseResponse may show a
    // message with its own soft keys.
    M2CMidlet.getCanvas().setTitle("");
    M2CMidlet.getCanvas().setInfoText("");
    M2CMidlet.getCanvas().setSoftKeys("", "");
    shownPage = page;
    parseResponse(response);
    addCommands();
    if (ownPage)
    {
      M2CMidlet.getCanvas().setTitle("МОЯ СТЕНА");
    }
    else
    {
      M2CMidlet.getCanvas().setTitle("СТЕНА ПОЛЬЗОВАТЕЛЯ");
    }
    M2CMidlet.getCanvas().setLoading(false);
    // If parsing showed a message, its soft keys are left in place rather than replaced by the
    // menu keys.
    if (!M2CMidlet.getCanvas().messageVisible)
    {
      M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }
    M2CMidlet.getCanvas().inputLocked = false;
  }

  /**
   * Items are added in menu order. Commands that act on a selected post are added only when posts
   * exist and the list was built, and delete appears only on the user's own wall.
   */
  private void addCommands()
  {
    if (ownPage)
    {
      addItem(writeOnMyWallCommand);
    }
    if (postCount > 0 && postList != null)
    {
      addItem(writeOnHisWallCommand);
      addItem(profileCommand);
      if (ownPage)
      {
        addItem(deletePostCommand);
      }
    }
    addItem(updateCommand);
  }

  /**
   * Each top-level field is read by parsing the whole reply again. A bad "n" leaves postCount at
   * 0, a bad "h" leaves wallTimestamp null, and a bad "d" shows an error and returns with posts
   * and postList both null.
   */
  private void parseResponse(byte[] response)
  {
    try
    {
      postCount = Integer.parseInt(new JsonObject(new String(response)).get("n").toString());
    }
    catch (JsonException ex)
    {
      ex.printStackTrace();
    }
    try
    {
      wallTimestamp = new JsonObject(new String(response)).get("h").toString();
    }
    catch (JsonException ex)
    {
      ex.printStackTrace();
    }
    JsonArray data = null;
    try
    {
      data = new JsonArray(new JsonObject(new String(response)).get("d").toString());
    }
    catch (JsonException ex)
    {
      ex.printStackTrace();
      M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
      return;
    }
    // Each entry of "d" is an array: index 0 the post id, 1 the sender id, 2 a JSON string with
    // date, media type, text and geo fields, 3 photo fields, 4 audio fields. Each value sits in
    // its own try block, so a missing value stays "" and mediaType stays 0.
    if (data.length() > 0)
    {
      posts = new WallPost[data.length()];
      for (int i = 0; i < data.length(); i++)
      {
        String wallId = "";
        String fromId = "";
        String date = "";
        String text = "";
        String geoMediaLat = "";
        String geoMediaLong = "";
        String geoPlatform = "";
        String geoTitle = "";
        String geoIconHash = "";
        String photoAlbumId = "";
        String photoOwnerId = "";
        String photoMediaId = "";
        String photoSrc1 = "";
        String photoSrc2 = "";
        String audioId = "";
        String audioAudioId = "";
        String audioUrl = "";
        String audioOwnerId = "";
        String audioName = "";
        int mediaType = 0;
        try
        {
          wallId = data.getArray(i).getString(0);
        }
        catch (Exception ex)
        {
        }
        try
        {
          fromId = data.getArray(i).getString(1);
        }
        catch (Exception ex)
        {
        }
        try
        {
          date = new JsonArray(data.getArray(i).getString(2)).getString(0);
        }
        catch (Exception ex)
        {
        }
        try
        {
          String media = new JsonArray(data.getArray(i).getString(2)).getString(1);
          // Only the strings "1" to "4" are recognised; any other value keeps mediaType 0, which
          // then reads geo fields at the default indexes.
          if (media.equals("1"))
          {
            mediaType = 1;
          }
          else if (media.equals("2"))
          {
            mediaType = 2;
          }
          else if (media.equals("3"))
          {
            mediaType = 3;
          }
          else if (media.equals("4"))
          {
            mediaType = 4;
          }
        }
        catch (Exception ex)
        {
        }
        try
        {
          text = new JsonArray(data.getArray(i).getString(2)).getString(2);
        }
        catch (Exception ex)
        {
        }
        try
        {
          geoMediaLat = new JsonArray(data.getArray(i).getString(2)).getString(3);
        }
        catch (Exception ex)
        {
        }
        // media type 4 has one field less, so the remaining fields start one index earlier
        if (mediaType != 4)
        {
          try
          {
            geoMediaLong = new JsonArray(data.getArray(i).getString(2)).getString(4);
          }
          catch (Exception ex)
          {
          }
          try
          {
            geoPlatform = new JsonArray(data.getArray(i).getString(2)).getString(5);
          }
          catch (Exception ex)
          {
          }
          try
          {
            geoTitle = new JsonArray(data.getArray(i).getString(2)).getString(6);
          }
          catch (Exception ex)
          {
          }
          try
          {
            geoIconHash = new JsonArray(data.getArray(i).getString(2)).getString(7);
          }
          catch (Exception ex)
          {
          }
        }
        else
        {
          // Here index 4 holds the platform value that other media types keep at index 5, and the
          // longitude stays "".
          try
          {
            geoPlatform = new JsonArray(data.getArray(i).getString(2)).getString(4);
          }
          catch (Exception ex)
          {
          }
          try
          {
            geoTitle = new JsonArray(data.getArray(i).getString(2)).getString(5);
          }
          catch (Exception ex)
          {
          }
          try
          {
            geoIconHash = new JsonArray(data.getArray(i).getString(2)).getString(6);
          }
          catch (Exception ex)
          {
          }
        }
        try
        {
          photoAlbumId = new JsonArray(data.getArray(i).getString(3)).getString(0);
        }
        catch (Exception ex)
        {
        }
        try
        {
          photoOwnerId = new JsonArray(data.getArray(i).getString(3)).getString(1);
        }
        catch (Exception ex)
        {
        }
        try
        {
          // The photo address is rebuilt as the folder part of the URL plus the id at index 3 plus
          // the URL's extension. For example "x/y/b.jpg" with id "42" gives "x/y/42.jpg". A URL
          // with no '.' makes substring(-1) throw, and photoMediaId stays "".
          String photoUrl = new JsonArray(data.getArray(i).getString(3)).getString(2);
          String photoId = new JsonArray(data.getArray(i).getString(3)).getString(3);
          String ext = photoUrl.substring(photoUrl.lastIndexOf(".".charAt(0)));
          photoUrl = photoUrl.substring(0, photoUrl.lastIndexOf("/".charAt(0)) + 1);
          photoMediaId = photoUrl + photoId + ext;
        }
        catch (Exception ex)
        {
        }
        try
        {
          photoSrc1 = new JsonArray(data.getArray(i).getString(3)).getString(4);
        }
        catch (Exception ex)
        {
        }
        try
        {
          photoSrc2 = new JsonArray(data.getArray(i).getString(3)).getString(5);
        }
        catch (Exception ex)
        {
        }
        try
        {
          audioId = new JsonArray(data.getArray(i).getString(4)).getString(0);
        }
        catch (Exception ex)
        {
        }
        try
        {
          audioAudioId = new JsonArray(data.getArray(i).getString(4)).getString(1);
        }
        catch (Exception ex)
        {
        }
        try
        {
          // Same rebuild as the photo address, using the audio URL at index 2 and the file id at
          // index 3.
          String audioUrl2 = new JsonArray(data.getArray(i).getString(4)).getString(2);
          String audioFileId = new JsonArray(data.getArray(i).getString(4)).getString(3);
          String ext = audioUrl2.substring(audioUrl2.lastIndexOf(".".charAt(0)));
          audioUrl2 = audioUrl2.substring(0, audioUrl2.lastIndexOf("/".charAt(0)) + 1);
          audioUrl = audioUrl2 + audioFileId + ext;
        }
        catch (Exception ex)
        {
        }
        try
        {
          audioOwnerId = new JsonArray(data.getArray(i).getString(4)).getString(4);
        }
        catch (Exception ex)
        {
        }
        try
        {
          audioName = new JsonArray(data.getArray(i).getString(4)).getString(5);
        }
        catch (Exception ex)
        {
        }
        posts[i] = new WallPost(wallId, fromId, date, mediaType, text, geoMediaLat, geoMediaLong, geoPlatform, geoTitle, geoIconHash, photoAlbumId, photoOwnerId, photoMediaId, photoSrc1, photoSrc2, audioId, audioAudioId, audioUrl, audioOwnerId, audioName);
      }
    }
    if (posts != null)
    {
      listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
      listBottom = PagedCanvas.getBodyHeight() - PagedCanvas.defaultSpacing;
      // 20 posts per page
      if (postCount % 20 == 0)
      {
        pageCount = postCount / 20;
      }
      else
      {
        pageCount = postCount / 20 + 1;
      }
      // A page bar appears only for more than one page; with locked set, setCurrentPage ignores
      // page changes.
      if (pageCount > 1)
      {
        locked = false;
        setNumberOfPages(pageCount);
        // super is called so the override in this class, which would send a network request, is
        // skipped.
        super.setCurrentPage(shownPage);
        listTop += M2CMidlet.getCanvas().pageBarHeight;
      }
      else
      {
        locked = true;
      }
      // Clears selection flags so no post starts out highlighted in the new list.
      for (int i = 0; i < posts.length; i++)
      {
        posts[i].selected = false;
      }
      postList = new ScrollPanel(10, listTop, PagedCanvas.screenWidth - 10, listBottom - listTop, 5, posts);
      // For page 3 of 45 posts this reads "#41-45 из 45."; the upper bound is capped at postCount
      // when the last page is partly filled.
      M2CMidlet.getCanvas().setInfoText("Показаны записи #" + ((shownPage - 1) * 20 + 1) + "-" + (shownPage * 20 > postCount ? postCount : shownPage * 20) + " " + "из" + " " + postCount + ".");
    }
    else if (postCount <= 0)
    {
      M2CMidlet.getCanvas().showMessage("Здесь никто ничего не написал... Пока.", "ОК", null, 0);
    }
    else
    {
      if (postCount % 20 == 0)
      {
        pageCount = postCount / 20;
      }
      else
      {
        pageCount = postCount / 20 + 1;
      }
      // The bar is stretched to reach shownPage so the current page stays a valid position from
      // which the user can move back.
      if (pageCount < shownPage)
      {
        locked = false;
        setNumberOfPages(shownPage);
        super.setCurrentPage(shownPage);
      }
      M2CMidlet.getCanvas().showMessage("На этой странице нет записей", "ОК", null, 0);
    }
    System.gc();
  }

  /**
   * Drops references to the list, commands and post data so they can be collected once the screen
   * is gone.
   */
  public void dispose()
  {
    postList = null;
    writeOnMyWallCommand = null;
    writeOnHisWallCommand = null;
    deletePostCommand = null;
    profileCommand = null;
    updateCommand = null;
    posts = null;
    wallTimestamp = null;
    ownerId = null;
    System.gc();
  }

  /**
   * Saves the page bar state before another screen covers this one; onResume puts it back.
   */
  public void onHide()
  {
    shownPage = currentPage;
    savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
    savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
    System.gc();
  }

  /**
   * While a request is loading, -7 cancels it and the other keys are ignored. Otherwise -7 pops
   * the screen or dismisses the delete confirmation, -6 confirms or closes a message, -5 opens the
   * selected post, and -1 to -4 scroll the list when no message shows.
   */
  public void handleKey(int keyCode)
  {
    switch (keyCode)
    {
      case -7:
        if (M2CMidlet.getCanvas().loading)
        {
          cancelRequest();
        }
        else if (!M2CMidlet.getCanvas().messageVisible)
        {
          ScreenStack.pop();
        }
        else if (M2CMidlet.getCanvas().messageVisible && deleteConfirmPending)
        {
          deleteConfirmPending = false;
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        break;
      case -6:
        if (M2CMidlet.getCanvas().loading)
        {
          break;
        }
        if (backPressedOnce)
        {
          backPressedOnce = false;
          M2CMidlet.getCanvas().hideMessage();
          ScreenStack.pop();
        }
        else if (M2CMidlet.getCanvas().messageVisible)
        {
          if (deleteConfirmPending)
          {
            deleteConfirmPending = false;
            deleteWallPost();
          }
          else
          {
            M2CMidlet.getCanvas().hideMessage();
            M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
          }
        }
        break;
      case -5:
        if (M2CMidlet.getCanvas().loading)
        {
          break;
        }
        if (backPressedOnce)
        {
          backPressedOnce = false;
          M2CMidlet.getCanvas().hideMessage();
          ScreenStack.pop();
        }
        else if (M2CMidlet.getCanvas().messageVisible)
        {
          M2CMidlet.getCanvas().hideMessage();
          M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
        }
        else
        {
          openSelected();
        }
        break;
      case -4:
      case -3:
      case -2:
      case -1:
        if (M2CMidlet.getCanvas().loading)
        {
          break;
        }
        if (postList != null && !M2CMidlet.getCanvas().messageVisible)
        {
          postList.onKeyAction(keyCode);
        }
        break;
    }
  }

  private void cancelRequest()
  {
    M2CMidlet.getNetworkThread().cancel(this);
    M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  }

  /**
   * Deleted posts stay in the list with their deleted flag set, so opening one shows a notice
   * instead.
   */
  private void openSelected()
  {
    if (postList == null || !(postList.getSelected() instanceof WallPost))
    {
      return;
    }
    WallPost selected = (WallPost)postList.getSelected();
    if (selected.deleted)
    {
      M2CMidlet.getCanvas().showMessage("Запись удалена", "ОК", null, 0);
      return;
    }
    selected.activate();
  }

  /**
   * Reached only through profileCommand, which addCommands adds only when postList exists. The
   * reply comes back to writeBytes with tag 4.
   */
  private void openProfile()
  {
    if (!(postList.getSelected() instanceof WallPost))
    {
      return;
    }
    WallPost selected = (WallPost)postList.getSelected();
    MultipartRequest request = new MultipartRequest();
    request.url = "http://userapi.com/data?act=profile&id=" + UrlEncoder.encode(String.valueOf(selected.author)) + "&sid=" + Settings.getSessionId();
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, 4);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }

  /**
   * The post id sent is the owner id, an underscore and the post's name. ts is included only when
   * the reply supplied "h".
   */
  private void deleteWallPost()
  {
    if (!(postList.getSelected() instanceof WallPost))
    {
      return;
    }
    WallPost selected = (WallPost)postList.getSelected();
    if (selected.deleted)
    {
      M2CMidlet.getCanvas().showMessage("Запись удалена", "ОК", null, 0);
      return;
    }
    MultipartRequest request = new MultipartRequest();
    if (wallTimestamp != null)
    {
      request.url = "http://userapi.com/data?act=del_wall&id=" + UrlEncoder.encode(ownerId) + "&ts=" + UrlEncoder.encode(wallTimestamp) + "&wid=" + UrlEncoder.encode(ownerId) + "_" + UrlEncoder.encode(String.valueOf(selected.name)) + "&sid=" + Settings.getSessionId();
    }
    else
    {
      request.url = "http://userapi.com/data?act=del_wall&id=" + UrlEncoder.encode(ownerId) + "&wid=" + UrlEncoder.encode(ownerId) + "_" + UrlEncoder.encode(String.valueOf(selected.name)) + "&sid=" + Settings.getSessionId();
    }
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, 2);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }

  public void paint(Graphics g)
  {
    if (postList != null)
    {
      postList.paint(g);
    }
  }

  /**
   * Restores the title, the menu soft keys (unless loading or a message is showing), the page bar
   * and the info text after another screen closes.
   */
  public void onResume()
  {
    if (ownPage)
    {
      M2CMidlet.getCanvas().setTitle("МОЯ СТЕНА");
    }
    else
    {
      M2CMidlet.getCanvas().setTitle("СТЕНА ПОЛЬЗОВАТЕЛЯ");
    }
    if (!M2CMidlet.getCanvas().loading && !M2CMidlet.getCanvas().messageVisible)
    {
      M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }
    if (pageCount > 1)
    {
      locked = false;
      setNumberOfPages(pageCount);
      super.setCurrentPage(shownPage);
      // Saved values are -1 if onHide never ran; they are restored only when a page bar exists.
      M2CMidlet.getCanvas().firstVisiblePage = savedFirstVisiblePage;
      M2CMidlet.getCanvas().lastVisiblePage = savedLastVisiblePage;
    }
    else
    {
      locked = true;
    }
    M2CMidlet.getCanvas().setInfoText("Показаны записи #" + ((shownPage - 1) * 20 + 1) + "-" + (shownPage * 20 > postCount ? postCount : shownPage * 20) + " " + "из" + " " + postCount + ".");
  }

  /**
   * Commands are matched by object identity against the labels this screen created, not by their
   * text.
   */
  public void onCommand(TextLabel command)
  {
    if (command == writeOnHisWallCommand)
    {
      writeToOwner();
    }
    else if (command == writeOnMyWallCommand)
    {
      writeToSelf();
    }
    else if (command == deletePostCommand)
    {
      if (postList == null || !(postList.getSelected() instanceof WallPost))
      {
        return;
      }
      WallPost selected = (WallPost)postList.getSelected();
      if (selected.deleted)
      {
        M2CMidlet.getCanvas().showMessage("Запись удалена", "ОК", null, 0);
        return;
      }
      // The reply is not sent here; deleteConfirmPending makes key -6 call deleteWallPost and key
      // -7 cancel.
      M2CMidlet.getCanvas().showMessage("Вы действительно хотите удалить эту запись?", "ДА", "НЕТ", 2);
      deleteConfirmPending = true;
    }
    else if (command == profileCommand)
    {
      openProfile();
    }
    else if (command == updateCommand)
    {
      reloadPage();
    }
  }

  /**
   * Writes to this wall's owner; the loading state is set before the compose screen is pushed.
   */
  private void writeToSelf()
  {
    M2CMidlet.getCanvas().setLoading(true);
    ScreenStack.push(new ComposeScreen("себе", ownerId, 1));
  }

  private void writeToOwner()
  {
    if (postList == null || !(postList.getSelected() instanceof WallPost))
    {
      return;
    }
    WallPost selected = (WallPost)postList.getSelected();
    if (selected.deleted)
    {
      M2CMidlet.getCanvas().showMessage("Запись удалена", "ОК", null, 0);
      return;
    }
    M2CMidlet.getCanvas().setLoading(true);
    // Writes on the wall of the selected post's author, using the post's headline as the label.
    ScreenStack.push(new ComposeScreen(selected.headline, selected.author, 1));
  }

  /**
   * Any text result is shown to the user as a message.
   */
  public void writeString(NetworkRequest networkRequest, String string)
  {
    M2CMidlet.getCanvas().showMessage(string, "ОК", null, 1);
  }

  /**
   * Page bar moves send a request instead of switching pages directly; the page changes only when
   * the tag 3 reply rebuilds the screen. Page 2 asks for from=20&to=40. Pages below 1 are ignored,
   * and no upper limit is checked here.
   */
  public void setCurrentPage(int page)
  {
    if (locked)
    {
      return;
    }
    if (page < 1)
    {
      return;
    }
    MultipartRequest request = new MultipartRequest();
    request.url = "http://userapi.com/data?act=wall&from=" + (page - 1) * 20 + "&to=" + 20 * page + "&id=" + UrlEncoder.encode(ownerId) + "&sid=" + Settings.getSessionId();
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, 3);
    loadedPage = page;
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }

  /**
   * Sends the same wall request as setCurrentPage for the page now shown, ignoring the locked
   * flag, so a single-page wall can still be refreshed.
   */
  private void reloadPage()
  {
    int targetPage = shownPage;
    MultipartRequest request = new MultipartRequest();
    request.url = "http://userapi.com/data?act=wall&from=" + (targetPage - 1) * 20 + "&to=" + 20 * targetPage + "&id=" + UrlEncoder.encode(ownerId) + "&sid=" + Settings.getSessionId();
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, 3);
    loadedPage = targetPage;
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }

  /**
   * Replies are routed by tag: 2 for delete, 3 for a wall page, 4 for a profile. Any exception
   * thrown outside the delete branch is printed and otherwise dropped.
   */
  public void writeBytes(NetworkRequest networkRequest, byte[] bytes)
  {
    try
    {
      JsonObject json;
      if (networkRequest.tag == 2)
      {
        try
        {
          json = new JsonObject(new String(bytes));
          // Only an "ok" value of "1" counts as success.
          if (json.get("ok").toString().equals("1"))
          {
            // The post marked as deleted is whichever one is selected when the reply arrives.
            if (postList.getSelected() instanceof WallPost)
            {
              WallPost selected = (WallPost)postList.getSelected();
              selected.deleted = true;
            }
            M2CMidlet.getCanvas().showMessage("Запись удалена", "ОК", null, 0);
          }
          else
          {
            M2CMidlet.getCanvas().showMessage("Невозможно удалить запись", "ОК", null, 1);
          }
        }
        catch (JsonException ex)
        {
          ex.printStackTrace();
          M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "ОК", null, 1);
        }
      }
      else if (networkRequest.tag == 3)
      {
        M2CMidlet.getCanvas().setLoading(true);
        // The new screen takes the page recorded in loadedPage when the request was sent.
        ScreenStack.replace(new WallScreen(bytes, loadedPage, ownerId));
      }
      else if (networkRequest.tag == 4)
      {
        if (!(postList.getSelected() instanceof WallPost))
        {
          return;
        }
        WallPost selected = (WallPost)postList.getSelected();
        // Any ProfileScreen already on the stack is removed before this screen is replaced by the
        // new profile.
        ScreenStack.removeOf(ProfileScreen.class);
        ScreenStack.replace(new ProfileScreen(bytes, selected.author));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void onAutoRefresh()
  {
  }
}
