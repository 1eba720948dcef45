/*
 * Checks the map-choice prompt. A resumed screen shows no dialog before MainService runs, and once
 * the service runs a pause and resume shows a two-item dialog. Choosing the Google item and OK
 * stores GoogleMap and starts only the Google location service. With a choice stored no dialog
 * follows, and with the choice cleared, OK without a tap stores GaodeMap and starts only the Gaode
 * service.
 */
package cn.dalbenor.ala.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapChoiceTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /** No map chosen and the service up, a resumed screen asks; OK starts the chosen service. */
    @Test
    public void resumeAsksMapAndOkStartsService() throws Exception {
        ActivityController<Activity_about> c = Robolectric.buildActivity(Activity_about.class).setup();
        // Before the service is started, the first resume shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainService s = AppHost.startService();
        c.pause().resume();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertArrayEquals(new String[]{"Gaode map", "Google map"}, shadowOf(d).getItems());
        assertNull(s._gaodeService);
        assertNull(s._googleService);
        // Item 1 is the Google entry; in the later dialog no item is tapped, and OK then gives
        // GaodeMap, item 0.
        shadowOf(d).clickOnItem(1);
        ok(d);
        assertFalse(d.isShowing());
        assertEquals("GoogleMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertNotNull(s._googleService);
        assertNull(s._gaodeService);

        // reset forgets the latest dialog, so null after the next resume shows that no new dialog
        // was built.
        ShadowAlertDialog.reset();
        c.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An empty string counts as no choice, so the next resume asks again.
        Settings.set(Const.KEY_MAP_CHOOSE, "");
        c.pause().resume();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ok(d);
        assertEquals("GaodeMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertNotNull(s._gaodeService);
        assertNull(s._googleService);
        c.pause();
    }

    /**
     * Clicks the positive button, then idles the main looper so work posted by the click has run
     * before the asserts.
     */
    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
