/*
 * Exercises the messaging screens of the running MIDlet, logged in as user 1, through the Phone
 * helpers against the in-process UserApiServer. It covers folder lists and paging, reading,
 * conversation history, composing through the friend chooser, replies and a privacy refusal,
 * deletion, profiles and line wrapping in the message field. The tests run in name order and share
 * one app session started once, so each begins on the screen the previous one left and relies on
 * messages earlier tests put into server.messages. Every read or write of the server's data is
 * made while holding the server's monitor. The private helpers at the end read the top screen's
 * list through reflection.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ComposeScreen;
import unnamed.ImageRegistry;
import unnamed.ListItem;
import unnamed.MenuScreen;
import unnamed.MessageCard;
import unnamed.MessageItem;
import unnamed.MessageListScreen;
import unnamed.MessageScreen;
import unnamed.MessagesScreen;
import unnamed.PagedCanvas;
import unnamed.ProfileScreen;
import unnamed.ResponseParser;
import unnamed.UITextField;
import unnamed.UserCard;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import userapi.UserApiServer;
import userapi.UserApiServer.Message;

/** МОИ СООБЩЕНИЯ as ivan: folders and pages, reading, conversations, writing, deleting, profiles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesIT {
    /**
     * Display name of user 118, the 21st entry of the friend chooser; tests d, e and g use it as
     * the recipient.
     */
    private static final String FRIEND = "Сергей Фёдоров";

    /**
     * Runs once for the whole class: start(true) brings up the server and the app, and login
     * returns only after the main menu's history reply, so later key presses are not lost.
     */
    @BeforeClass
    public static void startApp() {
        start(true);
        login("ivan@example.ru", "ivan123");
    }

    /**
     * Page 1 of the inbox holds the 20 newest of 25 messages. The STAR, RIGHT, FIRE sequence
     * switches to page 2, which holds the remaining 25 − 20 = 5.
     */
    @Test
    public void a_inboxAndOutboxListThePagesAndReload() {
        openInbox();
        assertEquals("ПОЛУЧЕННЫЕ", title());
        assertEquals("ОПЦИИ", leftKey());
        List<MessageItem> in = items();
        assertEquals(20, in.size());
        assertItem(in.get(0), "Мария Смирнова", "Привет! Придёшь", true);
        assertItem(in.get(1), "Алексей Кузнецов", "Верни книгу", false);
        assertEquals("В вашем ящике 25 сообщ. На странице сообщения #1-20.", field(canvas(), "infoText"));
        press(STAR);
        press(RIGHT);
        press(FIRE);
        waitUntil("page 2", () -> top().currentPage == 2 && items().size() == 5);
        assertEquals("В вашем ящике 25 сообщ. На странице сообщения #21-25.", field(canvas(), "infoText"));

        // The screen is kept because switching folders replaces it, and waitForList notices the
        // switch by identity.
        Object inbox = top();
        menu("Отправленные");
        waitForList(inbox);
        assertEquals("ОТПРАВЛЕННЫЕ", title());
        assertEquals(20, items().size());
        assertItem(items().get(0), "Мария Смирнова", "Привет, конечно приду.", false);
        Object outbox = top();
        menu("Полученные");
        waitForList(outbox);
        assertEquals("ПОЛУЧЕННЫЕ", title());

        // The messages are added under the server's lock; msg gives each the next id, so both sort
        // above every older message once the page is reloaded.
        synchronized (server) {
            // a text sent as its UTF-8 bytes read one by one as Latin-1 characters
            server.messages.add(msg(2, 1, new String("Цена 5 €".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
            server.messages.add(msg(3, 1, "Ещё не спишь?"));
        }
        // Without the reload, the list would still show the page fetched before the two additions.
        Object old = top();
        menu("Обновить страницу");
        waitForList(old);
        // The last added message has the highest id and so is first and still unread; the Latin-1
        // text is second and is expected to come back as the original characters.
        assertItem(items().get(0), "Алексей Кузнецов", "Ещё не спишь?", true);
        assertEquals("Цена 5 €", field(items().get(1), "bodyLine"));
    }

    /**
     * Depends on the unread message from user 3 that test a added.
     */
    @Test
    public void b_readingAnUnreadMessageMarksItRead() {
        selectItem("Ещё не спишь?");
        menu("Просмотр сообщения");
        waitForScreen(MessageScreen.class);
        assertEquals("ПРОСМОТР СООБЩЕНИЯ", title());
        String text = (String) field(field(top(), "textBox"), "text");
        // (?s) lets the final .* span the remaining lines, so only the sender, recipient and date
        // lines are pinned.
        assertTrue(text, text.matches("От кого: Алексей Кузнецов\nКому: мне\nДата: \\d+ \\S+ 20\\d\\d в \\d+:\\d\\d\n(?s).*"));
        assertTrue(text, text.contains("Сообщение: Ещё не спишь?"));
        // Opening the message is enough for the server to mark it read.
        synchronized (server) {
            assertTrue(server.messages.stream().filter(m -> m.text.equals("Ещё не спишь?")).findFirst().get().read);
        }
        // Replying fills in the sender of the viewed message, user 3, as the recipient.
        menu("Ответить");
        waitForScreen(ComposeScreen.class);
        assertRecipient("Алексей Кузнецов", "3");
        // The first right soft key leaves compose for the message view, and the second leaves the
        // view for the list.
        press(RIGHT_SOFT);
        waitForScreen(MessageScreen.class);
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
        MessageItem item = (MessageItem) panel(top()).getSelected();
        assertFalse(item.unread);
        // Once read, the item's icon is the very image object registered as LETTER_OPEN.
        assertSame(ImageRegistry.getImage(ImageRegistry.LETTER_OPEN), field(item, "icon"));

        selectItem("Привет! Придёшь"); // fire on an unread one does the same
        press(FIRE);
        waitForScreen(MessageScreen.class);
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
        assertFalse(((MessageItem) panel(top()).getSelected()).unread);
        synchronized (server) {
            assertTrue(server.messages.stream().filter(m -> m.text.startsWith("Привет! Придёшь")).findFirst().get().read);
        }
    }

    /**
     * Twenty messages from user 1 to user 3 join the three already exchanged with user 3, giving
     * the 23 the history reports.
     */
    @Test
    public void c_conversationPagesAndOpensOneMessage() {
        synchronized (server) {
            for (int i = 1; i <= 20; i++) {
                server.messages.add(msg(1, 3, "Реплика " + i));
            }
        }
        selectItem("Ещё не спишь?");
        menu("История переписки");
        waitForScreen(MessagesScreen.class);
        assertEquals("ИСТОРИЯ СООБЩЕНИЙ", title());
        assertEquals("Всего 23 сообщ. На странице сообщения #1-20.", field(canvas(), "infoText"));
        // Own messages are titled "я"; the newest reply is still unread, presumably by its
        // recipient.
        assertItem(items().get(0), "я", "Реплика 20", true);
        press(STAR);
        press(RIGHT);
        press(FIRE);
        // Page 2 holds 23 − 20 = 3 older messages.
        waitUntil("page 2", () -> top().currentPage == 2 && items().size() == 3);
        assertItem(items().get(1), "Алексей Кузнецов", "Верни книгу", false);
        selectItem("Завтра занесу.");
        menu("Просмотр сообщения");
        waitForScreen(MessageScreen.class);
        String text = (String) field(field(top(), "textBox"), "text");
        // For a message the user sent, the sender line reads "меня" and the recipient line names
        // user 3.
        assertTrue(text, text.startsWith("От кого: меня\nКому: Алексей Кузнецов\n"));
        assertTrue(text, text.contains("Сообщение: Завтра занесу."));
        press(RIGHT_SOFT);
        waitForScreen(MessagesScreen.class);
        // A new message started from the history is already addressed to the other party, user 3.
        menu("Новое сообщение");
        waitForScreen(ComposeScreen.class);
        assertRecipient("Алексей Кузнецов", "3");
        press(RIGHT_SOFT);
        waitForScreen(MessagesScreen.class);
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
    }

    /**
     * The two failed sends check the checks in order: an empty text first, then a missing
     * recipient. Each notice is dismissed with the left soft key.
     */
    @Test
    public void d_newMessageToAFriendFromTheChooser() {
        menu("Новое сообщение");
        waitForScreen(ComposeScreen.class);
        assertEquals("НОВОЕ СООБЩЕНИЕ", title());
        assertEquals("ОТПРАВИТЬ", leftKey());
        press(LEFT_SOFT);
        assertEquals("Пустое сообщение", message());
        press(LEFT_SOFT);
        fill("messageField", "Привет из теста");
        press(LEFT_SOFT);
        assertEquals("Добавьте адресата", message());
        press(LEFT_SOFT);

        // Fire on the recipient field opens the user chooser (a ResponseParser screen) instead of
        // the text editor.
        UITextField to = (UITextField) field(top(), "recipientField");
        select(UITextField.class, f -> f == to);
        press(FIRE);
        waitForScreen(ResponseParser.class);
        assertEquals("ВЫБОР ПОЛЬЗОВАТЕЛЯ", title());
        press(STAR); // 25 friends: the 21st (id 118) heads page 2
        press(RIGHT);
        press(FIRE);
        // 25 friends at 20 per page leave 5 on page 2.
        assertEquals(5, ((ListItem[]) field(panel(top()), "items")).length);
        UserCard card = (UserCard) panel(top()).getSelected();
        assertEquals(List.of("118", FRIEND), List.of(card.userId, card.text));
        press(FIRE);
        waitForScreen(ComposeScreen.class);
        assertEquals(FRIEND, to.text);
        // A successful send returns to the message list and shows the confirmation there.
        press(LEFT_SOFT);
        waitForMessage("Сообщение отправлено");
        assertTrue(top() instanceof MessageListScreen);
        synchronized (server) {
            Message m = server.messages.get(server.messages.size() - 1);
            assertEquals(List.of(1, 118, "Привет из теста"), List.of(m.from, m.to, m.text));
        }
        // Dismisses the confirmation before opening the menu.
        press(LEFT_SOFT);
        Object inbox = top();
        menu("Отправленные");
        waitForList(inbox);
        // The sent message heads the outbox and is unread, since its recipient has not read it.
        assertItem(items().get(0), FRIEND, "Привет из теста", true);
    }

    /**
     * Starts on the outbox left by test d; "Ещё одно" opens compose already addressed to user 118.
     */
    @Test
    public void e_replyAndOneMorePrefillTheRecipientAndPrivacyForbids() {
        menu("Ещё одно");
        waitForScreen(ComposeScreen.class);
        assertRecipient(FRIEND, "118");
        fill("messageField", "И ещё одно");
        press(LEFT_SOFT);
        waitForMessage("Сообщение отправлено");
        synchronized (server) {
            Message m = server.messages.get(server.messages.size() - 1);
            assertEquals(List.of(1, 118, "И ещё одно"), List.of(m.from, m.to, m.text));
            // A message from user 5 is added so the inbox has something to reply to.
            server.messages.add(msg(5, 1, "Не пиши мне"));
        }
        press(LEFT_SOFT);
        Object outbox = top();
        menu("Полученные");
        waitForList(outbox);
        selectItem("Не пиши мне");
        menu("Ответить");
        waitForScreen(ComposeScreen.class);
        assertRecipient("Дмитрий Волков", "5");
        fill("messageField", "Почему?");
        press(LEFT_SOFT);
        // The refusal keeps the compose screen open, and the server stores no message to user 5.
        waitForMessage("Операция запрещена настройками приватности");
        assertTrue(top() instanceof ComposeScreen);
        synchronized (server) {
            assertTrue(server.messages.stream().noneMatch(m -> m.to == 5));
        }
        // Dismisses the refusal, then leaves compose.
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
    }

    /**
     * Deletion marks the item but leaves it on the page until the next reload.
     */
    @Test
    public void f_deleteMarksTheItemAndTheServerDropsIt() {
        selectItem("Верни книгу");
        menu("Удалить");
        assertEquals("Вы действительно хотите удалить это сообщение?", message());
        press(LEFT_SOFT);
        waitForMessage("Сообщение удалено");
        press(LEFT_SOFT);
        assertTrue(((MessageItem) panel(top()).getSelected()).deleted);
        // Fire on an item already marked deleted shows the same notice again instead of opening
        // it.
        press(FIRE);
        assertEquals("Сообщение удалено", message());
        press(LEFT_SOFT);
        synchronized (server) {
            // For the recipient the server only sets delTo, and the reload below no longer lists
            // the message.
            assertTrue(server.messages.stream().filter(m -> m.text.startsWith("Верни книгу")).findFirst().get().delTo);
        }
        Object old = top();
        menu("Обновить страницу");
        waitForList(old);
        assertTrue(items().stream().noneMatch(m -> m.text.startsWith("Верни книгу")));
    }

    /**
     * The sender profile comes from an inbox item (user 2), the recipient profile from an outbox
     * item (user 118).
     */
    @Test
    public void g_senderAndRecipientProfiles() {
        selectItem("Привет! Придёшь");
        menu("Профиль отправителя");
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
        assertEquals("2", field(top(), "userId"));
        assertEquals("Мария Смирнова", ((MessageCard) field(top(), "headerItem")).text);
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
        Object inbox = top();
        menu("Отправленные");
        waitForList(inbox);
        selectItem("Привет из теста");
        menu("Профиль получателя");
        waitForScreen(ProfileScreen.class);
        assertEquals("118", field(top(), "userId"));
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
    }

    /**
     * Checks that wrapping breaks at spaces, drops no character and produces no empty line when a
     * word is wider than the field.
     */
    @Test
    public void h_aLongMessageWrapsAtItsSpacesWithNoEmptyLine() {
        menu("Новое сообщение");
        waitForScreen(ComposeScreen.class);
        UITextField box = (UITextField) field(top(), "messageField");
        Font font = (Font) field(box, "font");
        // room is the field width minus 8 plus 1. The loop leaves i at the first prefix length
        // whose width reaches room, so index i − 1 is the first character that does not fit.
        int room = box.width - 8 + 1;
        // the words that open the text are chosen so that the first char past the field's width
        // is the space before a word wider than the field
        String text = null;
        for (String a : "Вот Это Где Там А Ну И Так".split(" ")) {
            for (String b : "и же вот ведь".split(" ")) {
                for (String c : "все наши ваши эти мои твои такие".split(" ")) {
                    String t = a + " " + b + " " + c + " достопримечательности города";
                    int i = 1;
                    // Example: if the first 17 characters are narrower than room but 18 are not, i
                    // ends at 18. The text is kept only if index 17 is the space before
                    // "достопримечательности".
                    while (font.substringWidth(t, 0, i) < room) {
                        i++;
                    }
                    // Only the first matching combination is used.
                    if (text == null && i - 1 == t.indexOf(" дост")) {
                        text = t;
                    }
                }
            }
        }
        fill("messageField", text);
        List<String> lines = new ArrayList<>();
        // The field is painted offscreen on a full-screen image with a full clip, so no line is
        // cut by clipping.
        Graphics2D screen = new BufferedImage(PagedCanvas.screenWidth, PagedCanvas.screenHeight, BufferedImage.TYPE_INT_RGB).createGraphics();
        screen.setClip(0, 0, PagedCanvas.screenWidth, PagedCanvas.screenHeight);
        // Only drawString is overridden; it records each drawn line instead of drawing it.
        box.paint(new J2SEDisplayGraphics(screen, null) { // records the lines the field draws
            public void drawString(String s, int x, int y, int anchor) {
                lines.add(s);
            }
        });
        // The lines must join back into exactly the typed text, so no character is lost or added
        // by the wrap.
        assertEquals(text, String.join("", lines));
        assertFalse(lines.toString(), lines.contains(""));
        press(RIGHT_SOFT);
        waitForScreen(MessageListScreen.class);
    }

    /** Waits until a new list screen has replaced that one. */
    private static void waitForList(Object old) {
        // All three conditions are needed: a new screen object, a non-empty list and no load still
        // running; otherwise the old or a half-built list could be read.
        waitUntil("the new list", () -> top() != old && !items().isEmpty() && !canvas().loading);
    }

    /** A message put straight into the stand-in, with the next id of its sequence (ids order the lists). */
    private static Message msg(int from, int to, String text) {
        Message m = new Message();
        try {
            Field seq = UserApiServer.class.getDeclaredField("seq");
            seq.setAccessible(true);
            m.id = seq.getInt(server) + 1;
            seq.setInt(server, m.id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        m.from = from;
        m.to = to;
        m.date = System.currentTimeMillis() / 1000;
        m.text = text;
        return m;
    }

    /**
     * The main menu is ready only once its list has a selected item; pressing keys earlier would
     * go to a list that is about to be replaced.
     */
    private static void openInbox() {
        waitUntil("the main menu", () -> top() instanceof MenuScreen && panel(top()).getSelected() != null);
        selectCaption("МОИ СООБЩЕНИЯ");
        press(FIRE);
        waitForScreen(MessageListScreen.class);
    }

    private static List<MessageItem> items() {
        List<MessageItem> l = new ArrayList<>();
        Object list = field(top(), "messageList"); // null while a screen is being replaced
        // The items array is cast to MessageItem, so every item in the list must be a MessageItem.
        for (ListItem i : list == null ? new ListItem[0] : (ListItem[]) field(list, "items")) {
            l.add((MessageItem) i);
        }
        return l;
    }

    private static void selectItem(String textStart) {
        select(MessageItem.class, m -> m.text.startsWith(textStart));
    }

    /**
     * Checks the title line, the start of the text and the unread flag, and that the icon is
     * exactly the registered closed or open letter image matching that flag.
     */
    private static void assertItem(MessageItem m, String title, String textStart, boolean unread) {
        assertEquals(title, field(m, "titleLine"));
        assertTrue(m.text, m.text.startsWith(textStart));
        assertEquals(unread, m.unread);
        assertSame(ImageRegistry.getImage(unread ? ImageRegistry.LETTER_CLOSE : ImageRegistry.LETTER_OPEN), field(m, "icon"));
    }
}
