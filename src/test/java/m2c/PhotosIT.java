/*
 * Exercises the photo screens as user 1 against the in-process UserApiServer: the new, tagged and
 * own photo lists with paging and reload, deleting photos including a refused deletion, the
 * comments screen with its tags, pages, comment view and author profile, adding and deleting a
 * comment, and confirming then removing a tag on user 1. The tests run in name order and share one
 * session, so photos, comments and tags changed by one test stay changed for the next. Photo ids
 * read from the server at start are compared with the captions of the LoadingIcon items. Pictures
 * are checked by comparing their top-left pixel with a fresh download of the same URL.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptionItem;
import unnamed.CommentItem;
import unnamed.CommentScreen;
import unnamed.DateFormatter;
import unnamed.ImageRegistry;
import unnamed.ListItem;
import unnamed.LoadingIcon;
import unnamed.MessageCard;
import unnamed.NetworkThread;
import unnamed.PhotoComments;
import unnamed.PhotoListScreen;
import unnamed.PhotoTagLabel;
import unnamed.ProfileScreen;
import unnamed.Screen;
import unnamed.ScrollPanel;
import unnamed.ScrollableTextScreen;
import unnamed.TextLabel;
import userapi.UserApiServer;

/** Photos: the lists, deleting a photo, comments (read, add, delete) and tags. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosIT {
    /**
     * Ids of the first photo of users 1, 2 and 3, read from the server before login.
     */
    private static String mine, maria, alexey;

    @BeforeClass
    public static void startApp() {
        start(true);
        synchronized (server) {
            mine = server.user(1).photos.get(0).id;
            maria = server.user(2).photos.get(0).id;
            alexey = server.user(3).photos.get(0).id;
        }
        login("ivan@example.ru", "ivan123");
        // Login returns before the counter of new photos arrives, so the test waits for the fourth
        // main-menu item's caption to show it.
        waitUntil("the new photo counter", () -> ((CaptionItem) items()[3]).caption.equals("МОИ ФОТО (1)"));
    }

    @Test
    public void a_myPhotosOpenTheNewOnesSwitchListsAndPage() {
        selectCaption("МОИ ФОТО");
        press(FIRE);
        waitForScreen(PhotoListScreen.class);
        assertEquals("НОВЫЕ ФОТО", title());
        // ids() joins captions with commas, so a single id means the list holds exactly that one
        // photo.
        assertEquals(alexey, ids());
        switchTo("Фото со мной");
        assertEquals("ФОТО СО МНОЙ", title());
        assertEquals(maria, ids());
        switchTo("Мои Фото");
        assertEquals("МОИ ФОТО", title());
        // 13 own photos at 10 per page.
        assertEquals("У вас 13 фото. На странице фото #1-10.", field(canvas(), "infoText"));
        assertEquals(10, items().length);
        assertEquals(mine, ((LoadingIcon) items()[0]).caption);
        // the page changes while a picture of page 1 is on its way: it must not land on page 2
        waitUntil("the first picture", () -> !((LoadingIcon) items()[0]).animating);
        // The screen's download thread, whose stack shows when a picture request is in progress.
        Thread worker = (Thread) field(top(), "worker");
        synchronized (server) { // the stand-in answers nobody until the page has changed
            // Waiting until the worker is inside loadImage ensures the page change below happens
            // while a page-1 download is blocked on the server's lock.
            waitUntil("the next download", () -> java.util.Arrays.stream(worker.getStackTrace())
                    .anyMatch(f -> f.getMethodName().equals("loadImage")));
            press(STAR);
            press(RIGHT);
            press(FIRE);
        }
        // Page 2 shows 13 − 10 = 3 photos; waitForPictures then checks that each shows its own
        // picture and not the late one from page 1.
        assertEquals(2, top().currentPage);
        assertEquals("У вас 13 фото. На странице фото #11-13.", field(canvas(), "infoText"));
        assertEquals(3, items().length);
        waitForPictures();
        press(STAR);
        press(LEFT);
        press(FIRE);
        assertEquals(1, top().currentPage);
        assertEquals(10, items().length);
        synchronized (server) {
            // Index 12 is the 13th and last photo, so the reload reports 12.
            server.user(1).photos.remove(12);
        }
        Screen before = top();
        menu("Обновить страницу");
        waitUntil("the list again", () -> top() != before && !canvas().loading);
        assertEquals("У вас 12 фото. На странице фото #1-10.", field(canvas(), "infoText"));
        waitForPictures();
    }

    /**
     * Test a left page 1 of own photos open; the second photo is deleted here.
     */
    @Test
    public void b_deletePhotoShowsThePlaceholderAndARefusal() {
        LoadingIcon photo = select(LoadingIcon.class, x -> x == items()[1]);
        String id = photo.caption;
        menu("Удалить Фото");
        assertEquals("Вы действительно хотите удалить это фото?", message());
        press(LEFT_SOFT);
        waitForMessage("Фото удалено");
        // A deleted photo stays in the list with the BROKEN image in place of its picture.
        assertSame(ImageRegistry.getImage(ImageRegistry.BROKEN), field(photo, "image"));
        synchronized (server) {
            assertTrue(server.user(1).photos.stream().noneMatch(p -> p.id.equals(id)));
        }
        // The first fire dismisses the notice; fire on the deleted photo shows the same notice
        // again, and the third dismisses it.
        press(FIRE);
        press(FIRE);
        assertEquals("Фото удалено", message());
        press(FIRE);

        // The photo is removed on the server first, so the app's own delete request is refused and
        // the item keeps its caption.
        LoadingIcon gone = select(LoadingIcon.class, x -> x == items()[2]);
        String goneId = gone.caption;
        synchronized (server) {
            server.user(1).photos.removeIf(p -> p.id.equals(goneId));
        }
        menu("Удалить Фото");
        press(LEFT_SOFT);
        waitForMessage("Невозможно удалить фото");
        assertEquals(goneId, gone.caption);
        press(FIRE);

        // page 2 holds two photos: scrolled down to the last, deleting both leaves a list that fits,
        // shown from its top again
        press(STAR);
        press(RIGHT);
        press(FIRE);
        waitForPictures();
        ScrollPanel list = panel(top());
        // Each pass moves down at most 20 times until the item at that index is selected, then
        // deletes it. Index 1 is reached only after the first deletion leaves the list otherwise
        // unchanged.
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 20 && list.getSelected() != items()[i]; k++) {
                press(DOWN);
            }
            menu("Удалить Фото");
            press(LEFT_SOFT);
            waitForMessage("Фото удалено");
            press(FIRE);
        }
        // The first item's y equals the panel's y, meaning the list is drawn from its top again.
        assertEquals(list.y, items()[0].y);
        // Back to page 1 for the comment tests.
        press(STAR);
        press(LEFT);
        press(FIRE);
    }

    /**
     * The comment page starts with the very LoadingIcon chosen on the list and the tag label,
     * followed by 20 comments: 22 items.
     */
    @Test
    public void c_commentsShowThePhotoItsTagsAndPagedCommentsWithTheirAuthors() {
        LoadingIcon photo = select(LoadingIcon.class, x -> x == items()[0]);
        menu("Комменты к фото");
        waitForScreen(PhotoComments.class);
        assertEquals("КОММЕНТЫ К ФОТО", title());
        assertEquals(" Отправитель: Иван Петров", field(canvas(), "infoText"));
        ListItem[] items = items();
        assertSame(photo, items[0]);
        assertEquals(22, items.length);
        assertEquals("Мария Смирнова", field(items[2], "nameLine"));
        assertEquals("Отличный кадр!", field(items[2], "textLine"));

        // Fire on the tag label opens a text screen listing the tagged users.
        select(PhotoTagLabel.class, x -> true);
        press(FIRE);
        waitForScreen(ScrollableTextScreen.class);
        assertEquals("ОТМЕЧЕНЫ НА ФОТО", title());
        assertEquals("На этом фото:\n\nМария Смирнова\n\n\n\n", field(field(top(), "textLayout"), "text"));
        press(RIGHT_SOFT);
        waitForScreen(PhotoComments.class);

        ScrollPanel first = panel(top());
        press(STAR);
        press(RIGHT);
        press(FIRE);
        waitUntil("page 2", () -> panel(top()) != first && !canvas().loading);
        // Page 2 has the same two leading items plus the last 5 comments.
        assertEquals(2 + 5, items().length);
        assertEquals("Комментарий номер 23", field(items()[6], "textLine"));
        ScrollPanel second = panel(top());
        press(STAR);
        press(LEFT);
        press(FIRE);
        waitUntil("page 1", () -> panel(top()) != second && !canvas().loading);

        // The date is taken from the server so the expected text can be built through the app's
        // own DateFormatter.
        UserApiServer.Comment c;
        synchronized (server) {
            c = server.user(1).photos.get(0).comments.get(0);
        }
        select(CommentItem.class, x -> "Мария Смирнова".equals(field(x, "nameLine")));
        menu("Просмотр Коммента");
        waitForScreen(ScrollableTextScreen.class);
        assertEquals("ПРОСМОТР КОММЕНТА", title());
        assertEquals("Мария Смирнова\n\n" + DateFormatter.format(String.valueOf(c.date)) + "\n\nОтличный кадр!\n\n\n\n",
                field(field(top(), "textLayout"), "text"));
        press(RIGHT_SOFT);
        waitForScreen(PhotoComments.class);

        // The author of the selected comment is user 2: their photo list is user 2's photo, and
        // the photos with them are user 1's.
        menu("Профиль отправителя");
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
        assertEquals("Мария Смирнова", ((MessageCard) field(top(), "headerItem")).text.trim());
        menu("Фото пользователя");
        waitForScreen(PhotoListScreen.class);
        assertEquals("ФОТО ПОЛЬЗОВАТЕЛЯ", title());
        assertEquals(maria, ids());
        press(RIGHT_SOFT);
        waitForScreen(ProfileScreen.class);
        menu("Фото с пользователем");
        waitForScreen(PhotoListScreen.class);
        // The first right soft key returns from the photo list, the second from the profile.
        assertEquals("ФОТО C ПОЛЬЗОВАТЕЛЕМ", title()); // the app writes a Latin C here
        assertEquals(mine, ids());
        press(RIGHT_SOFT);
        waitForScreen(ProfileScreen.class);
        press(RIGHT_SOFT);
        waitForScreen(PhotoComments.class);
        assertEquals("КОММЕНТЫ К ФОТО", title());
    }

    /**
     * An empty comment is refused before any request is sent.
     */
    @Test
    public void d_addACommentThenDeleteIt() {
        menu("Добавить Коммент");
        waitForScreen(CommentScreen.class);
        assertEquals("НОВЫЙ КОММЕНТ", title());
        press(LEFT_SOFT);
        assertEquals("Пустой коммент недопустим", message());
        press(LEFT_SOFT);
        fill("inputField", "Мой коммент");
        press(LEFT_SOFT);
        waitForMessage("Коммент добавлен");
        assertTrue(top() instanceof PhotoComments);
        synchronized (server) {
            // The server puts the new comment first, so after the reload it is the first comment,
            // right after the photo and the tag label.
            assertEquals("Мой коммент", server.user(1).photos.get(0).comments.get(0).text);
        }
        press(FIRE);
        reload();
        assertEquals("Иван Петров", field(items()[2], "nameLine"));
        assertEquals("Мой коммент", field(items()[2], "textLine"));

        CommentItem mineItem = select(CommentItem.class, x -> x == items()[2]);
        menu("Удалить Коммент");
        assertEquals("Вы действительно хотите удалить этот коммент?", message());
        press(LEFT_SOFT);
        waitForMessage("Коммент удален");
        // The item is only marked deleted in place; the server drops the comment.
        assertTrue(mineItem.deleted);
        synchronized (server) {
            assertTrue(server.user(1).photos.get(0).comments.stream().noneMatch(x -> x.text.equals("Мой коммент")));
        }
        press(FIRE);
        press(RIGHT_SOFT);
        waitForScreen(PhotoListScreen.class);
    }

    /**
     * Opens user 3's photo from the new-photos list, on which user 1 is tagged by user 3.
     */
    @Test
    public void e_confirmThenDeleteTheTagOnMe() {
        switchTo("Новые фото");
        assertEquals("НОВЫЕ ФОТО", title());
        select(LoadingIcon.class, x -> true);
        press(FIRE);
        waitForScreen(PhotoComments.class);
        waitUntil("the placer's name", () -> String.valueOf(field(canvas(), "infoText")).startsWith(
                "Алексей Кузнецов отметил вас на этой фотографии."));
        assertEquals("На этом фото:\n\nИван Петров, Алексей Кузнецов", field(items()[1], "text"));

        menu("Подтвердить Отметку");
        // The confirmation is checked on the server, then the test waits for the soft keys to
        // return before opening the menu again.
        waitUntil("the tag confirmed", () -> tagOnMe() != null && tagOnMe().confirmed);
        waitUntil("the soft keys back", () -> "ОПЦИИ".equals(leftKey()));

        menu("Удалить Отметку");
        waitUntil("the tag deleted", () -> tagOnMe() == null);
        // The tag entries must leave the menu before the reload, or the reload's menu could still
        // list them.
        waitUntil("the tag entries gone", () -> !menuLabels().contains("Удалить Отметку") && !canvas().loading);
        reload();
        press(FIRE);
        assertEquals("На этом фото:\n\nАлексей Кузнецов", field(items()[1], "text"));
        synchronized (server) {
            // With every tag removed on the server, a reload shows no tag label at all.
            server.user(3).photos.get(0).tags.clear();
        }
        reload();
        assertTrue(java.util.Arrays.stream(items()).noneMatch(PhotoTagLabel.class::isInstance));
    }

    /**
     * The tag of user 1 on user 3's first photo, or null, read under the server's lock.
     */
    private static UserApiServer.Tag tagOnMe() {
        synchronized (server) {
            return server.user(3).photos.get(0).tags.stream().filter(t -> t.user == 1).findFirst().orElse(null);
        }
    }

    private static ListItem[] items() {
        return (ListItem[]) field(panel(top()), "items");
    }

    /**
     * Every item must be a LoadingIcon, or the cast fails.
     */
    private static String ids() {
        StringBuilder b = new StringBuilder();
        for (ListItem item : items()) {
            b.append(b.length() > 0 ? "," : "").append(((LoadingIcon) item).caption);
        }
        return b.toString();
    }

    /**
     * Labels of the top screen's own items, used to see whether the tag entries are still offered.
     */
    private static java.util.List<String> menuLabels() {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (TextLabel t : top().getItems()) {
            l.add(textOf(t));
        }
        return l;
    }

    /** The pictures of the page's photos come from the stand-in, one after the other. */
    private static void waitForPictures() {
        for (ListItem item : items()) {
            waitUntil("a picture", () -> !((LoadingIcon) item).animating);
            assertNotSame(ImageRegistry.getImage(ImageRegistry.BROKEN), field(item, "image"));
            assertEquals("the picture of " + ((LoadingIcon) item).caption,
                    corner(NetworkThread.loadImage(((LoadingIcon) item).url)), corner((Image) field(item, "image")));
        }
    }

    /**
     * Reads the single pixel at (0, 0) as ARGB.
     */
    private static int corner(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** Another list of photos from the menu, on a new screen in place of this one. */
    private static void switchTo(String label) {
        Screen before = top();
        menu(label);
        waitUntil(label, () -> top() != before && !canvas().loading);
    }

    /** Обновить страницу of the comments, which builds a new list on the same screen. */
    private static void reload() {
        Screen screen = top();
        ScrollPanel before = panel(screen);
        menu("Обновить страницу");
        waitUntil("the reloaded comments", () -> panel(screen) != before && !canvas().loading);
    }
}
