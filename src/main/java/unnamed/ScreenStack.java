package unnamed;

import java.util.Vector;

/**
 * ScreenStack is used to control screen navigation, by pushing and geting
 * these screen from the vector.
 *
 */
public final class ScreenStack {

    private static Vector screens;

    /**
     * replace the most topest screen.
     * @param s the screen to replace
     */
    public static void replace(Screen s) {

        if (screens == null || screens.size() == 0) {
            return;
        }


        int index = screens.size() - 1;
        Screen top = (Screen) screens.elementAt(index);
        top.onHide();
        top.dispose();
        screens.setElementAt(s, index);

    }


    /**
     * Push new screen to the top.
     * @param s the screen
     */
    public static void push(Screen s) {

        if (screens == null) {
            screens = new Vector();
        }

        // top
        if (screens.size() != 0) {
            int index = screens.size() - 1;
            Screen top = (Screen) screens.elementAt(index);
            top.onHide();

        }

        screens.addElement(s);
      

    }

    /**
     * pop the top screen of the stack.
     * @return the popped screen. Null is returned if no such
     * element is found
     */
    public static Screen pop() {

        if (screens == null || screens.size() == 0) {
            return null;
        }


        int index = screens.size() - 1;

        Screen top = (Screen) screens.elementAt(index);
        // Убираем верх
        screens.removeElementAt(index);

        top.onHide();
        top.dispose();

        // Оповещаем экран, оказавшийся наверху
        if (peek() != null) {
            peek().onResume();
        }
        return top;
    }


    public static void clear() {

        if (screens == null || screens.size() == 0) {
            return;
        }

        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = (Screen) screens.elementAt(i);
            s.onHide();
            s.dispose();
            screens.removeElementAt(i);
        }

    }


    public static void popTo(Class sc) {


        while (screens.size() > 0) {

            Screen elt = peek();

            // Если дошли до нужного экрана то
            if (elt.getClass().isAssignableFrom(sc) == true) {
                return;
            }

            pop();
        }
    }

    public static void removeOf(Class sc) {

        if (screens == null || screens.size() == 0) {
            return;
        }

        for (int i = screens.size() - 1; i >= 0; i--) {

            Screen s = (Screen) screens.elementAt(i);
            if (s.getClass().isAssignableFrom(sc) == true) {
                s.onHide();
                s.dispose();
                screens.removeElementAt(i);
            }

        }

    }

    /**
     * Peek at the top of the stack.
     * @return the top element or null if no elements.
     */
    public static Screen peek() {
        try {
            if (screens == null || screens.size() == 0) {
                return null;
            }

            int index = screens.size() - 1;

            return (Screen) screens.elementAt(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
