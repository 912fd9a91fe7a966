package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptionItem;
import unnamed.CheckBox;
import unnamed.LoginScreen;
import unnamed.MenuScreen;
import unnamed.UITextField;
import unnamed.ListItem;

/** Log in against the server stand-in, the main menu and its counters. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginIT {

    @BeforeClass
    public static void startApp() {
        start(true);
    }

    @Test
    public void a_loginShowsTheMainMenuWithTheCounters() {
        login("ivan@example.ru", "ivan123");
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        assertEquals("ОПЦИИ", leftKey());
        waitUntil("the counters", () -> captions().contains("МОИ СООБЩЕНИЯ (8)"));
        assertTrue(captions(), captions().startsWith("МОЙ ПРОФИЛЬ|МОЯ СТЕНА|МОИ ДРУЗЬЯ (1)|МОИ ФОТО (1)|МОИ СООБЩЕНИЯ (8)|ПОИСК|НАСТРОЙКИ|СПРАВКА"));
    }

    @Test
    public void b_rememberedCredentialsStandInTheFormAfterARestart() {
        restart();
        selectCaption("ВХОД");
        press(FIRE);
        waitForScreen(LoginScreen.class);
        fill("emailField", "maria@example.ru");
        fill("passwordField", "maria123");
        select(CheckBox.class, box -> true);
        press(FIRE);
        assertTrue(((CheckBox) field(top(), "saveCheckbox")).checked);
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        restart();
        selectCaption("ВХОД");
        press(FIRE);
        waitForScreen(LoginScreen.class);
        assertEquals("maria@example.ru", ((UITextField) field(top(), "emailField")).text);
        assertEquals("maria123", ((UITextField) field(top(), "passwordField")).text);
        assertTrue(((CheckBox) field(top(), "saveCheckbox")).checked);
    }

    private static String captions() {
        StringBuilder b = new StringBuilder();
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            b.append(b.length() > 0 ? "|" : "").append(((CaptionItem) item).caption);
        }
        return b.toString();
    }
}
