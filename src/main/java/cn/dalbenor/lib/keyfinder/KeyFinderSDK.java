package cn.dalbenor.lib.keyfinder;

import android.content.Context;

/**
 * Static front end over one shared KeyFinderManager; start must run before the tag commands.
 */
public class KeyFinderSDK {
    static KeyFinderManager _manager = null;

    /**
     * Synchronized so the first callers share one manager; it is never cleared.
     */
    static synchronized KeyFinderManager sharedManager() {
        if (_manager == null)
            _manager = new KeyFinderManager();
        return _manager;
    }

    /**
     * Starts Bluetooth (BT.init) and scanning for "JW-ALARM" tags.
     */
    public static void start(Context context) {
        sharedManager().start(context);
    }

    /**
     * Registers the handler, or removes it when register is false.
     */
    public static void registerHandler(OnKeyFinderSDKEventHandler handler, boolean register) {
        sharedManager().registerHandler(handler, register);
    }

    /**
     * Keeps connecting to the tag whenever it is scanned.
     */
    public static void connectTag(String mac) {
        // Every method goes through sharedManager, so a call before start also creates the
        // manager.
        sharedManager().connectTag(mac);
    }

    public static void disconnectTag(String mac) {
        sharedManager().disconnectTag(mac);
    }

    /**
     * Queues "Alert=True", which makes the tag beep.
     */
    public static void sendAlert(String mac) {
        sharedManager().sendAlert(mac);
    }

    /**
     * Queues "Sleep" for the tag.
     */
    public static void sendSleep(String mac) {
        sharedManager().sendSleep(mac);
    }
}
