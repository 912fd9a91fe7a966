/*
 * Checks the logged-in session across tests that share one app start and run in name order. The
 * first test saves sound and a refresh interval, restarts, then logs in, and the later tests
 * depend on that login. They clear the server's sessions to force a renewal, push a write past the
 * rate limit into a captcha, refresh the counters by hand and by timer, and log out.
 * waitForCounter polls the main menu's captions until a counter shows and no request is loading.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptchaScreen;
import unnamed.CaptionItem;
import unnamed.CheckBox;
import unnamed.FriendsPage;
import unnamed.ImageRegistry;
import unnamed.ListItem;
import unnamed.LoadingIcon;
import unnamed.MainMenuScreen;
import unnamed.MenuScreen;
import unnamed.NotifySound;
import unnamed.ProfileScreen;
import unnamed.ScreenStack;
import unnamed.Settings;
import unnamed.SettingsScreen2;
import userapi.UserApiServer;

/** The logged-in session: its renewal, a captcha on a write, the counters' refresh, log out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionIT {

    @BeforeClass
    public static void startApp() {
        start(true);
    }

    @Test
    public void a_soundAndTheRefreshIntervalSetInSettingsHoldAfterARestart() {
        selectCaption("НАСТРОЙКИ");
        press(FIRE);
        waitForScreen(SettingsScreen2.class);
        SettingsScreen2 settings = (SettingsScreen2) top();
        // Each box is selected by identity with the screen's own field and toggled with FIRE.
        select(CheckBox.class, box -> box == settings.soundToggle);
        press(FIRE);
        select(CheckBox.class, box -> box == settings.autoUpdateItem);
        press(FIRE);
        // The interval is entered in minutes: 1 becomes 60000 ms after the restart.
        fill("intervalField", "1");
        press(LEFT_SOFT);
        press(LEFT_SOFT); // ДА: saved, the restart question follows
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertTrue(NotifySound.isEnabled());
        // restart() starts the app anew, so the values checked below were read back from storage.
        restart();
        assertTrue(canvas().autoRefreshOn);
        assertEquals(60000, canvas().autoInterval);
        login("ivan@example.ru", "ivan123");
        // The counter confirms the login and that the first refresh has finished.
        waitForCounter("МОИ СООБЩЕНИЯ (8)");
    }

    @Test
    public void b_aForgottenSessionIsRenewedWithTheStoredCredentials() {
        synchronized (server) {
            // With no server sessions, the stored session id is unknown, so opening the profile
            // must log in again with the stored credentials.
            server.sessions.clear();
        }
        selectCaption("МОЙ ПРОФИЛЬ");
        press(FIRE);
        waitForScreen(ProfileScreen.class); // the title is set before the screen is on the stack
        assertEquals("МОЙ ПРОФИЛЬ", title());
        synchronized (server) {
            // The renewed session id the app now holds must map to user 1 on the server.
            assertEquals(Integer.valueOf(1), server.sessions.get(Settings.getSessionId()));
        }
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void c_aWritePastTheRateAsksForTheCaptchaAndIsSentAgainWithTheCode() {
        selectCaption("МОИ ДРУЗЬЯ (1)");
        press(FIRE);
        waitForScreen(FriendsPage.class);
        // A zero limit makes the friend write come back with a captcha.
        server.setRateLimit(0, 60);
        menu("Добавить в друзья");
        String[] codes = {"0", server.captchaCode("100000000")}; // a wrong code brings a second captcha
        for (int i = 0; i < codes.length; i++) {
            // One more screen is on the stack for each captcha: the first is expected at depth 3,
            // and the second, brought by the wrong code, at depth 4.
            int depth = 3 + i;
            waitUntil("captcha " + i, () -> top() instanceof CaptchaScreen && ((Vector<?>) field(ScreenStack.class, "screens")).size() == depth);
            assertEquals("ВВЕДИТЕ КОД", title());
            LoadingIcon image = (LoadingIcon) field(top(), "captchaImage");
            // Waits for a loaded picture that is not the broken placeholder.
            waitUntil("the captcha image", () -> !image.animating && field(image, "image") != ImageRegistry.getImage(ImageRegistry.BROKEN));
            fill("captchaInput", codes[i]);
            press(LEFT_SOFT);
        }
        waitForMessage("Заявка принята");
        assertTrue(top() instanceof FriendsPage);
        // After the right code the request goes through, and the friends page shows the new
        // friends list.
        assertEquals("НОВЫЕ ДРУЗЬЯ", title());
        synchronized (server) {
            assertTrue(server.user(1).friends.contains(4));
        }
        // The limit is restored for the tests that follow.
        server.setRateLimit(20, 60);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitForScreen(MenuScreen.class);
    }

    @Test
    public void d_refreshFetchesTheCountersAndARisePlaysTheSound() {
        // The player from before the refresh is kept, so the check below can require a new one.
        Object before = field(NotifySound.class, "player");
        synchronized (server) {
            UserApiServer.Message m = new UserApiServer.Message();
            m.id = 100000;
            m.from = 2;
            m.to = 1;
            m.text = "Новое";
            // A message from user 2 to user 1 raises the messages counter from 8 to 9.
            server.messages.add(m);
        }
        menu("Обновить страницу");
        waitForCounter("МОИ СООБЩЕНИЯ (9)");
        Player player = (Player) field(NotifySound.class, "player");
        assertNotNull(player);
        assertNotSame(before, player);
        assertEquals("audio/midi", player.getContentType());
    }

    @Test
    public void e_theAutomaticRefreshFetchesTheCountersAtTheInterval() {
        canvas().autoInterval = 1000; // the stored minute, shortened
        synchronized (server) {
            // A new friend request is added without any key press, so only the timed refresh can
            // bring the counter.
            server.user(1).requests.add(5);
        }
        waitForCounter("МОИ ДРУЗЬЯ (1)");
        // Automatic refresh is switched off so no background request runs during the logout test.
        canvas().autoRefreshOn = false;
    }

    @Test
    public void f_logOutShowsTheFirstScreen() {
        // RIGHT_SOFT on the main menu asks whether to log out.
        press(RIGHT_SOFT);
        assertEquals("Вы действительно хотите выйти из системы?", message());
        press(LEFT_SOFT);
        waitForScreen(MainMenuScreen.class);
        assertEquals("Вы успешно вышли из системы", message());
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        // Logging out clears the stored session id.
        assertNull(Settings.getSessionId());
    }

    /** Waits until the main menu shows the item with its counter and the request has ended. */
    private static void waitForCounter(String caption) {
        waitUntil(caption, () -> top() instanceof MenuScreen && captions().contains(caption) && !canvas().loading);
    }

    private static String captions() {
        StringBuilder b = new StringBuilder();
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            // Captions are joined with "|" and matched with contains(), so a caption is found
            // anywhere in the string. Every panel item is cast to CaptionItem.
            b.append(b.length() > 0 ? "|" : "").append(((CaptionItem) item).caption);
        }
        return b.toString();
    }
}
