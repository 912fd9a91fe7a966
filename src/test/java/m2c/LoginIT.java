package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptionItem;
import unnamed.CheckBox;
import unnamed.MenuScreen;
import unnamed.UITextField;
import unnamed.ImageRegistry;
import unnamed.ListItem;
import unnamed.LoadingIcon;
import unnamed.Settings;

/** Log in against the server stand-in, the main menu and its counters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginIT {

    @BeforeClass
    public static void startApp() {
        start(true);
    }

    @Test
    public void a_loginShowsTheMainMenuWithTheCounters() {
        // After login the left key reads ОПЦИИ, and the counters appear only once they have
        // loaded.
        login("ivan@example.ru", "ivan123");
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        assertEquals("ОПЦИИ", leftKey());
        waitUntil("the counters", () -> captions().contains("МОИ СООБЩЕНИЯ (8)"));
        // The counters are 1 friend request, 1 photo and 8 messages, followed by the fixed
        // entries.
        assertTrue(captions(), captions().startsWith("МОЙ ПРОФИЛЬ|МОЯ СТЕНА|МОИ ДРУЗЬЯ (1)|МОИ ФОТО (1)|МОИ СООБЩЕНИЯ (8)|ПОИСК|НАСТРОЙКИ|СПРАВКА"));
    }

    @Test
    public void b_rememberedCredentialsStandInTheFormAfterARestart() {
        restart();
        openLoginForm();
        fill("emailField", "maria@example.ru");
        fill("passwordField", "maria123");
        // FIRE on the checkbox turns "Сохранить" on, so the login is stored for the next start.
        select(CheckBox.class, box -> true);
        press(FIRE);
        assertTrue(((CheckBox) field(top(), "saveCheckbox")).checked);
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        waitForHistory();
        restart();
        openLoginForm();
        assertEquals("maria@example.ru", ((UITextField) field(top(), "emailField")).text);
        assertEquals("maria123", ((UITextField) field(top(), "passwordField")).text);
        assertTrue(((CheckBox) field(top(), "saveCheckbox")).checked);
        select(CheckBox.class, box -> true);
        press(FIRE); // "Сохранить" unchecked: the next start forgets them
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        waitForHistory();
        restart();
        openLoginForm();
        // After the box was unchecked, the form starts with it off and the password empty.
        assertFalse(((CheckBox) field(top(), "saveCheckbox")).checked);
        assertEquals("", ((UITextField) field(top(), "passwordField")).text);
    }

    @Test
    public void c_refusedLoginsAndTheCaptchaTheServerDemands() {
        restart();
        openLoginForm();
        fill("emailField", "");
        fill("passwordField", "");
        press(LEFT_SOFT);
        assertEquals("Пустой Email или пароль недопустим", message());
        press(LEFT_SOFT);
        fill("emailField", "alexey@example.ru");
        press(LEFT_SOFT); // password empty: -4
        waitForMessage("Неправильный email или пароль");
        press(LEFT_SOFT);
        fill("passwordField", "wrong");
        // Before each of the three wrong attempts there is no captcha field; after the third one
        // it appears.
        for (int i = 0; i < 3; i++) { // -1, -1, then -3: captcha demanded from now on
            assertNull(field(top(), "captchaField"));
            press(LEFT_SOFT);
            waitForMessage("Неправильный email или пароль");
            press(LEFT_SOFT);
        }
        LoadingIcon image = (LoadingIcon) field(top(), "captchaImage");
        // Waits until the captcha image has stopped loading and is not the broken-image picture.
        waitUntil("the captcha image", () -> !image.animating && field(image, "image") != ImageRegistry.getImage(ImageRegistry.BROKEN));
        fill("passwordField", "alexey123");
        fill("captchaField", "0");
        press(LEFT_SOFT);
        waitForMessage("Неправильный captcha код");
        press(LEFT_SOFT);
        fill("captchaField", server.captchaCode("100000000"));
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        waitForHistory();
        assertEquals("3", Settings.getUserId());
    }

    @Test
    public void d_withoutAnIdTheAppAsksForTheNumber() {
        restart();
        openLoginForm();
        fill("emailField", "natasha@example.ru");
        fill("passwordField", "natasha123");
        press(LEFT_SOFT);
        // The server gives no id, so the app asks for it; user 6 is entered by hand.
        waitForMessage("Невозможно получить id. Введите ваш номер вручную.");
        press(LEFT_SOFT);
        assertEquals("ВПЕРЕД", leftKey());
        fill("idField", "6");
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        assertEquals("6", Settings.getUserId());
    }

    /**
     * Captions joined with bars between them, with none at either end.
     */
    private static String captions() {
        StringBuilder b = new StringBuilder();
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            b.append(b.length() > 0 ? "|" : "").append(((CaptionItem) item).caption);
        }
        return b.toString();
    }
}
