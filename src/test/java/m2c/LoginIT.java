package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CaptionItem;
import unnamed.ListItem;

/** Log in against the server stand-in, the main menu and its counters. */
public class LoginIT {

    @BeforeClass
    public static void startApp() {
        start(true);
    }

    @Test
    public void loginShowsTheMainMenuWithTheCounters() {
        login("ivan@example.ru", "ivan123");
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        assertEquals("ОПЦИИ", leftKey());
        waitUntil("the counters", () -> captions().contains("МОИ СООБЩЕНИЯ (8)"));
        assertTrue(captions(), captions().startsWith("МОЙ ПРОФИЛЬ|МОЯ СТЕНА|МОИ ДРУЗЬЯ (1)|МОИ ФОТО (1)|МОИ СООБЩЕНИЯ (8)|ПОИСК|НАСТРОЙКИ|СПРАВКА"));
    }

    private static String captions() {
        StringBuilder b = new StringBuilder();
        for (ListItem item : (ListItem[]) field(panel(top()), "items")) {
            b.append(b.length() > 0 ? "|" : "").append(((CaptionItem) item).caption);
        }
        return b.toString();
    }
}
