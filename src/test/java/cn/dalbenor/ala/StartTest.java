/*
 * Robolectric test of application start-up. It checks the first-run database and default
 * preferences, runs the Application's onCreate, and launches the tag list screen. It then checks
 * that the screen started MainService, that the service went to the foreground with a notification
 * carrying a content intent, and that exactly one install-shortcut broadcast was sent. Finally it
 * registers the service as running with the shadow ActivityManager and cycles the screen through
 * pause and resume, expecting no second start and no second broadcast.
 */
package cn.dalbenor.ala;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import cn.dalbenor.ala.activity.Activity_tagList;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric's application object, fetched again in each setUp.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.reset();
    }

    /** Application set-up, launcher starts MainService in the foreground, shortcut sent once. */
    @Test
    public void startOpensListAndService() throws Exception {
        // These first-run checks run before the explicit app.onCreate below; the fallbacks null
        // and 0 make a missing preference fail rather than pass by default.
        assertTrue(DBTable_DeviceList.getAll().isEmpty());
        assertTrue(app.getDatabasePath("dalbenor.db").exists());
        assertEquals(Const.Ring01, PreferenceManager.getDefaultSharedPreferences(app).getString(Const.KEY_RING_NAME, null));
        assertEquals(10, Settings.get(Const.KEY_SAFE_DISTANCE, 0));
        // BleHost is reset before app.onCreate and begun after it, bracketing the app's own
        // start-up.
        BleHost.reset();
        app.onCreate();
        assertEquals("JW-ALARM", BT.getTagDefaultDisplayName());
        BleHost.begin(app);

        ActivityController<Activity_tagList> c = Robolectric.buildActivity(Activity_tagList.class).setup();
        ShadowApplication sa = shadowOf(app);
        // getNextStartedService pops the oldest recorded startService intent, so this is the first
        // start the screen made.
        Intent started = sa.getNextStartedService();
        assertEquals(new ComponentName(app, MainService.class), started.getComponent());
        // The instance returned here must be the same object that the static
        // MainService.getInstance exposes.
        MainService service = AppHost.startService();
        assertSame(service, MainService.getInstance());
        assertEquals(MainService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification().contentIntent);

        // The shortcut is the only broadcast; its duplicate extra is read with default true, so
        // only an explicit false passes.
        List<Intent> sent = sa.getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent shortcut = sent.get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Activity_tagList.class.getName(),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertFalse(shortcut.getBooleanExtra("duplicate", true));

        // Listing the started component as a running service lets the following pause and resume
        // cycle see the service as already up.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        c.pause().resume().pause();
        // No new start intent and still one broadcast show that neither the service start nor the
        // shortcut repeats.
        assertNull(sa.getNextStartedService());
        assertEquals(1, sa.getBroadcastIntents().size());
    }
}
