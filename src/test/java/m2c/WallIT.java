/*
 * Drives the app in the emulator against the in-memory server through a chain of steps on the
 * user's own wall: startApp logs in and opens the wall, and the tests, run in name order, share
 * that app session and the server's data. Later tests rely on earlier ones: e deletes the post c
 * wrote, f reads the post c left on user 2's wall, and d puts a post by user 5 on the wall
 * directly into the server. The test touches the server's lists only while holding the server's
 * lock, because the app's requests change the same lists.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.ui.Message;
import unnamed.ComposeScreen;
import unnamed.DateFormatter;
import unnamed.ImageRegistry;
import unnamed.ListItem;
import unnamed.LoadingIcon;
import unnamed.MenuScreen;
import unnamed.MessageCard;
import unnamed.ProfileScreen;
import unnamed.Screen;
import unnamed.ScrollableTextScreen;
import unnamed.UITextField;
import unnamed.WallPost;
import unnamed.WallScreen;
import userapi.UserApiServer;

/** The wall: reading and paging, opening posts, writing, privacy, deleting and the author's profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WallIT {
    /** the addresses the app handed to the phone (platformRequest) */
    private static final List<String> opened = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startApp() {
        start(true);
        // The listener is added before login, so addresses handed over by any later step are
        // recorded. It keeps only the text after the last space of the message, which is the
        // address.
        Message.addListener((level, title, text, t) -> {
            if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                opened.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
        login("ivan@example.ru", "ivan123");
        selectCaption("МОЯ СТЕНА");
        press(FIRE);
        waitForScreen(WallScreen.class);
    }

    @Test
    public void a_myWallListsPostsWithAnIconForEachKindPagesAndReloads() {
        assertEquals("МОЯ СТЕНА", title());
        // The wall has 30 posts shown in pages of 20. The first page holds #1-20 and the second
        // holds the remaining 10, as the paging steps below check.
        assertEquals("Показаны записи #1-20 из 30.", field(canvas(), "infoText"));
        ListItem[] posts = posts();
        assertEquals(20, posts.length);
        assertEquals("Иван Петров", field(posts[0], "titleText"));
        assertTrue((String) field(posts[0], "bodyText"), ((String) field(posts[0], "bodyText")).startsWith("Всем привет!"));
        assertEquals("Мария Смирнова", field(posts[1], "titleText"));
        assertEquals("Граффити: портрет", field(posts[2], "bodyText"));
        // The first five posts are expected to be one of each kind, in this order, so post k must
        // carry icon k.
        int[] icons = {ImageRegistry.COMMENT, ImageRegistry.PHOTO, ImageRegistry.GRAFFITI, ImageRegistry.VIDEO, ImageRegistry.AUDIO};
        for (int k = 0; k < icons.length; k++) {
            assertSame(ImageRegistry.getImage(icons[k]), field(posts[k], "icon"));
        }
        assertEquals("ОПЦИИ", leftKey());

        // The old screen is kept so the wait can tell when STAR, RIGHT, FIRE has put a new page on
        // top and that page has finished loading.
        Screen first = top();
        press(STAR);
        press(RIGHT);
        press(FIRE);
        waitUntil("page 2", () -> top() != first && !canvas().loading);
        assertEquals("Показаны записи #21-30 из 30.", field(canvas(), "infoText"));
        assertEquals(10, posts().length);
        assertEquals(2, top().currentPage);
        assertEquals("Запись номер 15: привет, Иван!", field(posts()[0], "body"));

        // Same pattern going back: the wait needs a screen other than page 2, with loading done.
        Screen second = top();
        press(STAR);
        press(LEFT);
        press(FIRE);
        waitUntil("page 1", () -> top() != second && !canvas().loading);
        assertEquals(1, top().currentPage);
        assertEquals("Показаны записи #1-20 из 30.", field(canvas(), "infoText"));
    }

    @Test
    public void b_firePlainPostShowsItInFullAndMediaPostsGoToThePhone() {
        UserApiServer.Post p;
        synchronized (server) {
            p = server.user(1).wall.get(0);
        }
        select(WallPost.class, post -> post == posts()[0]);
        press(FIRE);
        waitForScreen(ScrollableTextScreen.class);
        assertEquals("ПРОСМОТР СООБЩЕНИЯ", title());
        String text = (String) field(field(top(), "textLayout"), "text");
        // Expected layout is author, blank line, formatted date, blank line, post text. startsWith
        // allows more text after it.
        assertTrue(text, text.startsWith("Иван Петров\n\n" + DateFormatter.format(String.valueOf(p.date)) + "\n\n" + p.text));
        LoadingIcon picture = (LoadingIcon) field(top(), "source");
        // A picture that failed to load would end up as the BROKEN image, so the test waits for
        // the animation to stop before comparing.
        waitUntil("the picture", () -> !picture.animating);
        assertNotSame(ImageRegistry.getImage(ImageRegistry.BROKEN), field(picture, "image"));
        press(RIGHT_SOFT);
        waitForScreen(WallScreen.class);

        List<String> want = new java.util.ArrayList<>();
        // Posts 1 to 4 are photo, graffiti, video and audio. Firing each should leave the wall
        // open and hand the phone an address keyed w<owner>_<post id>: the big picture for photo
        // and graffiti, a .3gp for video and an .mp3 for audio.
        for (int k = 1; k <= 4; k++) {
            ListItem post = posts()[k];
            select(WallPost.class, x -> x == post);
            press(FIRE);
            synchronized (server) {
                String key = "w1_" + server.user(1).wall.get(k).id;
                want.add(k == 3 ? "http://userapi.com/video/" + key + ".3gp" : k == 4 ? "http://userapi.com/audio/" + key + ".mp3"
                        : UserApiServer.IMG + key + "/b.png");
            }
        }
        // The addresses arrive asynchronously after the presses, so the test waits until all four
        // are there.
        waitUntil("four addresses", () -> opened.size() == 4);
        assertEquals(new java.util.HashSet<>(want), new java.util.HashSet<>(opened)); // each is logged from its own thread
        assertTrue(top() instanceof WallScreen);
    }

    @Test
    public void c_writeOnMyWallAndOnTheAuthorsWall() {
        menu("Написать на моей стене");
        waitForScreen(ComposeScreen.class);
        assertEquals("НОВАЯ ЗАПИСЬ", title());
        // Writing on one's own wall shows the recipient as себе.
        assertEquals("себе", ((UITextField) field(top(), "recipientField")).text);
        fill("messageField", "Запись с телефона");
        press(LEFT_SOFT);
        waitForMessage("Запись добавлена");
        assertTrue(top() instanceof WallScreen);
        synchronized (server) {
            // The new post is at the head of the wall, and its sender is the logged-in user, id 1.
            assertEquals("Запись с телефона", server.user(1).wall.get(0).text);
            assertEquals(1, server.user(1).wall.get(0).from);
        }
        press(FIRE);
        reload();
        // After the reload, the app should list the new post first.
        assertEquals("Запись с телефона", field(posts()[0], "body"));

        select(WallPost.class, post -> "Мария Смирнова".equals(field(post, "headline")));
        menu("Написать на его стене");
        waitForScreen(ComposeScreen.class);
        // Writing from a post's menu addresses the post's author, and the text must land on user
        // 2's wall.
        assertEquals("Мария Смирнова", ((UITextField) field(top(), "recipientField")).text);
        fill("messageField", "Маша, привет!");
        press(LEFT_SOFT);
        waitForMessage("Запись добавлена");
        synchronized (server) {
            assertEquals("Маша, привет!", server.user(2).wall.get(0).text);
            assertEquals(1, server.user(2).wall.get(0).from);
        }
        press(FIRE);
    }

    @Test
    public void d_writingOnTheWallOfAPrivateUserIsRefused() {
        synchronized (server) {
            // A post from user 5 is put at the head of user 1's wall directly in the server, so
            // the reload shows a post whose author can be picked from the menu.
            UserApiServer.Post p = new UserApiServer.Post();
            p.id = 9999;
            p.from = 5;
            p.text = "Дмитрий был здесь";
            server.user(1).wall.add(0, p);
        }
        reload();
        select(WallPost.class, post -> "Дмитрий Волков".equals(field(post, "headline")));
        menu("Написать на его стене");
        waitForScreen(ComposeScreen.class);
        fill("messageField", "Дима, ответь");
        press(LEFT_SOFT);
        waitForMessage("Операция запрещена настройками приватности");
        synchronized (server) {
            // The refusal must leave user 5's wall untouched.
            assertTrue(server.user(5).wall.isEmpty());
        }
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitForScreen(WallScreen.class);
    }

    @Test
    public void e_deletePostSendsTheWallStampAndMarksItDeleted() {
        // The app's stamp must equal the server's current one. The app's last load of this wall,
        // in d, came after the last change that moved user 1's wallTs, because d's direct insert
        // leaves wallTs as it was.
        String stamp;
        synchronized (server) {
            stamp = String.valueOf(server.user(1).wallTs);
        }
        assertEquals(stamp, field(top(), "wallTimestamp"));
        WallPost post = select(WallPost.class, x -> "Запись с телефона".equals(field(x, "body")));
        menu("Удалить запись");
        assertEquals("Вы действительно хотите удалить эту запись?", message());
        press(LEFT_SOFT);
        waitForMessage("Запись удалена");
        // The item stays in the list, marked deleted, while the server no longer has the post.
        assertTrue(post.deleted);
        synchronized (server) {
            assertTrue(server.user(1).wall.stream().noneMatch(p -> p.text.equals("Запись с телефона")));
        }
        // The first FIRE closes the message. The second, on the still-selected deleted post, is
        // expected to bring the same message back instead of opening the post.
        press(FIRE);
        press(FIRE);
        assertEquals("Запись удалена", message());
        press(FIRE);
    }

    @Test
    public void f_senderProfileOpensTheAuthorAndHisWallShowsTheNewPost() {
        select(WallPost.class, post -> "Мария Смирнова".equals(field(post, "headline")));
        menu("Профиль отправителя");
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
        assertEquals("Мария Смирнова", ((MessageCard) field(top(), "headerItem")).text.trim());
        menu("Стена пользователя");
        waitForScreen(WallScreen.class);
        assertEquals("СТЕНА ПОЛЬЗОВАТЕЛЯ", title());
        // The post c wrote on user 2's wall is at its head, sent by user 1.
        assertEquals("Маша, привет!", field(posts()[0], "body"));
        assertEquals("Иван Петров", field(posts()[0], "headline"));
        press(RIGHT_SOFT);
        waitForScreen(ProfileScreen.class);
        // Two backs lead through the profile to the menu screen.
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    private static ListItem[] posts() {
        // Reads the items of the panel on the top screen, so the result follows whichever wall
        // screen replaced the previous one.
        return (ListItem[]) field(panel(top()), "items");
    }

    /** Обновить страницу, then waits for the new screen. */
    private static void reload() {
        // The screen is kept before the menu action so the wait can tell the reloaded screen from
        // the old one.
        Screen before = top();
        menu("Обновить страницу");
        waitUntil("the reloaded wall", () -> top() != before && !canvas().loading);
    }
}
