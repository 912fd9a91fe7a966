/*
 * Shows the comments on one photo. parseData turns a JSON reply into a scrolling list that holds
 * the photo, a line of tagged names and the comments of the current page. buildMenu rebuilds the
 * options menu from whichever list item is selected. Key presses and menu commands become GET
 * requests queued on the shared network thread, each carrying a numeric tag. writeBytes receives
 * each reply and branches on that tag to update the list, the info text or the screen stack. Page
 * fetches store the wanted page in requestedPage before the reply arrives, and onHide and onResume
 * keep the page position across visits to other screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import m2c.main.M2CMidlet;

/**
 * This class is the screen, the listener for its own menu labels and the receiver of every network
 * reply it requests, because each request is built with this object as its target.
 */
public final class PhotoComments extends Screen implements CommandListener2, RecordWriter
{
 private ScrollPanel list;
 private String text = "";
 private String parent;
 private String author;
 private String tagId;
 private String placerId;
 /**
  * True only while the delete prompt is open. The next confirm key press then performs the delete,
  * and the back key only closes the prompt.
  */
 private boolean confirmingDelete = false;
 /**
  * Total number of comments, read from the reply's "n" field. It sets the page count, which is
  * separate from how many comments the current page holds.
  */
 private int commentCount = 0;
 /**
  * Page asked for by the latest list fetch. writeBytes reads it when the reply arrives, because
  * the reply itself carries no page number.
  */
 private int requestedPage = -1;
 private TextLabel viewButton = new TextLabel("Просмотр Коммента");
 private TextLabel addButton = new TextLabel("Добавить Коммент");
 private TextLabel deleteButton = new TextLabel("Удалить Коммент");
 private TextLabel confirmMarkButton = new TextLabel("Подтвердить Отметку");
 private TextLabel deleteMarkButton = new TextLabel("Удалить Отметку");
 private TextLabel refreshButton = new TextLabel("Обновить страницу");
 private TextLabel profileButton = new TextLabel("Профиль отправителя");
 private CommentItem[] comments = null;
 private PhotoTagLabel tagsItem = null;
 private LoadingIcon photo = null;
 /**
  * Top and bottom bounds of the scroll panel. listTop moves down by the page bar height whenever a
  * page bar is shown.
  */
 private int listTop;
 private int listBottom;
 /**
  * Stays -1 until parseData works out a count. onResume shows the page bar only when the count is
  * above 1.
  */
 private int pageCount = -1;
 private int shownPage = -1;
 /**
  * Visible page range of the canvas page bar, saved by onHide and written back by onResume.
  */
 private int savedFirstVisiblePage = -1;
 private int savedLastVisiblePage = -1;

 public PhotoComments(byte[] data, LoadingIcon photo, String parent, int page)
 {
  super();
  // Input stays locked while the list and menu are built, so a key press cannot reach a half-built
  // screen. It is unlocked at the end of the constructor.
  M2CMidlet.getCanvas().inputLocked = true;
  M2CMidlet.getCanvas().setTitle("");
  M2CMidlet.getCanvas().setInfoText("");
  M2CMidlet.getCanvas().setSoftKeys("", "");
  this.shownPage = page;
  this.parent = parent;
  this.photo = photo;
  this.parseData(data);
  this.buildMenu();
  M2CMidlet.getCanvas().setTitle("КОММЕНТЫ К ФОТО");
  if(!M2CMidlet.getCanvas().messageVisible)
  {
   M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  }
  M2CMidlet.getCanvas().setLoading(false);
  // placerId is set only when parseData finds a tag whose user id matches the current user. The
  // info text is then filled in later by the tag 4 reply in writeBytes.
  if(this.placerId != null)
  {
   M2CMidlet.getCanvas().hideMessage();
   M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
   // The current user was tagged on this photo: fetch the name of whoever placed the tag
   this.loadProfile(this.placerId);
  }
  else
  {
   // If no tag names the current user, the info text shows the author's name as plain text. If the
   // author could not be parsed, the text stays empty.
   if(this.author != null)
   {
    StringBuffer sb = new StringBuffer();
    sb.append(this.text);
    sb.append(" ");
    sb.append("Отправитель:");
    sb.append(" ");
    sb.append(HtmlUtil.toPlainText(this.author));
    this.text = sb.toString();
   }
   M2CMidlet.getCanvas().setInfoText(this.text);
  }
  M2CMidlet.getCanvas().inputLocked = false;
 }

 /**
  * Options depend on the selected list item. A live comment offers view, add, delete and profile,
  * while a deleted one offers only add and profile. The tag line or the photo offers confirm and
  * remove-mark only while tagId is set. Refresh is always last. The menu is rebuilt after every
  * arrow key, so it follows the selection.
  */
 private void buildMenu()
 {
  this.clearItems();
  if((this.list != null) && (this.list.getSelected() instanceof CommentItem))
  {
   CommentItem item = (CommentItem) this.list.getSelected();
   if(item.deleted)
   {
    this.addItem(this.addButton);
   }
   else
   {
    this.addItem(this.viewButton);
    this.addItem(this.addButton);
    this.addItem(this.deleteButton);
   }
   this.addItem(this.profileButton);
  }
  else
  {
   if((this.list != null) && (this.list.getSelected() instanceof PhotoTagLabel))
   {
    if(this.tagId != null)
    {
     this.addItem(this.confirmMarkButton);
     this.addItem(this.deleteMarkButton);
    }
    this.addItem(this.addButton);
   }
   else
   {
    if((this.list != null) && (this.list.getSelected() instanceof LoadingIcon))
    {
     if(this.tagId != null)
     {
      this.addItem(this.confirmMarkButton);
      this.addItem(this.deleteMarkButton);
     }
     this.addItem(this.addButton);
    }
   }
  }
  this.addItem(this.refreshButton);
 }

 /**
  * Each part of the reply is read in its own try block, so a missing "author", "tags" or "n" field
  * only leaves that field at its default and the rest still loads.
  */
 private void parseData(byte[] data)
 {
  JsonArray array = null;
  try
  {
   array = new JsonArray(new JsonObject(new String(data)).get("author").toString());
   // The author's name is element 1 of the "author" array, passed through the mojibake fixer.
   this.author = MojibakeFixer.fixUtf8Mojibake(array.getString(1));
  }
  catch(JsonException e)
  {
   e.printStackTrace();
  }
  try
  {
   array = new JsonArray(new JsonObject(new String(data)).get("tags").toString());
   StringBuffer sb = new StringBuffer();
   sb.append("На этом фото:\n\n");
   // Tagged names are joined with commas after the heading. For example, names A, B and C give the
   // heading followed by "A, B, C". The label is created only when at least one tag exists.
   for(int i = 0; i < array.length(); i++)
   {
    JsonObject tag = new JsonObject(array.getString(i));
    String tid = "";
    String placer = "";
    String id = "";
    String name = "";
    try
    {
     tid = tag.getString("tid");
    }
    catch(Exception e)
    {
    }
    try
    {
     placer = tag.getString("placer_id");
    }
    catch(Exception e)
    {
    }
    try
    {
     id = tag.getString("id");
    }
    catch(Exception e)
    {
    }
    try
    {
     name = tag.getString("name");
    }
    catch(Exception e)
    {
    }
    // A tag on the current user can be confirmed or removed
    if(id.equals(Settings.getUserId()))
    {
     this.tagId = tid;
     this.placerId = placer;
    }
    sb.append(name);
    if(i < array.length() - 1)
    {
     sb.append(", ");
    }
   }
   if(array.length() > 0)
   {
    this.tagsItem = new PhotoTagLabel(sb.toString());
   }
  }
  catch(JsonException e)
  {
   e.printStackTrace();
  }
  try
  {
   this.commentCount = Integer.parseInt(new JsonObject(new String(data)).get("n").toString());
  }
  catch(JsonException e)
  {
   e.printStackTrace();
  }
  try
  {
   array = new JsonArray(new JsonObject(new String(data)).get("d").toString());
  }
  catch(JsonException e)
  {
   e.printStackTrace();
  }
  if((array != null) && (array.length() > 0))
  {
   // Each comment is an array whose elements 2 and 3 are themselves JSON array strings: the body
   // is element 0 of the first, and the author's id, name, base URL and file name are elements 0
   // to 3 of the second. Any element that fails to parse stays an empty string.
   this.comments = new CommentItem[array.length()];
   for(int i = 0; i < array.length(); i++)
   {
    String commentId = "";
    String timestamp = "";
    String body = "";
    String authorId = "";
    String authorName = "";
    String imageUrl = "";
    try
    {
     commentId = array.getArray(i).getString(0);
    }
    catch(Exception e)
    {
    }
    try
    {
     timestamp = array.getArray(i).getString(1);
    }
    catch(Exception e)
    {
    }
    try
    {
     body = new JsonArray(array.getArray(i).getString(2)).getString(0);
    }
    catch(Exception e)
    {
    }
    try
    {
     authorId = new JsonArray(array.getArray(i).getString(3)).getString(0);
    }
    catch(Exception e)
    {
    }
    try
    {
     authorName = new JsonArray(array.getArray(i).getString(3)).getString(1);
    }
    catch(Exception e)
    {
    }
    try
    {
     String baseUrl = new JsonArray(array.getArray(i).getString(3)).getString(2);
     String fileName = new JsonArray(array.getArray(i).getString(3)).getString(3);
     // The new URL keeps the base URL's folder and extension but uses the given file name. For
     // example, "dir/old.jpg" with the name "new" gives "dir/new.jpg". If the base URL has no dot,
     // the exception leaves the image URL empty.
     String extension = baseUrl.substring(baseUrl.lastIndexOf(".".charAt(0)));
     // Replace the file name of the URL, keeping its directory and extension
     StringBuffer sb = new StringBuffer();
     sb.append(baseUrl.substring(0, baseUrl.lastIndexOf("/".charAt(0)) + 1));
     sb.append(fileName);
     sb.append(extension);
     imageUrl = sb.toString();
    }
    catch(Exception e)
    {
    }
    this.comments[i] = new CommentItem(commentId, timestamp, body, authorId, authorName, imageUrl);
   }
  }
  this.listTop = M2CMidlet.getCanvas().getHeaderHeight() + PagedCanvas.defaultSpacing;
  this.listBottom = PagedCanvas.getBodyHeight() - PagedCanvas.defaultSpacing;
  if(this.comments != null)
  {
   // Comments are loaded 20 per page
   if(this.commentCount % 20 == 0)
   {
    this.pageCount = this.commentCount / 20;
   }
   else
   {
    this.pageCount = this.commentCount / 20 + 1;
   }
   // A page bar appears only for more than one page. locked blocks this class's setCurrentPage
   // override from fetching pages on a single-page photo.
   if(this.pageCount > 1)
   {
    this.locked = false;
    this.setNumberOfPages(this.pageCount);
    // This calls the superclass version, so marking the shown page does not go through this
    // class's override, which would queue another fetch.
    super.setCurrentPage(this.shownPage);
    this.listTop += M2CMidlet.getCanvas().pageBarHeight;
   }
   else
   {
    this.locked = true;
   }
   for(int i = 0; i < this.comments.length; i++)
   {
    // Clears any selection flag the comment items might carry, so the scroll panel starts from its
    // own selection.
    this.comments[i].selected = false;
   }
   Vector vector = new Vector();
   if(this.photo != null)
   {
    vector.addElement(this.photo);
   }
   if(this.tagsItem != null)
   {
    vector.addElement(this.tagsItem);
   }
   for(int i = 0; i < this.comments.length; i++)
   {
    vector.addElement(this.comments[i]);
   }
   ListItem[] items = new ListItem[vector.size()];
   vector.copyInto(items);
   this.list = new ScrollPanel(0, this.listTop, PagedCanvas.screenWidth - 0, this.listBottom - this.listTop, 3, items);
   this.list.setAlignment(1);
   return;
  }
  Vector vector = new Vector();
  if(this.photo != null)
  {
   vector.addElement(this.photo);
  }
  if(this.tagsItem != null)
  {
   vector.addElement(this.tagsItem);
  }
  ListItem[] items = new ListItem[vector.size()];
  vector.copyInto(items);
  // The current page came back empty although the photo has comments. If the requested page is
  // past the last page, the page bar is widened to reach it, so the user can still move back from
  // there.
  if(this.commentCount > 0)
  {
   if(this.commentCount % 20 == 0)
   {
    this.pageCount = this.commentCount / 20;
   }
   else
   {
    this.pageCount = this.commentCount / 20 + 1;
   }
   if(this.pageCount < this.shownPage)
   {
    this.locked = false;
    this.setNumberOfPages(this.shownPage);
    super.setCurrentPage(this.shownPage);
    this.listTop += M2CMidlet.getCanvas().pageBarHeight;
   }
   this.list = new ScrollPanel(0, this.listTop, PagedCanvas.screenWidth - 0, this.listBottom - this.listTop, 3, items);
   this.list.setAlignment(1);
   M2CMidlet.getCanvas().showMessage("На этой странице нет комментов", "\u041e\u041a", null, 0);
   return;
  }
  // No comments at all: the list holds only the photo and tag items, and a notice is shown.
  this.list = new ScrollPanel(0, this.listTop, PagedCanvas.screenWidth - 0, this.listBottom - this.listTop, 3, items);
  this.list.setAlignment(1);
  M2CMidlet.getCanvas().showMessage("У этого фото нет комментов", "\u041e\u041a", null, 0);
 }

 // Releases all references held by this screen
 public final void dispose()
 {
  this.list = null;
  this.text = null;
  this.parent = null;
  this.author = null;
  this.tagId = null;
  this.placerId = null;
  this.viewButton = null;
  this.addButton = null;
  this.deleteButton = null;
  this.confirmMarkButton = null;
  this.deleteMarkButton = null;
  this.refreshButton = null;
  this.profileButton = null;
  this.comments = null;
  this.tagsItem = null;
  this.photo = null;
  System.gc();
 }

 /**
  * Saves the page number and the page bar's visible range, because another screen may change the
  * shared canvas before onResume restores them.
  */
 public final void onHide()
 {
  this.shownPage = super.currentPage;
  this.savedFirstVisiblePage = M2CMidlet.getCanvas().firstVisiblePage;
  this.savedLastVisiblePage = M2CMidlet.getCanvas().lastVisiblePage;
 }

 public final void handleKey(int key)
 {
  switch(key)
  {
   // With a request running, this key cancels it. With no message shown, it leaves the screen.
   // With the delete prompt shown, it only closes the prompt.
   case -7:
    if(M2CMidlet.getCanvas().loading)
    {
     this.cancelRequest();
     return;
    }
    if(!M2CMidlet.getCanvas().messageVisible)
    {
     ScreenStack.pop();
     return;
    }
    if(M2CMidlet.getCanvas().messageVisible && this.confirmingDelete)
    {
     this.confirmingDelete = false;
     M2CMidlet.getCanvas().hideMessage();
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
    }
    break;
   // This key confirms a pending delete. Any other visible message is closed and the soft keys are
   // restored.
   case -6:
    if(M2CMidlet.getCanvas().loading)
    {
     return;
    }
    if(M2CMidlet.getCanvas().messageVisible)
    {
     if(this.confirmingDelete)
     {
      this.confirmingDelete = false;
      this.deleteComment();
      return;
     }
     if(!M2CMidlet.getCanvas().messageText.equals("Коммент добавлен")
       && !M2CMidlet.getCanvas().messageText.equals("Коммент удален"))
     {
      M2CMidlet.getCanvas().hideMessage();
      M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
      return;
     }
     M2CMidlet.getCanvas().hideMessage();
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
     return;
    }
    break;
   // This key closes a visible message. Otherwise it opens the selected item.
   case -5:
    if(M2CMidlet.getCanvas().loading)
    {
     return;
    }
    if(M2CMidlet.getCanvas().messageVisible)
    {
     M2CMidlet.getCanvas().hideMessage();
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
     return;
    }
    this.openItem();
    return;
   // Arrow keys move the selection inside the list, then the menu is rebuilt to match the new
   // item.
   case -4:
   case -3:
   case -2:
   case -1:
    if(M2CMidlet.getCanvas().loading)
    {
     return;
    }
    if(this.list != null)
    {
     this.list.onKeyAction(key);
     this.buildMenu();
     return;
    }
    break;
   default:
    break;
  }
 }

 /**
  * Drops this screen's queued request from the network thread and clears any pending delete
  * prompt.
  */
 private void cancelRequest()
 {
  M2CMidlet.getNetworkThread().cancel(this);
  M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  this.confirmingDelete = false;
 }

 /**
  * Removes the current user's tag. The reply comes back with tag 5, which clears tagId so the mark
  * options leave the menu.
  */
 private void deleteTag()
 {
  MultipartRequest request = new MultipartRequest();
  StringBuffer url = new StringBuffer();
  url.append("http://userapi.com/data?act=delete_tag&tid=");
  url.append(this.tagId);
  url.append("&parent=");
  url.append(this.parent);
  url.append("&sid=");
  url.append(Settings.getSessionId());
  request.url = url.toString();
  request.method = "GET";
  NetworkRequest networkRequest = new NetworkRequest(request, this, 5);
  M2CMidlet.getNetworkThread().enqueue(networkRequest);
 }

 /**
  * Confirms the current user's tag. The reply comes back with tag 6, which only ends the loading
  * state.
  */
 private void confirmTag()
 {
  MultipartRequest request = new MultipartRequest();
  StringBuffer url = new StringBuffer();
  url.append("http://userapi.com/data?act=confirm_tag&tid=");
  url.append(this.tagId);
  url.append("&parent=");
  url.append(this.parent);
  url.append("&sid=");
  url.append(Settings.getSessionId());
  request.url = url.toString();
  request.method = "GET";
  NetworkRequest networkRequest = new NetworkRequest(request, this, 6);
  M2CMidlet.getNetworkThread().enqueue(networkRequest);
 }

 /**
  * A deleted comment shows a notice instead of opening. The tag line and the photo each handle
  * their own selection.
  */
 private void openItem()
 {
  if((this.list != null) && (this.list.getSelected() instanceof CommentItem))
  {
   CommentItem item = (CommentItem) this.list.getSelected();
   if(!item.deleted)
   {
    item.openDialog();
    return;
   }
   M2CMidlet.getCanvas().showMessage("Коммент удален", "\u041e\u041a", null, 0);
   return;
  }
  if((this.list != null) && (this.list.getSelected() instanceof PhotoTagLabel))
  {
   PhotoTagLabel label = (PhotoTagLabel) this.list.getSelected();
   label.onSelect();
   return;
  }
  if((this.list != null) && (this.list.getSelected() instanceof LoadingIcon))
  {
   LoadingIcon icon = (LoadingIcon) this.list.getSelected();
   icon.onAction();
  }
 }

 /**
  * Requests the profile of the user who placed the tag. The tag 4 reply builds that user's name
  * into the info text.
  */
 private void loadProfile(String userId)
 {
  MultipartRequest request = new MultipartRequest();
  StringBuffer url = new StringBuffer();
  url.append("http://userapi.com/data?act=profile&id=");
  url.append(userId);
  url.append("&sid=");
  url.append(Settings.getSessionId());
  request.url = url.toString();
  request.method = "GET";
  NetworkRequest networkRequest = new NetworkRequest(request, this, 4);
  M2CMidlet.getNetworkThread().enqueue(networkRequest);
 }

 /**
  * Requests the profile of the selected comment's author. The tag 7 reply opens the profile
  * screen.
  */
 private void openProfile()
 {
  if(this.list.getSelected() instanceof CommentItem)
  {
   CommentItem item = (CommentItem) this.list.getSelected();
   MultipartRequest request = new MultipartRequest();
   StringBuffer url = new StringBuffer();
   url.append("http://userapi.com/data?act=profile&id=");
   url.append(item.authorId);
   url.append("&sid=");
   url.append(Settings.getSessionId());
   request.url = url.toString();
   request.method = "GET";
   NetworkRequest networkRequest = new NetworkRequest(request, this, 7);
   M2CMidlet.getNetworkThread().enqueue(networkRequest);
  }
 }

 /**
  * A comment already marked deleted only shows the notice. Otherwise the comment id, joined to the
  * current user id with an underscore, is sent in the request. The reply arrives as tag 2, which
  * marks the comment deleted.
  */
 private void deleteComment()
 {
  if(this.list.getSelected() instanceof CommentItem)
  {
   CommentItem item = (CommentItem) this.list.getSelected();
   if(item.deleted)
   {
    M2CMidlet.getCanvas().showMessage("Коммент удален", "\u041e\u041a", null, 0);
    return;
   }
   else
   {
    MultipartRequest request = new MultipartRequest();
    StringBuffer url = new StringBuffer();
    url.append("http://userapi.com/data?act=del_photos_comments&id=");
    url.append(Settings.getUserId());
    url.append("&wid=");
    url.append(Settings.getUserId());
    url.append("_");
    url.append(item.commentId);
    url.append("&parent=");
    url.append(this.parent);
    url.append("&sid=");
    url.append(Settings.getSessionId());
    request.url = url.toString();
    request.method = "GET";
    NetworkRequest networkRequest = new NetworkRequest(request, this, 2);
    M2CMidlet.getNetworkThread().enqueue(networkRequest);
   }
  }
 }

 public final void paint(Graphics graphics)
 {
  if(this.list != null)
  {
   this.list.paint(graphics);
  }
 }

 /**
  * Restores the title, info text and soft keys on the shared canvas. Soft keys are left alone
  * while a message or a load is showing.
  */
 public final void onResume()
 {
  M2CMidlet.getCanvas().setTitle("КОММЕНТЫ К ФОТО");
  M2CMidlet.getCanvas().setInfoText(this.text);
  if(!M2CMidlet.getCanvas().messageVisible && !M2CMidlet.getCanvas().loading)
  {
   M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  }
  // The saved visible range is written after the page calls, so those values are what the canvas
  // holds when this method returns.
  if(this.pageCount > 1)
  {
   this.locked = false;
   this.setNumberOfPages(this.pageCount);
   super.setCurrentPage(this.shownPage);
   M2CMidlet.getCanvas().firstVisiblePage = this.savedFirstVisiblePage;
   M2CMidlet.getCanvas().lastVisiblePage = this.savedLastVisiblePage;
  }
  if(this.list != null)
  {
   this.list.relayout();
  }
 }

 /**
  * Commands are matched by identity against this screen's own labels. Delete only opens the
  * prompt. The actual delete waits for the confirm key in handleKey.
  */
 public final void onCommand(TextLabel command)
 {
  if(command == this.addButton)
  {
   this.addComment();
   return;
  }
  if(command == this.deleteButton)
  {
   if((this.list != null) && (this.list.getSelected() instanceof CommentItem))
   {
    M2CMidlet.getCanvas().showMessage("Вы действительно хотите удалить этот коммент?", "ДА", "НЕТ", 2);
    this.confirmingDelete = true;
    return;
   }
  }
  else
  {
   if(command == this.viewButton)
   {
    this.openItem();
    return;
   }
   if(command == this.confirmMarkButton)
   {
    this.confirmTag();
    return;
   }
   if(command != this.deleteMarkButton)
   {
    if(command == this.refreshButton)
    {
     this.reloadPage();
     return;
    }
    if(command != this.profileButton)
    {
     return;
    }
    this.openProfile();
   }
   else
   {
    this.deleteTag();
   }
  }
 }

 /**
  * Opens the add-comment screen on top of this one. The list is not refreshed when that screen
  * closes, so a new comment shows only after a refresh or page change.
  */
 private void addComment()
 {
  ScreenStack.push(new CommentScreen(this.parent));
 }

 /**
  * Text replies, such as network errors, are shown directly as a message.
  */
 public final void writeString(NetworkRequest request, String message)
 {
  M2CMidlet.getCanvas().showMessage(message, "\u041e\u041a", null, 1);
 }

 /**
  * Called when the user picks a page. Page numbers start at 1, so page n requests comments from
  * (n-1)*20 to n*20. For example, page 2 asks for 20 to 40. Pages below 1 are ignored.
  */
 public final void setCurrentPage(int pageNumber)
 {
  if(this.locked)
  {
   return;
  }
  if(pageNumber < 1)
  {
   return;
  }
  MultipartRequest request = new MultipartRequest();
  StringBuffer url = new StringBuffer();
  url.append("http://userapi.com/data?act=photos_comments&from=");
  url.append((pageNumber - 1) * 20);
  url.append("&to=");
  url.append(20 * pageNumber);
  url.append("&id=");
  url.append(Settings.getUserId());
  url.append("&parent=");
  url.append(this.parent);
  url.append("&sid=");
  url.append(Settings.getSessionId());
  request.url = url.toString();
  request.method = "GET";
  NetworkRequest networkRequest = new NetworkRequest(request, this, 3);
  this.requestedPage = pageNumber;
  M2CMidlet.getNetworkThread().enqueue(networkRequest);
 }

 /**
  * Rebuilds the list in place from a page reply instead of pushing a new screen. The info text
  * built by the constructor or the profile reply is kept, and the tag placer's profile is not
  * fetched again.
  */
 private void reload(byte[] data, LoadingIcon photo, String parent, int page)
 {
  this.list = null;
  this.comments = null;
  this.tagsItem = null;
  M2CMidlet.getCanvas().setTitle("КОММЕНТЫ К ФОТО");
  M2CMidlet.getCanvas().setInfoText(this.text);
  M2CMidlet.getCanvas().setSoftKeys("", "");
  this.shownPage = page;
  this.parent = parent;
  this.photo = photo;
  this.parseData(data);
  this.buildMenu();
  if(!M2CMidlet.getCanvas().messageVisible)
  {
   M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
  }
  M2CMidlet.getCanvas().setLoading(false);
 }

 public final void writeBytes(NetworkRequest request, byte[] data)
 {
  try
  {
   // Tag 4: the placer's first, middle and last names are each optional. The name is followed by
   // the tagging notice and the author, and the result is shown as plain text.
   if(request.tag == 4)
   {
    String response = new String(data);
    try
    {
     JsonObject profile = new JsonObject(response);
     StringBuffer sb = new StringBuffer();
     try
     {
      sb.append(profile.getString("fn") + " ");
     }
     catch(JsonException e)
     {
      e.printStackTrace();
     }
     try
     {
      sb.append(profile.getString("mn") + " ");
     }
     catch(JsonException e)
     {
      e.printStackTrace();
     }
     try
     {
      sb.append(profile.getString("ln"));
     }
     catch(JsonException e)
     {
      e.printStackTrace();
     }
     if(sb.capacity() > 0)
     {
      this.text = MojibakeFixer.fixUtf8Mojibake(sb.toString());
     }
     this.text = this.text + " " + "отметил вас на этой фотографии. Если вы не присутствуете на ней, удалите отметку.";
     this.text = this.text + " " + "Отправитель:";
     if(this.author != null)
     {
      this.text = this.text + " " + this.author;
     }
     M2CMidlet.getCanvas().setInfoText(HtmlUtil.toPlainText(this.text));
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
     M2CMidlet.getCanvas().setLoading(false);
    }
    catch(JsonException e)
    {
     e.printStackTrace();
    }
    System.gc();
   }
   // Tag 2: the delete succeeded only when "ok" is "1". The deleted flag goes on whatever item is
   // selected when the reply arrives, so it relies on the selection not having moved since the
   // request.
   if(request.tag == 2)
   {
    String response = new String(data);
    try
    {
     JsonObject result = new JsonObject(response);
     if(result.get("ok").toString().equals("1"))
     {
      M2CMidlet.getCanvas().showMessage("Коммент удален", "\u041e\u041a", null, 0);
      if(this.list.getSelected() instanceof CommentItem)
      {
       CommentItem item = (CommentItem) this.list.getSelected();
       item.deleted = true;
       return;
      }
     }
     else
     {
      M2CMidlet.getCanvas().showMessage("Невозможно удалить коммент", "\u041e\u041a", null, 1);
     }
    }
    catch(JsonException e)
    {
     e.printStackTrace();
     M2CMidlet.getCanvas().showMessage("Неизвесный ответ сервера", "\u041e\u041a", null, 1);
     return;
    }
   }
   else
   {
    // Tag 3: a page reply is parsed with the page stored in requestedPage. reload turns the
    // loading indicator off at its end.
    if(request.tag == 3)
    {
     M2CMidlet.getCanvas().setLoading(true);
     this.reload(data, this.photo, this.parent, this.requestedPage);
     return;
    }
    if(request.tag == 6)
    {
     M2CMidlet.getCanvas().setLoading(false);
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
     return;
    }
    if(request.tag == 5)
    {
     M2CMidlet.getCanvas().setLoading(false);
     this.tagId = null;
     this.buildMenu();
     M2CMidlet.getCanvas().setSoftKeys("ОПЦИИ", "НАЗАД");
     return;
    }
    // Tag 7: the stack is unwound to this screen before the profile screen is pushed, so backing
    // out of the profile returns here.
    if(request.tag == 7)
    {
     M2CMidlet.getCanvas().setLoading(false);
     if(this.list.getSelected() instanceof CommentItem)
     {
      M2CMidlet.getCanvas().setLoading(true);
      CommentItem item = (CommentItem) this.list.getSelected();
      ScreenStack.popTo(PhotoComments.class);
      ScreenStack.push(new ProfileScreen(data, item.authorId));
     }
    }
   }
   return;
  }
  catch(Exception e)
  {
   e.printStackTrace();
   return;
  }
 }

 public final void onAutoRefresh()
 {
 }

 /**
  * Fetches the currently shown page again, using the same range formula as setCurrentPage. It goes
  * through the same tag 3 reply path. Unlike setCurrentPage, it is not blocked by locked, so
  * single-page photos can still be refreshed.
  */
 private void reloadPage()
 {
  int currentPage = this.shownPage;
  M2CMidlet.getCanvas().setLoading(true);
  MultipartRequest request = new MultipartRequest();
  StringBuffer url = new StringBuffer();
  url.append("http://userapi.com/data?act=photos_comments&from=");
  url.append((currentPage - 1) * 20);
  url.append("&to=");
  url.append(20 * currentPage);
  url.append("&id=");
  url.append(Settings.getUserId());
  url.append("&parent=");
  url.append(this.parent);
  url.append("&sid=");
  url.append(Settings.getSessionId());
  request.url = url.toString();
  request.method = "GET";
  NetworkRequest networkRequest = new NetworkRequest(request, this, 3);
  this.requestedPage = currentPage;
  M2CMidlet.getNetworkThread().enqueue(networkRequest);
 }
}
