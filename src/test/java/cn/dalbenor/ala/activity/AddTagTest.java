/*
 * Drives the add-tag screen with simulated BLE advertisements through BleHost. One test feeds
 * adverts for a stored tag, a new tag and a tag that later disappears, then waits for a refresh.
 * It checks the list rows, the count label and the signal bars, adds the new tag, and sees a lost
 * tag leave after the next refresh. The other test toggles the search button and checks its label,
 * both notices and the wave view's private running flag.
 */
package cn.dalbenor.ala.activity;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTagTest {
    /**
     * SAVED is stored in the device table before the screen opens, NEW is the tag to add, and GONE
     * is later reported lost.
     */
    static final String SAVED = "AA:BB:CC:DD:EE:01", NEW = "AA:BB:CC:DD:EE:02", GONE = "AA:BB:CC:DD:EE:03";
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /** Scanning lists unsaved tags once with count and bars; Add saves and drops; a lost tag leaves. */
    @Test
    public void searchListsAddsAndDrops() throws Exception {
        DBTable_DeviceList.insert(new DeviceInfo(SAVED, "Keys", true));
        ActivityController<Activity_addTag> c = Robolectric.buildActivity(Activity_addTag.class).setup();
        Activity_addTag a = c.get();
        BluetoothManager bm = (BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE);
        assertFalse(shadowOf(bm.getAdapter()).getLeScanCallbacks().isEmpty());
        ListView lv = a.findViewById(R.id.listview);
        // NEW is advertised twice and SAVED is already stored, so the expected rows are NEW and
        // GONE: a count of 2.
        for (String mac : new String[]{NEW, SAVED, NEW, GONE})
            BleHost.advertise(mac, "JW-ALARM", -49, BleHost.tagAdvert("JW-ALARM"));
        drain();
        assertEquals(2, lv.getCount());
        assertEquals("2", text(a.findViewById(R.id.tv_search_number)));
        View row = lv.getChildAt(0);
        assertEquals(NEW, text(row.findViewById(R.id.tv_tag_mac)));
        assertEquals("JW-ALARM", text(row.findViewById(R.id.tv_tag_name)));
        // At -49 the first row's bar image is compared by the drawable resource id it was created
        // from.
        assertEquals(R.drawable.wuxianlianjie_10,
                shadowOf(((ImageView) row.findViewById(R.id.iv_signalNumber_05)).getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.rl_add).performClick();
        // Adding sets _needConnect on the tag in both the database and BT and removes its row, so
        // the count falls from 2 to 1.
        assertTrue(DBTable_DeviceList.getFirst(NEW)._needConnect);
        assertTrue(BT.getTag(NEW)._needConnect);
        assertEquals(1, lv.getCount());
        assertEquals("The tag is added", ShadowToast.getTextOfLatestToast());
        TagScanEvent lost = new TagScanEvent();
        lost.tagMac = GONE;
        // The lost event leaves the list unchanged at first; the row count falls to 0 only after
        // the next drain.
        a.onTagScanStatusChanged(lost);
        assertEquals(1, lv.getCount());
        drain();
        assertEquals(0, lv.getCount());
        assertEquals("0", text(a.findViewById(R.id.tv_search_number)));
        c.pause();
    }

    /** The button stops and restarts the search and its wave. */
    @Test
    public void buttonTogglesSearch() throws Exception {
        ActivityController<Activity_addTag> c = Robolectric.buildActivity(Activity_addTag.class).setup();
        Activity_addTag a = c.get();
        Button b = a.findViewById(R.id.btn_search);
        assertSearching(a, true);
        b.performClick();
        assertSearching(a, false);
        b.performClick();
        assertSearching(a, true);
        c.pause();
    }

    /**
     * Searching means the stop label, the start notice gone, the end notice shown and the wave
     * view's private _running field true, read by reflection; not searching is the reverse of
     * each.
     */
    private static void assertSearching(Activity_addTag a, boolean on) throws Exception {
        assertEquals(a.getString(on ? R.string.add_tag_btn_search_stop : R.string.add_tag_btn_search_start), text(a.findViewById(R.id.btn_search)));
        assertEquals(on ? View.GONE : View.VISIBLE, a.findViewById(R.id.rl_notice_start).getVisibility());
        assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.rl_notice_end).getVisibility());
        View wave = a.findViewById(R.id.iv_wave_view);
        java.lang.reflect.Field f = wave.getClass().getDeclaredField("_running");
        f.setAccessible(true);
        assertEquals(on, f.get(wave));
    }

    private static void drain() throws Exception {
        // Waits 1100 ms of real time and then idles BleHost; the list and count label are read
        // only after this.
        Thread.sleep(1100);
        BleHost.idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
