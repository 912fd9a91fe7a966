package m2c;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import m2c.main.M2CMidlet;
import org.microemu.app.Headless;
import org.microemu.MIDletBridge;
import unnamed.CaptionItem;
import unnamed.KeyCodes;
import unnamed.ListItem;
import unnamed.LoginScreen;
import unnamed.MenuScreen;
import unnamed.PagedCanvas;
import unnamed.Screen;
import unnamed.ScreenStack;
import unnamed.ScrollPanel;
import unnamed.Settings;
import unnamed.TextLabel;
import unnamed.UITextField;
import userapi.UserApiServer;

/**
 * Runs the built MIDlet jar in MicroEmulator's Headless host, in this JVM, and drives it as a
 * user of the phone would: keys on the canvas, text through the edit form. With a server, the
 * emulator reaches the stand-in of stubs/ as its HTTP proxy.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;
    private static final long WAIT_MS = 20000;
    public static UserApiServer server;
    private static String[] args;

    private Phone() {
    }

    /** Starts the app; with a server, the stand-in first on a free loopback port. */
    public static void start(boolean withServer) {
        if (withServer) {
            server = UserApiServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        // The MIDlet's classes come from this class path, so the test sees the same statics; its
        // attributes come from the built jar's manifest, handed over as a JAD file.
        Path jad;
        try (JarFile jar = new JarFile(System.getProperty("midlet.jar", "target/m2c.jar"))) {
            jad = Files.createTempFile("m2c", ".jad");
            jar.getManifest().write(Files.newOutputStream(jad));
            // the record store lives in files under this home, so it outlives a restart
            System.setProperty("user.home", Files.createTempDirectory("m2c-home").toString());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        args = new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.toString(), M2CMidlet.class.getName()};
        launch();
    }

    private static void launch() {
        Headless.main(args);
        waitUntil("the first screen", () -> M2CMidlet.getCanvas() != null && ScreenStack.peek() != null && !canvas().loading);
    }

    /**
     * Ends the app as its exit does and starts it again, with what a new start of the MIDlet's
     * classes would have: no canvas, screens or cached settings, the default keys.
     */
    public static void restart() {
        M2CMidlet.exit();
        waitUntil("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof M2CMidlet));
        for (String name : new String[] {"device", "canvas", "display", "networkQueue"}) {
            setStatic(M2CMidlet.class, name, null);
        }
        setStatic(ScreenStack.class, "screens", null);
        for (String name : new String[] {"email", "password", "sessionId", "userId"}) {
            setStatic(Settings.class, name, null);
        }
        KeyCodes.keyUp = -1;
        KeyCodes.keyDown = -2;
        KeyCodes.keyLeft = -3;
        KeyCodes.keyRight = -4;
        KeyCodes.keyFire = -5;
        KeyCodes.keyLeftSoft = -6;
        KeyCodes.keyRightSoft = -7;
        KeyCodes.keyStar = '*';
        KeyCodes.keyHash = '#';
        launch();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static PagedCanvas canvas() {
        return M2CMidlet.getCanvas();
    }

    public static Screen top() {
        return ScreenStack.peek();
    }

    public static String title() {
        return (String) field(canvas(), "titleText");
    }

    public static String leftKey() {
        return (String) field(canvas(), "leftSoftKey");
    }

    public static String rightKey() {
        return (String) field(canvas(), "rightSoftKey");
    }

    public static String message() {
        return canvas().messageVisible ? canvas().messageText : null;
    }

    /** Presses and releases a key, then waits until the app is no longer loading. */
    public static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        idle();
    }

    public static void idle() {
        waitUntil("the app to finish loading", () -> !canvas().loading);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; title " + title() + ", message " + message()
                        + ", screen " + top());
            }
            sleep(50);
        }
    }

    public static void waitForMessage(String text) {
        waitUntil("message " + text, () -> text.equals(message()) && !canvas().loading);
    }

    public static void waitForScreen(Class<? extends Screen> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(top()) && !canvas().loading);
    }

    /** The text a list item shows: a caption, a menu entry's label or an edit field's text. */
    public static String textOf(ListItem item) {
        if (item instanceof CaptionItem) {
            return ((CaptionItem) item).caption;
        }
        if (item instanceof TextLabel) {
            return (String) field(item, "originalText");
        }
        if (item instanceof UITextField) {
            return ((UITextField) item).text;
        }
        return String.valueOf(item);
    }

    /** Opens the soft-key menu (ОПЦИИ) and picks the entry with that label. */
    public static void menu(String label) {
        press(LEFT_SOFT);
        ScrollPanel menu = (ScrollPanel) field(canvas(), "scrollMenu");
        selectIn(menu, item -> label.equals(textOf(item)), "menu entry " + label);
        press(FIRE);
    }

    /** Moves the selection of the top screen's first list down until an item matches. */
    public static <T extends ListItem> T select(Class<T> type, Predicate<T> match) {
        ScrollPanel list = panel(top());
        return type.cast(selectIn(list, item -> type.isInstance(item) && match.test(type.cast(item)), type.getSimpleName()));
    }

    public static void selectCaption(String caption) {
        select(CaptionItem.class, item -> item.caption.indexOf(caption) != -1);
    }

    private static ListItem selectIn(ScrollPanel list, Predicate<ListItem> match, String what) {
        ListItem[] items = (ListItem[]) field(list, "items");
        for (int i = 0; i <= 3 * items.length; i++) {
            ListItem selected = list.getSelected();
            if (selected != null && match.test(selected)) {
                return selected;
            }
            press(i < items.length ? DOWN : UP);
        }
        throw new AssertionError("no " + what + " in the list");
    }

    /** The first ScrollPanel the screen holds. */
    public static ScrollPanel panel(Object screen) {
        for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == ScrollPanel.class) {
                    f.setAccessible(true);
                    try {
                        if (f.get(screen) != null) {
                            return (ScrollPanel) f.get(screen);
                        }
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no list on " + screen);
    }

    /** Types into the edit form that fire on a field opened, and confirms it with ОК. */
    public static void type(String text) {
        waitUntil("the edit form", () -> M2CMidlet.getDisplay().getCurrent() instanceof Form);
        Form form = (Form) M2CMidlet.getDisplay().getCurrent();
        ((TextField) form.get(0)).setString(text);
        UITextField field = (UITextField) panel(top()).getSelected();
        field.commandAction((Command) field(UITextField.class, "okCommand"), (Displayable) form);
        waitUntil("the canvas back", () -> M2CMidlet.getDisplay().getCurrent() != form);
        idle();
    }

    /** Selects the screen's edit field of that name, opens it and types the text. */
    public static void fill(String fieldName, String text) {
        UITextField target = (UITextField) field(top(), fieldName);
        selectIn(panel(top()), item -> item == target, fieldName);
        press(FIRE);
        type(text);
    }

    /** ВХОД on the first screen: the login form. */
    public static void openLoginForm() {
        selectCaption("ВХОД");
        press(FIRE);
        waitForScreen(LoginScreen.class);
    }

    /** From the first screen: ВХОД, e-mail and password typed, ВХОД; waits for the main menu. */
    public static void login(String email, String password) {
        openLoginForm();
        fill("emailField", email);
        fill("passwordField", password);
        press(LEFT_SOFT);
        waitForScreen(MenuScreen.class);
        waitForHistory();
    }

    /**
     * Waits for the main menu's first history reply (it builds a new list), which the menu asks
     * for 2 s after it opens: keys pressed while it loads would be lost.
     */
    public static void waitForHistory() {
        Object list = panel(top());
        waitUntil("the history", () -> panel(top()) != list && !canvas().loading);
    }

    /** The compose screen on top is addressed to that name and user id. */
    public static void assertRecipient(String name, String id) {
        org.junit.Assert.assertEquals(name, ((UITextField) field(top(), "recipientField")).text);
        org.junit.Assert.assertEquals(id, field(top(), "peerId"));
    }

    public static Object field(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + target);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
