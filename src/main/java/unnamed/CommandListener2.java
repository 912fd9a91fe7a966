/*
 * Callback through which a screen receives the command label the user picked.
 */
package unnamed;

public interface CommandListener2 {

    void onCommand(TextLabel cmd);
}
