/*
 * Exercises the settings reached from the first screen before login. Each test changes values,
 * saves them through saveAndAnswerYes, and then calls restart(). It checks the live objects, the
 * values in Settings and the reopened screen. Tests run in name order; b and c restart first, so
 * each begins on a fresh main menu with the earlier tests' saved values in place.
 */
package m2c;

import static m2c.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import m2c.main.M2CMidlet;
import unnamed.CaptionItem;
import unnamed.CheckBox;
import unnamed.ImageRegistry;
import unnamed.KeyCodes;
import unnamed.KeySetupScreen;
import unnamed.LoginScreen;
import unnamed.MainMenuScreen;
import unnamed.NotifySound;
import unnamed.PagedCanvas;
import unnamed.ProfileScreen;
import unnamed.SettingsScreen;
import unnamed.SettingsScreen2;
import unnamed.Settings;
import unnamed.UITextField;

/** НАСТРОЙКИ on the first screen: sound, refresh, font, pictures, screen size and keys, kept over a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsIT {
    /**
     * Messages asked after СОХРАНИТЬ: the save question, then the restart question.
     */
    private static final String SAVE = "Сохранить настройки?";
    private static final String RESTART = "Требуется перезапуск приложения. Завершить приложение?";

    @BeforeClass
    public static void startApp() {
        start(true);
    }

    @Test
    public void a_savedSettingsActAtOnceAndComeBackAfterARestart() {
        openSettings();
        assertEquals("НАСТРОЙКИ", title());
        assertEquals("СОХРАНИТЬ", leftKey());
        assertEquals("НАЗАД", rightKey());
        // Defaults on a fresh start: sound off, manual update, avatars on and the small font.
        assertFalse(box("soundToggle").checked);
        assertTrue(box("manualUpdateItem").checked);
        assertTrue(box("avatarToggle").checked);
        assertTrue(box("smallFontItem").checked);
        toggle("soundToggle");
        // A box's label follows its state.
        assertEquals("Включены", field(box("soundToggle"), "label"));
        toggle("autoUpdateItem");
        fill("intervalField", "5");
        toggle("avatarToggle");
        assertEquals("Не загружать аватарки", field(box("avatarToggle"), "label"));
        // The font boxes act as a pair: checking large unchecks small.
        toggle("largeFontItem");
        assertFalse(box("smallFontItem").checked);
        saveAndAnswerYes();
        assertTrue(NotifySound.isEnabled());
        assertTrue(canvas().autoRefreshOn);
        // Five minutes gives 5 × 60000 = 300000 ms, which Settings keeps as the string "300000".
        assertEquals(5 * 60000L, canvas().autoInterval);
        assertFalse(canvas().loadAvatars);
        assertTrue(Settings.isSoundOn());
        assertEquals("300000", Settings.getAutoInterval());
        assertFalse(Settings.isLoadAvatars());
        // The large font is stored as size 0.
        assertEquals(0, Settings.getFontSize());
        // ДА to the restart question; restart() then starts the app anew from the stored values.
        press(LEFT_SOFT);
        restart();

        // Device and canvas must hold the same large font object.
        assertSame(KeyCodes.largePlainFont, M2CMidlet.getDevice().plainFont);
        assertSame(KeyCodes.largePlainFont, canvas().textFont);
        assertTrue(canvas().autoRefreshOn);
        openSettings();
        assertTrue(box("soundToggle").checked);
        assertTrue(box("autoUpdateItem").checked);
        assertEquals("5", ((UITextField) field(top(), "intervalField")).text);
        assertFalse(box("avatarToggle").checked);
        assertTrue(box("largeFontItem").checked);
        press(RIGHT_SOFT);

        // with pictures off, the profile keeps the placeholder
        login("ivan@example.ru", "ivan123");
        selectCaption("МОЙ ПРОФИЛЬ");
        press(FIRE);
        waitForScreen(ProfileScreen.class);
        // With avatars off no load is started, so the photo is not animating and keeps the broken
        // placeholder.
        Object photo = field(top(), "photoItem");
        assertFalse((Boolean) field(photo, "animating"));
        assertSame(ImageRegistry.getImage(ImageRegistry.BROKEN), field(photo, "image"));
    }

    @Test
    public void b_screenSizeIsStoredAndUsedAfterARestart() {
        restart();
        openSettings();
        select(CaptionItem.class, c -> c.caption.equals("Размер экрана"));
        press(FIRE);
        waitForScreen(SettingsScreen.class);
        int w = PagedCanvas.screenWidth, h = PagedCanvas.screenHeight;
        // DOWN, DOWN, UP changes the height by a net +1, and RIGHT, RIGHT, LEFT changes the width
        // by a net +1.
        press(DOWN);
        press(DOWN);
        press(UP);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(h + 1, field(top(), "height"));
        assertEquals(w + 1, field(top(), "width"));
        saveAndAnswerYes();
        assertEquals(h + 1, Settings.getScreenHeight());
        assertEquals(w + 1, Settings.getScreenWidth());
        press(LEFT_SOFT);
        restart();
        // After the restart both the device and the canvas use the stored size.
        assertEquals(h + 1, M2CMidlet.getDevice().screenHeight);
        assertEquals(w + 1, M2CMidlet.getDevice().screenWidth);
        assertEquals(h + 1, PagedCanvas.screenHeight);
        assertEquals(w + 1, PagedCanvas.screenWidth);
    }

    @Test
    public void c_setUpKeysWorkAfterARestart() {
        restart();
        openSettings();
        select(CaptionItem.class, c -> c.caption.equals("Настройка клавиш"));
        press(FIRE);
        waitForScreen(KeySetupScreen.class);
        assertEquals("НАСТРОЙКА КЛАВИШ", title());
        // FIRE starts the capture, which prompts for each key in turn.
        press(FIRE);
        String[] prompts = {"вверх", "вниз", "влево", "вправо", "OK", "левую софт", "правую софт", "*", "#"};
        String[] keys = {"KeyUp", "KeyDown", "KeyLeft", "KeyRight", "KeyFire", "KeyLeftSoft", "KeyRightSoft", "KeyStar", "KeyHash"};
        // Each of the nine keys is shown in the log prompt and then given code -10 - i: up -10,
        // down -11, and so on through hash -18.
        for (int i = 0; i < 9; i++) {
            assertTrue((String) field(top(), "log"), ((String) field(top(), "log")).contains(prompts[i]));
            press(-10 - i);
            // The field name is built from the key name: "KeyUp" loses its first letter and gains
            // "k", giving "keyUp".
            assertEquals(-10 - i, field(top(), "k" + keys[i].substring(1)));
        }
        assertTrue(((String) field(top(), "log")).startsWith("Настройка завершена"));
        saveAndAnswerYes();
        for (int i = 0; i < 9; i++) {
            // Each code must also be stored, read back through the matching Settings getter.
            assertEquals(-10 - i, intSetting(keys[i]));
        }
        press(LEFT_SOFT);
        restart();

        assertEquals(-17, KeyCodes.keyStar);
        assertEquals(-18, KeyCodes.keyHash);
        assertTrue(top() instanceof MainMenuScreen);
        // From here on only the new codes are pressed; -11 moves down to НАСТРОЙКИ.
        press(-11); // down
        assertEquals("НАСТРОЙКИ", ((CaptionItem) panel(top()).getSelected()).caption);
        press(-10); // up
        press(-14); // OK
        waitForScreen(LoginScreen.class);
        press(-16); // right soft
        waitForScreen(MainMenuScreen.class);
        press(-11);
        press(-15); // left soft
        waitForScreen(SettingsScreen2.class);
        select(CaptionItem.class, c -> c.caption.equals("Размер экрана"));
        press(-14);
        waitForScreen(SettingsScreen.class);
        // The width is read from the screen so the +1 step can be checked with the new left and
        // right codes.
        int w = (Integer) field(top(), "width");
        press(-13); // right
        press(-13);
        press(-12); // left
        assertEquals(w + 1, field(top(), "width"));
    }

    private static int intSetting(String name) {
        try {
            // Calls the static getter named "get" plus the key name; a missing getter becomes an
            // AssertionError.
            return (Integer) Settings.class.getMethod("get" + name).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void openSettings() {
        // The settings must be opened from the main menu; any other screen on top fails here.
        assertTrue(top() instanceof MainMenuScreen);
        selectCaption("НАСТРОЙКИ");
        press(FIRE);
        waitForScreen(SettingsScreen2.class);
    }

    private static CheckBox box(String name) {
        return (CheckBox) field(top(), name);
    }

    private static void toggle(String name) {
        CheckBox box = box(name);
        // The box is selected by identity, not by label.
        select(CheckBox.class, b -> b == box);
        press(FIRE);
    }

    /** СОХРАНИТЬ, ДА to the save question; the restart question follows. */
    private static void saveAndAnswerYes() {
        press(LEFT_SOFT);
        assertEquals(SAVE, message());
        press(LEFT_SOFT);
        assertEquals(RESTART, message());
        // The left key now answers ДА to the restart question; the caller decides whether to press
        // it.
        assertEquals("ДА", leftKey());
    }
}
