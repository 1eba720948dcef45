/*
 * Robolectric tests of the tag list screen, which lists the tags saved in DBTable_DeviceList and
 * shows live Bluetooth state from BleHost in each row. They check row text, switch and signal
 * drawables and the state colour, that the connect switch writes the wish to both the database and
 * the live tag, and which screen each click opens. Rows are always read through row(), which idles
 * the main looper first so that pending list redraws have run.
 */
package cn.dalbenor.ala.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagListTest {
    /**
     * Two MACs give two rows: A is stored wanting a connection and B is not.
     */
    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /** Rows show saved tags, link state and bars redrawn each second; the switch flips the wish. */
    @Test
    public void listShowsTagsAndSwitchFlipsWish() throws Exception {
        DBTable_DeviceList.insert(new DeviceInfo(A, "Keys", true));
        DBTable_DeviceList.insert(new DeviceInfo(B, "Bag", false));
        // The test expects the rows in insertion order, Keys then Bag.
        ActivityController<Activity_tagList> c = Robolectric.buildActivity(Activity_tagList.class).setup();
        ListView lv = c.get().findViewById(R.id.lv_devices);
        View r = row(lv, 0);
        assertEquals("Keys", text(r, R.id.tv_tag_name));
        assertEquals(A, text(r, R.id.tv_tag_mac));
        assertEquals(R.drawable.kaiguan_open, image(r, R.id.iv_connetion));
        // A saved tag with no link shows Disconnected in orange, and with no advert yet the fifth
        // bar uses wuxianlianjie_09.
        assertState(r, "Disconnected", "#ffaa00");
        assertEquals(R.drawable.wuxianlianjie_09, image(r, R.id.iv_signalNumber_05));
        assertEquals("Bag", text(row(lv, 1), R.id.tv_tag_name));
        assertEquals(R.drawable.kaiguan_close, image(row(lv, 1), R.id.iv_connetion));

        // An advert at -49 dBm plus a link, then 1.1 s of waiting for the once-a-second redraw,
        // turns the row into a green Connected with wuxianlianjie_10 on the fifth bar.
        BleHost.advertise(A, "JW-ALARM", -49, BleHost.tagAdvert("JW-ALARM"));
        BleHost.link(A, true);
        Thread.sleep(1100);
        r = row(lv, 0);
        assertState(r, "Connected", "#55dd00");
        assertEquals(R.drawable.wuxianlianjie_10, image(r, R.id.iv_signalNumber_05));

        // Switching off a linked tag clears the wish in the database and on the live tag and
        // leaves it Disconnected; switching on the idle tag sets the wish in both places.
        r.findViewById(R.id.rl_tag_connection_button).performClick();
        r = row(lv, 0);
        assertFalse(DBTable_DeviceList.getFirst(A)._needConnect);
        assertFalse(BT.getTag(A)._needConnect);
        assertEquals(TagConnectStatus.Disconnected, BT.getTagConnectStatus(A));
        assertEquals(R.drawable.kaiguan_close, image(r, R.id.iv_connetion));
        assertState(r, "Disconnected", "#ffaa00");
        row(lv, 1).findViewById(R.id.rl_tag_connection_button).performClick();
        assertTrue(DBTable_DeviceList.getFirst(B)._needConnect);
        assertTrue(BT.getTag(B)._needConnect);
        assertEquals(R.drawable.kaiguan_open, image(row(lv, 1), R.id.iv_connetion));
        c.pause();
    }

    /** A row opens the detail, left the help, right the search; Back asks, run in background closes. */
    @Test
    public void clicksOpenScreensAndBackAsks() throws Exception {
        DBTable_DeviceList.insert(new DeviceInfo(A, "Keys", true));
        ActivityController<Activity_tagList> c = Robolectric.buildActivity(Activity_tagList.class).setup();
        Activity_tagList a = c.get();
        ListView lv = a.findViewById(R.id.lv_devices);
        row(lv, 0).findViewById(R.id.rl_tag_list_item).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_tagDetail.class.getName(), i.getComponent().getClassName());
        assertEquals(A, i.getStringExtra(Const.KEY_DEVICES_MAC));
        assertEquals("Keys", i.getStringExtra(Const.KEY_DEVICES_NAME));
        a.findViewById(R.id.rl_left).performClick();
        assertEquals(Activity_about.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.rl_right).performClick();
        assertEquals(Activity_addTag.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Back does not close the screen at once but opens a dialog; its run-in-background button
        // dismisses the dialog and finishes the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        d.findViewById(R.id.bn_runInBackground).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
        c.pause();
    }

    /**
     * Idles the main looper before returning the visible child so queued redraws are applied;
     * callers fetch the row again after each change instead of reusing an older view.
     */
    private static View row(ListView lv, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return lv.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so drawables are compared
     * by id.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks both the state text and its colour, with the colour parsed from the hex string the
     * row is expected to use.
     */
    private static void assertState(View row, String text, String color) {
        assertEquals(text, text(row, R.id.tv_tag_connection_state));
        assertEquals(Color.parseColor(color), ((TextView) row.findViewById(R.id.tv_tag_connection_state)).getCurrentTextColor());
    }
}
