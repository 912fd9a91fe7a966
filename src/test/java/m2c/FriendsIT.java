package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptionItem;
import unnamed.ComposeScreen;
import unnamed.FriendsPage;
import unnamed.ListItem;
import unnamed.MenuScreen;
import unnamed.MessageCard;
import unnamed.ProfileScreen;
import unnamed.UserCard;
import userapi.UserApiServer;

/** Issue 5: the friend lists of МОИ ДРУЗЬЯ, their pages, a friend's profile, removal and new requests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsIT {

    @BeforeClass
    public static void startApp() {
        start(true);
        // The test holds the server's lock while it changes user data, so the app's requests never
        // see a half-made change.
        synchronized (server) {
            server.user(1).requests.add(5); // a second request, from dmitry, besides olga's
        }
        login("ivan@example.ru", "ivan123");
    }

    @Test
    public void a_newRequestsAreAcceptedAndDeclined() {
        // The counter shows 2: the two pending requests.
        waitUntil("the counter", () -> captions().contains("МОИ ДРУЗЬЯ (2)"));
        selectCaption("МОИ ДРУЗЬЯ");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        assertEquals("НОВЫЕ ДРУЗЬЯ", title());
        assertEquals(List.of("4 Ольга Соколова", "5 Дмитрий Волков"), cards());
        // User 4's request is accepted and user 5's is declined, each confirmed by a message and a
        // flag on the card; FIRE closes the message.
        select(UserCard.class, card -> card.userId.equals("4"));
        menu("Добавить в друзья");
        waitForMessage("Заявка принята");
        assertTrue(((UserCard) panel(top()).getSelected()).accepted);
        press(FIRE);
        select(UserCard.class, card -> card.userId.equals("5"));
        menu("Отклонить заявку");
        waitForMessage("Заявка отклонена");
        assertTrue(((UserCard) panel(top()).getSelected()).rejected);
        press(FIRE);
        // The server now has no pending requests; only user 4 became a friend.
        synchronized (server) {
            assertTrue(server.user(1).requests.isEmpty());
            assertTrue(server.user(1).friends.contains(4));
            assertFalse(server.user(1).friends.contains(5));
        }
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
        menu("Обновить страницу");
        // captions puts a bar on both sides of each caption, so this matches only the entry
        // without a counter.
        waitUntil("the counter to drop", () -> captions().contains("|МОИ ДРУЗЬЯ|"));
    }

    @Test
    public void b_myFriendsListsTheOnlineFriends() {
        selectCaption("МОИ ДРУЗЬЯ");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        assertEquals("ДРУЗЬЯ ONLINE", title());
        assertEquals(List.of("Отправить сообщение", "Убрать из друзей", "Все друзья"), menuLabels());
        // The expected online list is built in the order of the server's friend list.
        List<String> online = new ArrayList<>();
        synchronized (server) {
            for (int id : server.user(1).friends) {
                UserApiServer.User u = server.user(id);
                if (u.online) {
                    online.add(id + " " + u.name());
                }
            }
        }
        assertEquals(10, online.size());
        assertEquals(online, cards());
        assertEquals("Всего друзей 10. На странице друзья с 1 по 10.", field(canvas(), "infoText"));
    }

    @Test
    public void c_allFriendsComeInPagesOfTwenty() {
        // The list of all friends holds 26 users, so page 1 has 20 cards and page 2 has the other
        // 6.
        reload("Все друзья");
        assertEquals("ДРУЗЬЯ", title());
        assertEquals(20, cards().size());
        assertEquals("2 Мария Смирнова", cards().get(0));
        // These three keys move to the second page, as the page check below confirms.
        press(STAR);
        press(RIGHT);
        press(FIRE);
        assertEquals(2, top().currentPage);
        assertEquals(6, cards().size());
        assertEquals("Всего друзей 26. На странице друзья с 21 по 26.", field(canvas(), "infoText"));
        reload("Друзья online");
        assertEquals("ДРУЗЬЯ ONLINE", title());
        assertEquals(10, cards().size());
    }

    /**
     * From the online list, a friend's menu opens a message to them and FIRE opens their profile,
     * whose first item is the name card.
     */
    @Test
    public void d_aFriendOpensTheProfileOrAMessageToThem() {
        select(UserCard.class, card -> card.userId.equals("2"));
        menu("Отправить сообщение");
        waitForScreen(ComposeScreen.class);
        assertRecipient("Мария Смирнова", "2");
        press(RIGHT_SOFT);
        waitForScreen(FriendsPage.class);
        assertEquals("ДРУЗЬЯ ONLINE", title());
        select(UserCard.class, card -> card.userId.equals("2"));
        press(FIRE);
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
        MessageCard name = (MessageCard) ((ListItem[]) field(panel(top()), "items"))[0];
        assertEquals("Мария Смирнова", name.text.trim());
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void e_removedFriendIsMarkedAndLeavesTheList() {
        // Removes user 2 after confirming with the left soft key. The card is marked as deleted,
        // and the server drops the friendship on both sides.
        selectCaption("МОИ ДРУЗЬЯ");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        UserCard maria = select(UserCard.class, card -> card.userId.equals("2"));
        menu("Убрать из друзей");
        assertEquals("Вы точно хотите удалить участника из списка друзей?", message());
        press(LEFT_SOFT);
        waitForMessage("Пользователь был удален из списка друзей");
        assertTrue(maria.deleted);
        press(FIRE);
        synchronized (server) {
            assertFalse(server.user(1).friends.contains(2));
            assertFalse(server.user(2).friends.contains(1));
        }
        // Going through the list of all friends reloads the online list, which now shows 9 of the
        // former 10.
        reload("Все друзья");
        reload("Друзья online");
        assertEquals(9, cards().size());
        assertFalse(cards().contains("2 Мария Смирнова"));
    }

    /** Picks the menu entry and waits for the list it loads in place of this one. */
    private static void reload(String entry) {
        // Keeps the current screen so the wait can tell when a new list object has replaced it.
        Object before = top();
        menu(entry);
        waitUntil(entry, () -> top() != before && !canvas().loading);
    }

    /** The cards of the list's current page as "id name". */
    private static List<String> cards() {
        List<String> cards = new ArrayList<>();
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            cards.add(((UserCard) item).userId + " " + ((UserCard) item).text);
        }
        return cards;
    }

    /**
     * Captions joined with a bar before, between and after them.
     */
    private static String captions() {
        StringBuilder b = new StringBuilder("|");
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            b.append(((CaptionItem) item).caption).append("|");
        }
        return b.toString();
    }

    /**
     * Text of the top screen's menu entries, in their order.
     */
    private static List<String> menuLabels() {
        List<String> labels = new ArrayList<>();
        for (unnamed.TextLabel label : top().getItems()) {
            labels.add(textOf(label));
        }
        return labels;
    }
}
