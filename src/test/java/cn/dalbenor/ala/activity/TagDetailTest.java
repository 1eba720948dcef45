/*
 * Robolectric tests drive the tag detail screen for one saved tag through simulated Bluetooth
 * events from BleHost, clicks on its views and activity results, then check its texts, drawables,
 * dialogs, the screens it starts and the settings it stores. Each test resets the app host and the
 * current activity and stores the tag in DBTable_DeviceList before opening the screen, because the
 * screen is opened with that tag's MAC and name in its intent. Helpers read a TextView's text, the
 * resource id an ImageView's drawable was created from, and the class of the next started
 * activity, which is removed from the queue once read.
 */
package cn.dalbenor.ala.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.ala.activity.record_video.Activity_recordVideo;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real Bitmap pixels, which the photo test needs in order to read
 * colours back from the decoded header file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagDetailTest {
    /**
     * The MAC of the tag the screen is opened for; the battery test also uses a second MAC so it
     * can check that a reading from another tag is ignored.
     */
    static final String MAC = "C0:00:00:00:00:05";

    @Before
    public void setUp() throws Exception {
        // Clearing the host state and the static current activity keeps a screen, queue or setting
        // from an earlier test from carrying over into this one.
        AppHost.reset();
        Activity_base._currentActivity = null;
        DBTable_DeviceList.insert(new DeviceInfo(MAC, "Keys", true));
    }

    /**
     * Builds the screen with the tag's MAC and name extras and runs it through create, start and
     * resume before returning it.
     */
    private static Activity_tagDetail open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Activity_tagDetail.class)
                .putExtra(Const.KEY_DEVICES_MAC, MAC).putExtra(Const.KEY_DEVICES_NAME, "Keys");
        return Robolectric.buildActivity(Activity_tagDetail.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int res(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call takes the next started intent off the queue, so a second call returns null unless
     * another screen was started; the tests rely on this to check that a press started nothing.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Link state and time, distance and bars from RSSI, battery with low warning. */
    @Test
    public void showsLinkDistanceBattery() throws Exception {
        Activity_tagDetail a = open();
        assertEquals("Not connected", text(a, R.id.tv_devices_link_state));
        // Each advert updates the distance and the signal bars without any idling: -60 dBm gives
        // 1.8 m with wuxianlianjie_10 on the fifth bar, and -80 dBm gives 3.1 m.
        BleHost.advertise(MAC, "Keys", -60, BleHost.tagAdvert("Keys"));
        assertEquals("1.8 m", text(a, R.id.tv_devices_distance));
        assertEquals(R.drawable.wuxianlianjie_10, res(a, R.id.iv_xinghao_05));
        BleHost.advertise(MAC, "Keys", -80, BleHost.tagAdvert("Keys"));
        assertEquals("3.1 m", text(a, R.id.tv_devices_distance));
        assertEquals(R.drawable.wuxianlianjie_08, res(a, R.id.iv_xinghao_04));
        assertEquals(R.drawable.wuxianlianjie_09, res(a, R.id.iv_xinghao_05));

        BleHost.link(MAC, true);
        assertEquals("Connected", text(a, R.id.tv_devices_link_state));
        // Backdating the connect tick by 3725000 ms (1 h 2 min 5 s), then sleeping 1.3 s and
        // idling, lets the timer redraw; the regex accepts 05 or 06 because the extra wall time
        // can cross into the next second.
        BT.getTag(MAC)._timeTickWhenConnected = System.currentTimeMillis() - 3725000;
        Thread.sleep(1300);
        BleHost.idle();
        assertTrue(text(a, R.id.tv_time).matches("01:02:0[56]"));

        // The battery value is the single char after "Bat="; 90 shows 3.0V, and a reading sent
        // from the second tag's MAC must leave this screen's text unchanged.
        BleHost.receive(MAC, "Bat=" + (char) 90);
        assertEquals("3.0V", text(a, R.id.tv_devices_battery));
        DBTable_DeviceList.insert(new DeviceInfo("C0:00:00:00:00:06", "Bag", true));
        BleHost.receive("C0:00:00:00:00:06", "Bat=" + (char) 50);
        assertEquals("3.0V", text(a, R.id.tv_devices_battery));
        // A value of 80 shows 2.7V and is treated as low, so the text gains a warning and a toast
        // appears.
        BleHost.receive(MAC, "Bat=" + (char) 80);
        assertEquals("2.7V Low power!", text(a, R.id.tv_devices_battery));
        assertEquals("Battery LOW, renew it!", ShadowToast.getTextOfLatestToast());
    }

    /** Rename through the dialog; an empty name is refused. */
    @Test
    public void renameRefusesEmptyName() {
        Activity_tagDetail a = open();
        // Tapping the name opens a dialog whose edit field is prefilled with the current name.
        a.findViewById(R.id.tv_tag_name).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView ed = d.findViewById(R.id.ed_file_name);
        assertEquals("Keys", ed.getText().toString());
        // Saving an empty name keeps the dialog open and leaves the stored name unchanged; a
        // non-empty name closes the dialog and updates both the database and the header text.
        ed.setText("");
        d.findViewById(R.id.btn_saveName).performClick();
        assertTrue(d.isShowing());
        assertEquals("Keys", DBTable_DeviceList.getTagName(MAC));
        ed.setText("Wallet");
        d.findViewById(R.id.btn_saveName).performClick();
        assertFalse(d.isShowing());
        assertEquals("Wallet", DBTable_DeviceList.getTagName(MAC));
        assertEquals("Wallet", text(a, R.id.tv_tag_name));
    }

    /** The camera's photo, not another in the folder, is cropped square, scaled to 400x400 and shown; a crop result replaces it. */
    @Test
    public void photoBecomesSquareHeader() throws Exception {
        Activity_tagDetail a = open();
        // A 600x300 red bitmap with a green 300x300 block at x 150 to 449. A centred square crop
        // takes exactly the green part, so any red in the result means a wrong crop, and scaling
        // 300 up to 400 keeps it all green.
        Bitmap src = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        int[] px = new int[300 * 300];
        Arrays.fill(px, Color.GREEN);
        src.setPixels(px, 0, 300, 150, 0, 300, 300);
        Bitmap other = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.BLUE);
        // Only the header file name ends in "_.png" and gets the wide bitmap; the blue 8x8 images
        // written around it would show up as blue if the screen read the wrong file from the
        // folder.
        for (String n : new String[]{"a.png", PathHelper.getTagHeaderFileName(MAC), "b.png"})
            try (FileOutputStream out = new FileOutputStream(PathHelper.getPhotoFolderPath() + "/" + n)) {
                (n.endsWith("_.png") ? src : other).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        // A RESULT_OK with no intent makes the screen process the header file on disk, and Img and
        // PathHelper must agree on that file's path.
        a.onActivityResult(31376, Activity.RESULT_OK, null);
        assertEquals(Img.getTagHeaderFilePath(MAC), PathHelper.getTagHeaderFilePath(MAC));
        Bitmap head = BitmapFactory.decodeFile(PathHelper.getTagHeaderFilePath(MAC));
        assertEquals(400, head.getWidth());
        assertEquals(400, head.getHeight());
        assertEquals(Color.GREEN, head.getPixel(0, 0));
        assertEquals(Color.GREEN, head.getPixel(399, 399));
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_logo)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(Color.GREEN, shown.getPixel(200, 200));
        // A RESULT_OK whose "data" extra holds a bitmap overwrites the header file with that
        // bitmap, so the stored width becomes the 8 of the blue image.
        a.onActivityResult(31377, Activity.RESULT_OK, new Intent().putExtra("data", other));
        assertEquals(8, BitmapFactory.decodeFile(PathHelper.getTagHeaderFilePath(MAC)).getWidth());
    }

    /** Call the tag; power off queues Sleep, drops the connect wish and closes after 3 s. */
    @Test
    public void callAndPowerOff() {
        Activity_tagDetail a = open();
        // Calling the tag queues Alert=True; powering off appends Sleep after it and clears the
        // connect wish stored in the database.
        a.findViewById(R.id.btn_call_devices).performClick();
        assertEquals("[Alert=True]", BleHost.queued(MAC).toString());
        a.findViewById(R.id.btn_power_off).performClick();
        assertEquals("[Alert=True, Sleep]", BleHost.queued(MAC).toString());
        assertFalse(DBTable_DeviceList.getFirst(MAC)._needConnect);
        // With take_picture chosen, a tag press after power off still starts no screen.
        Settings.set(Const.KEY_TAG_BUTTON_FUNCTION, "take_picture");
        BleHost.receive(MAC, "Alert=True");
        assertNull(started(a));
        // Closing is timed from the power-off click: the screen is still open after 2900 ms and is
        // finishing after 3000 ms. The live tag's connect wish is cleared as well.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(a.isFinishing());
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.isFinishing());
        assertFalse(BT.getTag(MAC)._needConnect);
    }

    /** The function dialog saves the choice; a tag press does it, once per 500 ms. */
    @Test
    public void tagButtonDoesChosenThing() throws Exception {
        // The service is started because the test ends by stopping its alarm through
        // MainService.getInstance().
        Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
        AppHost.startService();
        Activity_tagDetail a = open();
        // Before any choice the label reads Find phone; picking take_picture and pressing OK
        // stores the key and relabels the row.
        assertEquals("Find phone", text(a, R.id.tv_modle));
        a.findViewById(R.id.rl_modle).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rl_take_pic).performClick();
        d.findViewById(R.id.rl_ok).performClick();
        assertEquals("take_picture", Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, ""));
        assertEquals("Take photo", text(a, R.id.tv_modle));

        // Two presses in a row start only one photo screen, because the second press falls within
        // 500 ms of the first.
        BleHost.receive(MAC, "Alert=True");
        BleHost.receive(MAC, "Alert=True");
        assertEquals(Activity_takePhoto.class.getName(), started(a));
        assertNull(started(a));
        String[] modes = {"record_video", "record_audio"};
        Class<?>[] screens = {Activity_recordVideo.class, Activity_recordAudio.class};
        for (int i = 0; i < 2; i++) {
            Settings.set(Const.KEY_TAG_BUTTON_FUNCTION, modes[i]);
            // Zeroing the last-press time lets the next press pass the 500 ms gate without a
            // sleep.
            a._tmLastTagData = 0;
            BleHost.receive(MAC, "Alert=True");
            assertEquals(screens[i].getName(), started(a));
        }
        // find_phone opens an alert titled with the tag's name instead of starting a screen.
        Settings.set(Const.KEY_TAG_BUTTON_FUNCTION, "find_phone");
        a._tmLastTagData = 0;
        BleHost.receive(MAC, "Alert=True");
        assertEquals("Keys is looking for the phone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        MainService.getInstance().stopAlarm();
    }

    /** Map button per map choice (none stored yet opens Gaode), settings button, actionbar back. */
    @Test
    public void mapSettingsAndBack() throws Exception {
        Activity_tagDetail a = open();
        // Each map click reads the current choice. GoogleMap opens the Google map, while both
        // GaodeMap and an empty choice open the Gaode map.
        Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
        a.findViewById(R.id.rl_map).performClick();
        assertEquals(Activity_googleMap.class.getName(), started(a));
        Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
        a.findViewById(R.id.rl_map).performClick();
        assertEquals(Activity_gaoDeMap.class.getName(), started(a));
        Settings.set(Const.KEY_MAP_CHOOSE, "");
        a.findViewById(R.id.rl_map).performClick();
        assertEquals(Activity_gaoDeMap.class.getName(), started(a));
        // The settings screen receives the tag's MAC, and the back row finishes this screen.
        a.findViewById(R.id.rl_settings).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_settings.class.getName(), i.getComponent().getClassName());
        assertEquals(MAC, i.getStringExtra(Const.KEY_DEVICES_MAC));
        a.findViewById(R.id.rl_backToTagList).performClick();
        assertTrue(a.isFinishing());
    }
}
