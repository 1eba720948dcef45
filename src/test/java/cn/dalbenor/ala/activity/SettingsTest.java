/*
 * Exercises the tag settings screen opened for MAC, with MAC and MAC2 each stored as a tag, given
 * one lost record and advertising through BleHost. The tests click buttons and read back Settings
 * values, background resource ids and text colours. They cover the alert switches, the alarm and
 * reconnect choices, the safe-distance slider and its limits, and the ring chooser dialog. They
 * also cover map choice with clear settings, deleting one or all tags, and the screen's response
 * to parameter-save replies from the tag.
 */
package cn.dalbenor.ala.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * MAC is the screen's tag; MAC2 is a second tag that deleting this tag must leave alone.
     */
    static final String MAC = "C0:00:00:00:00:06", MAC2 = "C0:00:00:00:00:07";
    Activity_settings a;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Activity_base._currentActivity = null;
        for (String m : new String[]{MAC, MAC2}) {
            // charAt(16) is the last character of the MAC, so the tags are named Tag6 and Tag7;
            // the intent below passes Tag6 for MAC.
            DBTable_DeviceList.insert(new DeviceInfo(m, "Tag" + m.charAt(16), true));
            DBTable_Lost.insert(new LostInfo(m, 1000, 22.5, 114.1, "here"));
            BleHost.advertise(m, "Tag", -60, BleHost.tagAdvert("Tag"));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_settings.class)
                .putExtra(Const.KEY_DEVICES_MAC, MAC).putExtra(Const.KEY_DEVICES_NAME, "Tag6");
        a = Robolectric.buildActivity(Activity_settings.class, i).setup().get();
    }

    /**
     * Returns the resource id a view's background was created from, so drawables are compared by
     * id.
     */
    private int bg(int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /** Alert switches, alarm length and reconnect choices store and highlight. */
    @Test
    public void switchesAndChoicesStore() {
        int[] ids = {R.id.btn_link_notice_iphone_voice, R.id.btn_disconnect_notice_iphone_voice,
                R.id.btn_vibration_switches, R.id.btn_flash_light_switches};
        String[] keys = {Const.KEY_CONNECT_PHONE_ALARM, Const.KEY_DISCONN_PHONT_ALARM,
                Const.KEY_VIBRATE, Const.KEY_FLASH_LIGHT};
        // Each switch starts on, turns off on the first click and back on with the second; the
        // opposite defaults in get make a missing key fail.
        for (int i = 0; i < 4; i++) {
            assertEquals(R.drawable.kaiguan_open, bg(ids[i]));
            click(ids[i]);
            assertFalse(Settings.get(keys[i], true));
            assertEquals(R.drawable.kaiguan_close, bg(ids[i]));
            click(ids[i]);
            assertTrue(Settings.get(keys[i], false));
            assertEquals(R.drawable.kaiguan_open, bg(ids[i]));
        }
        // Each row holds a button id, the value stored when it is clicked and its selected
        // background. The first three rows store under KEY_ALARM_TIME and the last three under
        // KEY_RECONNECT_TIME, with -1 for the always buttons.
        int[][] rows = {
                {R.id.btn_alarm_time_ten_seconds, 10, R.drawable.btn_bg_022},
                {R.id.btn_alarm_two_mintues, 120, R.drawable.btn_bg_023},
                {R.id.btn_alarm_always, -1, R.drawable.btn_bg_024},
                {R.id.btn_reconnection_never, 0, R.drawable.btn_bg_022},
                {R.id.btn_reconnection_ten_mintues, 600, R.drawable.btn_bg_023},
                {R.id.btn_reconnection_always, -1, R.drawable.btn_bg_024}};
        // Rows are clicked from last to first; the default 99 makes an unset key fail.
        for (int i = 5; i >= 0; i--) {
            click(rows[i][0]);
            assertEquals(rows[i][1], Settings.get(i < 3 ? Const.KEY_ALARM_TIME : Const.KEY_RECONNECT_TIME, 99));
            assertEquals(rows[i][2], bg(rows[i][0]));
            // other is the next button in the same group of three, for example i=2 gives row 0 and
            // i=5 gives row 3; the selected button has white 0xFFFFFFFF text and that neighbour
            // does not.
            int other = rows[i < 3 ? (i + 1) % 3 : 3 + (i + 1) % 3][0];
            assertNotEquals(0xFFFFFFFF, ((Button) a.findViewById(other)).getCurrentTextColor());
            assertEquals(0xFFFFFFFF, ((Button) a.findViewById(rows[i][0])).getCurrentTextColor());
        }
    }

    /** Safe distance by slider, + stops at 20, - stops at 1. */
    @Test
    public void safeDistanceBounds() {
        SeekBar bar = a.findViewById(R.id.seekbar);
        TextView tv = a.findViewById(R.id.tv_scope_lost);
        // The label starts at the 10 m default.
        assertEquals("10m", tv.getText().toString());
        bar.setProgress(19);
        assertEquals(19, Settings.get(Const.KEY_SAFE_DISTANCE, 0));
        // From 19, two + clicks reach 20 and stop there; from 2, two - clicks reach 1 and stop,
        // and the slider follows the stored value.
        click(R.id.btn_add);
        click(R.id.btn_add);
        assertEquals(20, Settings.get(Const.KEY_SAFE_DISTANCE, 0));
        assertEquals("20m", tv.getText().toString());
        bar.setProgress(2);
        click(R.id.btn_decrease);
        click(R.id.btn_decrease);
        assertEquals(1, Settings.get(Const.KEY_SAFE_DISTANCE, 0));
        assertEquals(1, bar.getProgress());
    }

    /** The ring dialog previews the tapped ring; OK saves and shows it. */
    @Test
    public void ringChooserPreviewsAndSaves() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is recorded, so the last one is the preview of the tapped ring.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        click(R.id.rl_ringing);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.lv_rings);
        // Row 2 is built straight from the adapter; tapping its radio button plays ring03, and OK
        // stores and shows Const.Ring03.
        View row = lv.getAdapter().getView(2, null, lv);
        row.findViewById(R.id.rbtn_select_ringing).performClick();
        ShadowMediaPlayer sp = shadowOf(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, sp.getState());
        assertEquals(DataSource.toDataSource(a, Uri.parse("android.resource://cn.dalbenor.ala/" + R.raw.ring03)),
                sp.getDataSource());
        d.findViewById(R.id.rl_ok).performClick();
        assertEquals(Const.Ring03, Settings.get(Const.KEY_RING_NAME, ""));
        assertEquals(Const.Ring03, ((TextView) a.findViewById(R.id.tv_ringing)).getText().toString());
        assertFalse(d.isShowing());
    }

    /** Map rows store the choice; clear settings resets to defaults, then asks the map. */
    @Test
    public void mapChoiceAndClearSettings() {
        // rl_location_less stores GoogleMap and rl_location_hight stores GaodeMap, and each shows
        // only its own tick image.
        click(R.id.rl_location_less);
        assertEquals("GoogleMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_location_less).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_location_hight).getVisibility());
        click(R.id.rl_location_hight);
        assertEquals("GaodeMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertEquals(View.GONE, a.findViewById(R.id.iv_location_less).getVisibility());

        // Vibrate, alarm time, slider and ring are moved off their defaults, so clearing has
        // visible work: vibrate on, alarm 10 s, Ring01 and a slider at 10.
        click(R.id.btn_vibration_switches);
        click(R.id.btn_alarm_always);
        ((SeekBar) a.findViewById(R.id.seekbar)).setProgress(5);
        Settings.set(Const.KEY_RING_NAME, Const.Ring02);
        click(R.id.rl_clear_settings);
        assertTrue(Settings.get(Const.KEY_VIBRATE, false));
        assertEquals(10, Settings.get(Const.KEY_ALARM_TIME, 0));
        assertEquals(Const.Ring01, Settings.get(Const.KEY_RING_NAME, ""));
        // Clearing also asks for the map again; item 1 with OK stores GoogleMap, and BleHost.idle
        // lets posted work run before the screen is read.
        AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(map.isShowing());
        shadowOf(map).clickOnItem(1);
        map.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        assertEquals("GoogleMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertEquals(R.drawable.kaiguan_open, bg(R.id.btn_vibration_switches));
        assertEquals(R.drawable.btn_bg_022, bg(R.id.btn_alarm_time_ten_seconds));
        assertEquals(Const.Ring01, ((TextView) a.findViewById(R.id.tv_ringing)).getText().toString());
        assertEquals(10, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    /** Delete this tag: Cancel keeps it, OK removes it from both tables and BT. */
    @Test
    public void deleteThisTag() {
        // Cancel leaves the tag stored and the screen open; the second attempt with OK removes MAC
        // from both tables and BT, keeps MAC2 and its record, and finishes the screen.
        click(R.id.rl_del_this_tag);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_rl_cancel).performClick();
        assertFalse(d.isShowing());
        assertNotNull(DBTable_DeviceList.getFirst(MAC));
        assertFalse(a.isFinishing());
        click(R.id.rl_del_this_tag);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_ok).performClick();
        assertNull(DBTable_DeviceList.getFirst(MAC));
        assertEquals(0, DBTable_Lost.getAll(MAC).size());
        assertNull(BT.getTag(MAC));
        assertNotNull(DBTable_DeviceList.getFirst(MAC2));
        assertEquals(1, DBTable_Lost.getAll(MAC2).size());
        assertTrue(a.isFinishing());
    }

    /** Delete all tags. */
    @Test
    public void deleteAllTags() {
        // OK empties both tables, removes MAC2 from BT and finishes the screen.
        click(R.id.rl_del_all_tags);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rl_ok).performClick();
        assertEquals(0, DBTable_DeviceList.getAll().size());
        assertEquals(0, DBTable_Lost.getAll().size());
        assertNull(BT.getTag(MAC2));
        assertTrue(a.isFinishing());
    }

    /** ParamSaveOK queues Reboot and closes; ParamSaveFailed keeps the screen. */
    @Test
    public void paramSaveReplyReboots() {
        // ParamSaveFailed queues nothing for MAC and keeps the screen open; ParamSaveOK queues
        // exactly one Reboot and finishes the screen.
        BleHost.receive(MAC, "ParamSaveFailed");
        assertFalse(a.isFinishing());
        assertEquals(0, BleHost.queued(MAC).size());
        BleHost.receive(MAC, "ParamSaveOK");
        assertEquals("[Reboot]", BleHost.queued(MAC).toString());
        assertTrue(a.isFinishing());
    }
}
