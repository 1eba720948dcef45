/*
 * Drives MainService through the BleHost test double: link, receive and direct onTagRssiChanged
 * calls stand in for tag events, and the assertions read shadowed media players, the vibrator, the
 * flash timer, alert dialogs and the lost-record table. setUp resets statics, records every
 * MediaPlayer created, stores the map choice, inserts MAC as device "Keys" and only then starts
 * the service. The helpers build expected values: title formats a string resource with "Keys",
 * last gives the newest player and playing checks its state, looping and source.
 */
package cn.dalbenor.ala;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import cn.dalbenor.ala.activity.Activity_about;
import cn.dalbenor.ala.activity.Activity_base;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.locate_service.LocationGoogleService;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;
import cn.dalbenor.lib.hardware.FlashLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    static final String MAC = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02";
    MainService svc;
    List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Activity_base._currentActivity = null;
        // Gives every data source a default MediaInfo so the shadow players can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Keeps players in creation order, which last() and the player counts depend on.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
        DBTable_DeviceList.insert(new DeviceInfo(MAC, "Keys", true));
        svc = AppHost.startService();
    }

    @After
    public void tearDown() {
        // The flash timer is static, so it is stopped here to keep flashOn false at the next
        // test's start.
        FlashLight.stopFlash();
    }

    /** A connect stops the alarm (pending alert dropped), dings, alerts the tag only when chosen. */
    @Test
    public void connect() {
        BleHost.receive(MAC, "Alert=True");
        assertTrue(vibrating() && flashOn());
        BleHost.link(MAC, true);
        // The connect drops the alert title that the earlier "Alert=True" left pending.
        assertNull(svc._pendingAlertTitle);
        assertFalse(vibrating() || flashOn());
        assertTrue(playing(R.raw.ding, false));
        // With KEY_CONNECT_TAG_ALARM unset, the connect queues nothing to the tag.
        assertTrue(BleHost.queued(MAC).isEmpty());
        Robolectric.buildActivity(Activity_about.class).setup();
        // Opening a screen shows no dialog because the pending title was cleared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Settings.set(Const.KEY_CONNECT_TAG_ALARM, true);
        BleHost.link(MAC, false);
        // A reconnect after enabling the setting queues exactly one "Alert=True".
        BleHost.link(MAC, true);
        assertEquals(Arrays.asList("Alert=True"), BleHost.queued(MAC));
    }

    /** A wanted tag's disconnect alarms on the screen and records the position; unwanted tags stay silent. */
    @Test
    public void disconnect() {
        Robolectric.buildActivity(Activity_about.class).setup();
        // The position is set before the disconnect so the lost record carries it.
        position(39.9, 116.4, "Home");
        BleHost.link(MAC, true);
        BleHost.link(MAC, false);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals(title(R.string.alert_stopAlarm_title_tagLostConnection), shadowOf(dlg).getTitle().toString());
        assertTrue(playing(R.raw.ring01, true) && vibrating() && flashOn());
        LostInfo lost = DBTable_Lost.getAll(MAC).get(0);
        assertEquals("39.9,116.4,Home", lost._lat + "," + lost._lng + "," + lost._addr);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted to stop ring, vibration and flash.
        BleHost.idle();
        // MAC's need-connect is cleared, so its next disconnect must neither alarm nor record.
        BT.setNeedConnect(MAC, false);
        BleHost.link(MAC, true);
        BleHost.link(MAC, false);
        DBTable_DeviceList.insert(new DeviceInfo(MAC2, "Bag", false));
        // MAC2 is inserted with false yet given need-connect true; its disconnect still neither
        // alarms nor records.
        BT.setNeedConnect(MAC2, true);
        BleHost.link(MAC2, true);
        BleHost.link(MAC2, false);
        // The same dialog object means no new alert was shown since the first.
        assertSame(dlg, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(vibrating() || flashOn());
        assertEquals(1, DBTable_Lost.getAll(MAC).size());
        assertTrue(DBTable_Lost.getAll(MAC2).isEmpty());
    }

    /** "Alert=True" from a tag rings at most once per 500 ms, and not when find-phone is off. */
    @Test
    public void findPhone() throws Exception {
        BleHost.receive(MAC, "Alert=True");
        MediaPlayer first = last();
        assertTrue(playing(R.raw.ring01, true));
        BleHost.receive(MAC, "Alert=True");
        assertSame(first, last());
        // A real 600 ms sleep passes the 500 ms window, so the third "Alert=True" creates a new
        // player.
        Thread.sleep(600);
        BleHost.receive(MAC, "Alert=True");
        assertNotSame(first, last());

        svc.EnableFindPhone(false);
        svc.stopAlarm();
        // Waiting past the window again leaves the find-phone switch as the only thing that can
        // hold back the ring.
        Thread.sleep(600);
        int n = players.size();
        BleHost.receive(MAC, "Alert=True");
        assertEquals(n, players.size());
    }

    /** Past the safe distance the tag is alerted, the phone rings once per 10 s, the loss is recorded; RSSI -255 is ignored. */
    @Test
    public void outOfRange() {
        position(1, 2, "");
        // Without KEY_SAFE_DISTANCE set, -90 triggers nothing; the asserts below cover this call.
        svc.onTagRssiChanged(MAC, -90, -90);
        Settings.set(Const.KEY_SAFE_DISTANCE, 5);
        svc.onTagRssiChanged(MAC, -255, -90);
        // -255 in either RSSI argument is treated as no reading and ignored.
        svc.onTagRssiChanged(MAC, -90, -255);
        assertTrue(BleHost.queued(MAC).isEmpty());
        assertTrue(players.isEmpty() && DBTable_Lost.getAll(MAC).isEmpty());

        // With KEY_SAFE_DISTANCE 5 and both readings at -90, the tag is alerted, the ring loops
        // and one loss is recorded.
        svc.onTagRssiChanged(MAC, -90, -90);
        assertEquals(Arrays.asList("Alert=True"), BleHost.queued(MAC));
        assertEquals(title(R.string.alert_stopAlarm_title_outRange), svc._pendingAlertTitle);
        assertTrue(playing(R.raw.ring01, true));
        assertEquals(1, DBTable_Lost.getAll(MAC).size());
        MediaPlayer ring = last();
        // A second reading within 10 s makes no new player.
        svc.onTagRssiChanged(MAC, -90, -90);
        assertSame(ring, last());
    }

    /** With no screen the alert waits and shows when one resumes; OK stops ring, vibration and flash. */
    @Test
    public void alertWaitsForScreen() {
        BleHost.receive(MAC, "Alert=True");
        // _currentActivity is null, so the alert cannot show and its title is kept pending.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String title = title(R.string.alert_stopAlarm_title_tagWantFindPhone);
        assertEquals(title, svc._pendingAlertTitle);
        // Resuming a screen shows the pending alert and clears the title.
        Robolectric.buildActivity(Activity_about.class).setup();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dlg).getTitle().toString());
        assertNull(svc._pendingAlertTitle);

        MediaPlayer ring = last();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BleHost.idle();
        assertFalse(dlg.isShowing());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        assertFalse(vibrating() || flashOn());
    }

    /** Lost records need a position; a second event within 10 s replaces the first; at most two per tag. */
    @Test
    public void recordLost() {
        BleHost.link(MAC, true);
        BleHost.link(MAC, false);
        // After reset the position is 0,0, which counts as none, so no record is written.
        assertTrue(DBTable_Lost.getAll(MAC).isEmpty());

        long now = System.currentTimeMillis();
        // A record one hour old, outside the 10 s window.
        DBTable_Lost.insert(new LostInfo(MAC, now - 3600000, 1, 1, "old"));
        position(2, 2, "A");
        BleHost.link(MAC, true);
        BleHost.link(MAC, false);
        position(3, 3, "B");
        // The disconnect at A and this reading at B fall within 10 s, so B replaces A; getAll
        // lists newest first, giving "B,old,".
        svc.onTagRssiChanged(MAC, -100, -100);
        assertEquals("B,old,", addrs(MAC));
        assertEquals(3, DBTable_Lost.getAll(MAC).get(0)._lat, 0);
        assertEquals("B", DBTable_Lost.getLatestLost(MAC)._addr);

        DBTable_DeviceList.insert(new DeviceInfo(MAC2, "Bag", true));
        // MAC2 gets three records, 1, 2 and 3 hours old.
        for (int i = 1; i <= 3; i++)
            DBTable_Lost.insert(new LostInfo(MAC2, now - i * 3600000, i, i, "o" + i));
        // The new record at B keeps only the newest old one: "B,o1," with o2 and o3 dropped, two
        // per tag.
        svc.onTagRssiChanged(MAC2, -100, -100);
        assertEquals("B,o1,", addrs(MAC2));
    }

    /** A ring released when the next replaces it; the next is not cut by the old ring's timed stop. */
    @Test
    public void ringReplaced() {
        BleHost.link(MAC, true);
        // The ding played by the connect.
        MediaPlayer ding = last();
        BleHost.receive(MAC, "Alert=True");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ding).getState());
        // Five seconds covers any timed stop the ding had scheduled; the ring must still play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(playing(R.raw.ring01, true));
    }

    /** An alert whose screen was destroyed before OK does not hold back the next alert. */
    @Test
    public void alertAfterScreenDestroyed() {
        ActivityController<Activity_about> screen = Robolectric.buildActivity(Activity_about.class).setup();
        svc.showPendingAlert("one");
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // recreate destroys the screen while the first dialog is still unanswered.
        screen.recreate();
        svc.showPendingAlert("two");
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Stopping a second Google locate service removes the listener the first registered. */
    @Test
    public void googleLocateStop() throws Exception {
        Field f = LocationGoogleService.class.getDeclaredField("_locationMgr");
        f.setAccessible(true);
        // Clears the static location manager so both services fetch the one from svc.
        f.set(null, null);
        ShadowLocationManager lm = shadowOf((LocationManager) svc.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new LocationGoogleService(svc);
        // The second instance's stop must remove the listener the first registered.
        new LocationGoogleService(svc).stopLocate();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void position(double lat, double lng, String addr) {
        MainService._phoneLatNow = lat;
        MainService._phoneLngNow = lng;
        MainService._phoneAddrNow = addr;
    }

    private static String addrs(String mac) {
        String s = "";
        for (LostInfo info : DBTable_Lost.getAll(mac))
            s += info._addr + ",";
        return s;
    }

    private String title(int res) {
        // "Keys" is the device name given in setUp.
        return String.format(svc.getString(res), "Keys");
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private boolean playing(int res, boolean loop) {
        ShadowMediaPlayer p = shadowOf(last());
        Uri uri = Uri.parse("android.resource://" + svc.getPackageName() + "/" + res);
        return p.getState() == ShadowMediaPlayer.State.STARTED && last().isLooping() == loop
                && p.getDataSource().equals(DataSource.toDataSource(svc, uri));
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) svc.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /**
     * The flash counts as on while the static _flashTimer is non-null.
     */
    private static boolean flashOn() {
        try {
            java.lang.reflect.Field f = FlashLight.class.getDeclaredField("_flashTimer");
            f.setAccessible(true);
            return f.get(null) != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
