/*
 * Searches for people from the main menu with a single login shared by tests that run in name
 * order. Each test continues on the search screen the previous one left. Results are read from the
 * search screen's result list by reflection. The tests cover paging, an empty name, no match, and
 * what a chosen result offers.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ComposeScreen;
import unnamed.ListItem;
import unnamed.MenuScreen;
import unnamed.PeopleSearchScreen;
import unnamed.ProfileScreen;
import unnamed.UITextField;
import unnamed.UserCard;

/** People search from the main menu against the server stand-in, and what a result offers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchIT {

    @BeforeClass
    public static void startApp() {
        start(true);
        login("maria@example.ru", "maria123");
    }

    @Test
    public void a_searchListsTheMatchingUsersTwentyToAPage() {
        // The query "ов" gives 20 cards on page 1 and 3 on page 2 in the assertions below, 23
        // matches in all.
        search("ов");
        assertEquals("ПОИСК", title());
        List<UserCard> cards = cards();
        assertEquals(20, cards.size());
        assertEquals("Иван Петров", cards.get(0).text);
        assertEquals("1", cards.get(0).userId);
        assertNotNull(field(cards.get(0), "avatar"));
        assertEquals(2, top().numberOfPages);
        // These keys move to page 2. The wait then accepts a new search screen on page 2 that
        // holds three cards.
        press(STAR);
        press(RIGHT);
        press(FIRE);
        waitUntil("page 2", () -> top() instanceof PeopleSearchScreen && top().currentPage == 2 && cards().size() == 3);
        assertEquals("Егор Попов", cards().get(2).text);
        // The query stays in the name field on the new page.
        assertEquals("ов", ((UITextField) field(top(), "nameField")).text);
    }

    @Test
    public void b_anEmptyNameAsksForOneAndNoMatchSaysSo() {
        // An empty name gets an immediate prompt; no wait is needed because no request is made.
        fill("nameField", "");
        menu("Поиск по людям");
        assertEquals("Введите имя или фамилию", message());
        press(FIRE);
        fill("nameField", "Несуществующий");
        menu("Поиск по людям");
        waitForMessage("Ваш запрос не дал результатов");
        waitUntil("an empty result list", () -> cards().isEmpty()); // the message shows before the new screen replaces the old
        press(FIRE);
        // After FIRE no message remains on screen.
        assertNull(message());
    }

    @Test
    public void c_aResultOpensTheProfileAsksForFriendshipAndAddressesAMessage() {
        fill("nameField", "Соколова");
        menu("Поиск по людям");
        // Only one user matches this surname.
        waitUntil("the result", () -> cards().size() == 1);
        select(UserCard.class, c -> true);
        press(FIRE);
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
        // The profile opens for user 4, the single result.
        assertEquals("4", field(top(), "userId"));
        press(RIGHT_SOFT);
        waitForScreen(PeopleSearchScreen.class);

        // The search screen's menu acts on the result that is still selected.
        menu("Добавить в друзья");
        waitForMessage("Пользователь получил уведомление и подтвердит, что вы его друг");
        synchronized (server) {
            assertTrue(server.user(4).requests.contains(2));
            // Asking only records a request; user 4's friends list is unchanged.
            assertFalse(server.user(4).friends.contains(2));
        }
        press(FIRE);
        // A second request is refused because one is already pending.
        menu("Добавить в друзья");
        waitForMessage("Заявка уже была отправлена. Повторно заявка отправлена не будет.");
        press(FIRE);

        menu("Отправить сообщение");
        waitForScreen(ComposeScreen.class);
        assertEquals("НОВОЕ СООБЩЕНИЕ", title());
        assertRecipient("Ольга Соколова", "4");
        assertEquals("ОТПРАВИТЬ", leftKey());
    }

    private static void search(String name) {
        waitForScreen(MenuScreen.class);
        selectCaption("ПОИСК");
        press(FIRE);
        waitForScreen(PeopleSearchScreen.class);
        assertEquals("ОПЦИИ", leftKey());
        fill("nameField", name);
        menu("Поиск по людям");
        // Waits until at least one result card is listed.
        waitUntil("the results", () -> !cards().isEmpty());
    }

    private static List<UserCard> cards() {
        List<UserCard> l = new ArrayList<>();
        // An empty list comes back while another screen is on top, so waits that poll cards() keep
        // waiting.
        Object list = top() instanceof PeopleSearchScreen ? field(top(), "resultList") : null; // null while replaced
        if (list != null) {
            for (ListItem item : (ListItem[]) field(list, "items")) {
                if (item instanceof UserCard) {
                    l.add((UserCard) item);
                }
            }
        }
        return l;
    }
}
