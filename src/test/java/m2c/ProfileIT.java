/*
 * Drives the running app through the profile screens in one session, started and logged in once
 * for the class. The tests run in name order because each one leaves the app on the screen the
 * next one starts from. Setup edits two server users before login. The tests read screen state
 * through the Phone helpers and reflection on private fields, and they check the server's records
 * while holding its lock. They cover the own profile, changing, deleting and refusing a status, a
 * captcha, another user's profile menu, removing and requesting a friend, and a profile the server
 * refuses.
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

import unnamed.CaptchaScreen;
import unnamed.ComposeScreen;
import unnamed.FriendsPage;
import unnamed.ImageRegistry;
import unnamed.KeyValueItem;
import unnamed.ListItem;
import unnamed.LoadingIcon;
import unnamed.MenuScreen;
import unnamed.MessageCard;
import unnamed.PhotoListScreen;
import unnamed.ProfileScreen;
import unnamed.Screen;
import unnamed.StatusScreen;
import unnamed.TextLabel;
import unnamed.UITextField;
import unnamed.UserCard;
import unnamed.WallScreen;

/** Issue 4: my profile and status, another user's profile, its menu, friend change and a refused profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileIT {

    @BeforeClass
    public static void startApp() {
        start(true);
        // Edits to the server's users are made while holding its lock, the same lock every
        // assertion below takes before it reads server state.
        synchronized (server) {
            // Month 12 is why test a expects the birthday row to read "дек".
            server.user(2).bm = 12; // a December birthday
            server.user(1).fs = 0; // no family status: the reply has no "fs"
        }
        // Every test assumes this login has happened and that the first one starts on the main
        // menu.
        login("maria@example.ru", "maria123");
    }

    @Test
    public void a_myProfileShowsTheProfileReplyAndLoadsThePhoto() {
        selectCaption("МОЙ ПРОФИЛЬ");
        press(FIRE);
        waitForScreen(ProfileScreen.class);
        assertEquals("МОЙ ПРОФИЛЬ", title());
        assertEquals("ОПЦИИ", leftKey());
        // Items are read by position: the name card comes first and the photo icon second.
        assertEquals("Мария Смирнова", ((MessageCard) items().get(0)).text.trim());
        LoadingIcon photo = (LoadingIcon) items().get(1);
        assertEquals("http://userapi.com/img/u2/b.png", photo.url);
        // After the icon stops animating, it must hold a picture other than the broken
        // placeholder, so a load that finished but failed still fails the test.
        waitUntil("the photo", () -> !photo.animating);
        assertNotSame(ImageRegistry.getImage(ImageRegistry.BROKEN), field(photo, "image"));
        // The status row's value holds the status, a blank line and an update time, so only its
        // start is compared.
        assertTrue(rows().get(0), rows().get(0).startsWith("Статус=На море!\n\nОбновлено: "));
        assertEquals(List.of("Пол=женский", "Семейное положение=Не замужем", "День рождения=2 дек 1990",
                "Родной город=Санкт-Петербург", "Политические взгляды=Умеренные"), rows().subList(1, 6));
        // The own profile offers a single menu entry.
        assertEquals(List.of("Изменить статус"), menuLabels());
    }

    @Test
    public void b_statusIsChangedAndDeleted() {
        menu("Изменить статус");
        waitForScreen(StatusScreen.class);
        assertEquals("НОВЫЙ СТАТУС", title());
        // The status screen opens with the current status already in its field.
        assertEquals("На море!", ((UITextField) field(top(), "statusField")).text);
        fill("statusField", "Дома, работаю");
        // On the status screen the same entry name submits the new text.
        menu("Изменить статус");
        waitForMessage("Статус был изменен");
        waitUntil("the profile's title", () -> "МОЙ ПРОФИЛЬ".equals(title())); // the message shows before the pop
        assertTrue(top() instanceof ProfileScreen);
        assertTrue(rows().get(0), rows().get(0).startsWith("Статус=Дома, работаю\n"));
        synchronized (server) {
            assertEquals("Дома, работаю", server.user(2).status);
        }
        // FIRE closes the message; the menu below cannot be reached while it is shown.
        press(FIRE);
        menu("Изменить статус");
        waitForScreen(StatusScreen.class);
        menu("Удалить статус");
        assertEquals("Вы действительно хотите удалить статус?", message());
        // LEFT_SOFT answers yes to the confirmation.
        press(LEFT_SOFT);
        waitForMessage("Статус был удален");
        waitUntil("the profile's title", () -> "МОЙ ПРОФИЛЬ".equals(title()));
        // After deletion the profile shows "он-лайн" in place of a status, while the server stores
        // an empty string.
        assertTrue(rows().get(0), rows().get(0).startsWith("Статус=он-лайн\n"));
        synchronized (server) {
            assertEquals("", server.user(2).status);
        }
        press(FIRE);
    }

    @Test
    public void c_emptyStatusIsRefusedAndACaptchaLeadsBackToTheProfile() {
        menu("Изменить статус");
        waitForScreen(StatusScreen.class);
        // An empty status is refused with a message and the app returns to the profile; the
        // server's status is left as it was.
        fill("statusField", "");
        menu("Изменить статус");
        waitForMessage("Невозможно изменить статус");
        assertTrue(top() instanceof ProfileScreen);
        press(FIRE);
        // With the limit lowered to zero, the next write is answered with a captcha, as the
        // CaptchaScreen wait below expects.
        server.setRateLimit(0, 60);
        menu("Изменить статус");
        waitForScreen(StatusScreen.class);
        fill("statusField", "После капчи");
        menu("Изменить статус");
        waitForScreen(CaptchaScreen.class);
        assertEquals("ВВЕДИТЕ КОД", title());
        // The code is typed only once the captcha picture has finished loading.
        waitUntil("the captcha picture", () -> !((LoadingIcon) field(top(), "captchaImage")).animating);
        fill("captchaInput", server.captchaCode("100000000"));
        press(LEFT_SOFT);
        waitForMessage("Статус был изменен");
        // The limit is restored so that writes in the later tests go through without a captcha.
        server.setRateLimit(20, 60);
        assertTrue(top() instanceof ProfileScreen);
        assertEquals("МОЙ ПРОФИЛЬ", title());
        assertTrue(rows().get(0), rows().get(0).startsWith("Статус=После капчи\n"));
        synchronized (server) {
            assertEquals("После капчи", server.user(2).status);
        }
        press(FIRE);
        // RIGHT_SOFT leaves the profile for the main menu, where test d starts.
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void d_anotherUsersProfileMenuOpensTheUsersScreens() {
        openIvanFromMyFriends();
        assertEquals("ПРОФИЛЬ", title());
        // No family status row appears here because setup set user 1's fs to zero.
        assertEquals(List.of("Пол=мужской", "День рождения=14 мар 1988", "Родной город=Москва",
                "Политические взгляды=Либеральные"), rows().subList(1, 5));
        assertEquals(List.of("Фото пользователя", "Фото с пользователем", "Стена пользователя", "Друзья пользователя",
                "Друзья online", "Общие друзья", "Отправить сообщение", "Убрать из друзей"), menuLabels());
        // The menu is opened, closed and opened again, and its first entry must keep the same
        // width each time it is laid out.
        press(LEFT_SOFT);
        int width = top().getItems()[0].width;
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        assertEquals("the menu opened again", width, top().getItems()[0].width);
        press(RIGHT_SOFT);
        // Each entry must open a screen for user 1 and return to the profile. The titles are
        // compared separately from that check.
        assertEquals("ФОТО ПОЛЬЗОВАТЕЛЯ", opens("Фото пользователя", PhotoListScreen.class, "userId"));
        assertEquals("ФОТО C ПОЛЬЗОВАТЕЛЕМ", opens("Фото с пользователем", PhotoListScreen.class, "userId"));
        assertEquals("СТЕНА ПОЛЬЗОВАТЕЛЯ", opens("Стена пользователя", WallScreen.class, "ownerId"));
        assertEquals("ДРУЗЬЯ", opens("Друзья пользователя", FriendsPage.class, "userId"));
        assertEquals("ДРУЗЬЯ ONLINE", opens("Друзья online", FriendsPage.class, "userId"));
        assertEquals("ОБЩИЕ ДРУЗЬЯ", opens("Общие друзья", FriendsPage.class, "userId"));
        menu("Отправить сообщение");
        waitForScreen(ComposeScreen.class);
        // The compose screen must be addressed to user 1.
        assertRecipient("Иван Петров", "1");
        // The test ends on this profile, which test e continues from.
        press(RIGHT_SOFT);
        waitForScreen(ProfileScreen.class);
        assertEquals("ПРОФИЛЬ", title());
    }

    @Test
    public void e_removeAndAddFriendFromTheProfile() {
        // Runs on user 1's profile, where test d left the app.
        menu("Убрать из друзей");
        assertEquals("Вы точно хотите удалить участника из списка друзей?", message());
        press(LEFT_SOFT);
        waitForMessage("Пользователь был удален из списка друзей");
        synchronized (server) {
            // The friendship must be gone on both sides.
            assertFalse(server.user(2).friends.contains(1));
            assertFalse(server.user(1).friends.contains(2));
        }
        press(FIRE);
        // After removal the menu offers adding in place of removing.
        assertTrue(menuLabels().contains("Добавить в друзья"));
        assertFalse(menuLabels().contains("Убрать из друзей"));
        menu("Добавить в друзья");
        assertEquals("Вы хотите, чтобы пользователь был в списке ваших друзей?", message());
        press(LEFT_SOFT);
        waitForMessage("Пользователь получил уведомление и подтвердит, что вы его друг");
        synchronized (server) {
            // Adding back only records a request on user 1; the friends lists stay without each
            // other.
            assertTrue(server.user(1).requests.contains(2));
        }
        press(FIRE);
        // Back to the main menu, where test f starts.
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void f_aProfileTheServerRefusesShowsAMessageOverTheList() {
        selectCaption("МОИ ДРУЗЬЯ");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        // Picks any card whose user is not user 1, then deletes that user from the server before
        // the profile is opened.
        UserCard gone = select(UserCard.class, card -> !card.userId.equals("1"));
        synchronized (server) {
            // Integer.valueOf passes the id as an object, so it is removed by its id and not taken
            // as a list position.
            server.users.remove(Integer.valueOf(gone.userId)); // the account is gone meanwhile
        }
        press(FIRE);
        // The refusal shows as a message while the friends list stays on top.
        waitForMessage("Операция запрещена настройками приватности");
        assertTrue(top() instanceof FriendsPage);
        assertEquals("ДРУЗЬЯ ONLINE", title());
    }

    private static void openIvanFromMyFriends() {
        selectCaption("МОИ ДРУЗЬЯ");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        // Selects user 1's card and opens that user's profile.
        select(UserCard.class, card -> card.userId.equals("1"));
        press(FIRE);
        waitForScreen(ProfileScreen.class);
    }

    /** Picks the menu entry, checks the screen it opens is for user 1, goes back; gives its title. */
    private static String opens(String entry, Class<? extends Screen> type, String userField) {
        menu(entry);
        waitForScreen(type);
        // The entry name is the failure message; the screen's user field must hold the string "1".
        assertEquals(entry, "1", field(top(), userField));
        String title = title();
        press(RIGHT_SOFT);
        waitForScreen(ProfileScreen.class);
        return title;
    }

    private static List<ListItem> items() {
        // The top screen's panel items are read by reflection; List.of fails if the array holds a
        // null.
        return List.of((ListItem[]) field(panel(top()), "items"));
    }

    /** The profile's key-value rows as title=value. */
    private static List<String> rows() {
        // Only KeyValueItem entries are kept, so index 0 is the status row even though the name
        // card and photo come before it. The full value is used rather than the text shown on
        // screen.
        List<String> rows = new ArrayList<>();
        for (ListItem item : items()) {
            if (item instanceof KeyValueItem) {
                rows.add(field(item, "title") + "=" + field(item, "fullValue"));
            }
        }
        return rows;
    }

    private static List<String> menuLabels() {
        List<String> labels = new ArrayList<>();
        // Collects the top screen's option labels in order, through textOf.
        for (TextLabel label : top().getItems()) {
            labels.add(textOf(label));
        }
        return labels;
    }
}
