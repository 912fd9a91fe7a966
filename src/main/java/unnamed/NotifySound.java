/*
 * Plays a bundled MIDI resource as the notification sound for one notification type, behind a
 * static on/off switch that is saved through Settings. Each play first tears down the previous
 * Player, so the static field holds at most one Player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import m2c.main.M2CMidlet;

public final class NotifySound
{

    /**
     * Loaded from Settings when the class initialises; setEnabled updates both this field and the
     * stored value.
     */
    private static boolean enabled = false;
    private static Player player = null;

    static
    {
        enabled = Settings.isSoundOn();
    }

    public NotifySound()
    {
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
        Settings.setSoundOn(enabled);
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    /**
     * stop, deallocate and close each have their own catch, so one failing step does not skip the
     * rest; the field is cleared in every case.
     */
    private static void stopPlayer()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            player.stop();
        }
        catch (Exception exception) { }
        try
        {
            player.deallocate();
        }
        catch (Exception exception) { }
        try
        {
            player.close();
        }
        catch (Exception exception) { }
        player = null;
    }

    public static void playNotify(int type)
    {
        // Only type 3 makes a sound, and only when enabled. Each stage below catches separately;
        // if createPlayer fails, player stays null and the later calls fail into their own
        // catches.
        if (!enabled || type != 3)
        {
            return;
        }
        if (player != null)
        {
            stopPlayer();
        }
        try
        {
            player = Manager.createPlayer(M2CMidlet.getCanvas().getClass().getResourceAsStream("/notify.mid"), "audio/midi");
        }
        catch (Exception exception) { }
        try
        {
            player.realize();
        }
        catch (Exception exception) { }
        try
        {
            player.prefetch();
        }
        catch (Exception exception) { }
        try
        {
            player.start();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

}
