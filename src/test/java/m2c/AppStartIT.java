/*
 * Drives the app on the phone emulator from the first screen through help to exit. The tests share
 * one app, started once before them, and run in name order because each one begins on the screen
 * the previous test left. The last test ends the app.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CaptionItem;
import unnamed.LoginScreen;
import unnamed.MainMenuScreen;
import unnamed.ScrollableTextScreen;

/** The app as it starts, without a server: the first screen, help and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartIT {

    @BeforeClass
    public static void startApp() {
        start(false);
    }

    /**
     * Walks the first menu from the top and back, then opens the login form and returns with the
     * right soft key.
     */
    @Test
    public void a_firstScreenListsLoginSettingsHelpAndOpensTheLoginForm() {
        assertTrue(top() instanceof MainMenuScreen);
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
        assertEquals("ВЫБОР", leftKey());
        assertEquals("ЗАКРЫТЬ", rightKey());
        assertEquals("ВХОД", ((CaptionItem) panel(top()).getSelected()).caption);
        press(DOWN);
        assertEquals("НАСТРОЙКИ", ((CaptionItem) panel(top()).getSelected()).caption);
        press(DOWN);
        assertEquals("СПРАВКА", ((CaptionItem) panel(top()).getSelected()).caption);
        // Two UPs return the selection to ВХОД before FIRE opens the login form.
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(LoginScreen.class);
        assertEquals("ДОБРО ПОЖАЛОВАТЬ", title());
        press(RIGHT_SOFT);
        waitForScreen(MainMenuScreen.class);
    }

    @Test
    public void b_helpShowsTheAboutTextWithTheJarVersion() {
        selectCaption("СПРАВКА");
        press(FIRE);
        waitForScreen(ScrollableTextScreen.class);
        assertEquals("СПРАВКА", title());
        String text = (String) field(field(top(), "textLayout"), "text");
        assertTrue(text, text.contains("Версия: 1.0.0"));
        press(RIGHT_SOFT);
        waitForScreen(MainMenuScreen.class);
        assertEquals("ГЛАВНОЕ МЕНЮ", title());
    }

    @Test
    public void c_exitAsksFirstAndDestroysTheMidletOnYes() {
        // On the main menu the right soft key asks to exit; the second RIGHT_SOFT answers no and
        // the menu stays.
        press(RIGHT_SOFT);
        assertEquals("Вы действительно хотите выйти из приложения?", message());
        press(RIGHT_SOFT);
        assertNull(message());
        assertTrue(top() instanceof MainMenuScreen);
        // This time the left soft key confirms the exit.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        // The app counts as closed when no MIDlet is current or the current one is no longer the
        // app's class.
        waitUntil("the MIDlet to be destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof m2c.main.M2CMidlet));
    }
}
