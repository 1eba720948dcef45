package cn.dalbenor.ala;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.dalbenor.lib.bluetooth.BleHost;

import java.lang.reflect.Field;

/**
 * Test helper: clears what the app keeps in statics between tests (each test gets a new
 * application) and begins Bluetooth behind the expiry check.
 */
public class AppHost {
    public static void reset() throws Exception {
        ActivityMgr._instance = null;
        MainService._instance = null;
        MainService._phoneLatNow = 0;
        MainService._phoneLngNow = 0;
        MainService._phoneAddrNow = "";
        // _isAlarming is private, so it is reset through reflection.
        Field alarming = MainService.class.getDeclaredField("_isAlarming");
        alarming.setAccessible(true);
        alarming.set(null, false);
        BleHost.reset();
        // Begins after reset so Bluetooth is bound to this test's new application.
        BleHost.begin(RuntimeEnvironment.getApplication());
    }

    /** The host's part of the start: the service the app asked for is created and started. */
    public static MainService startService() {
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    }
}
