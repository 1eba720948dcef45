/*
 * Robolectric tests of the audio recorder, the recording list and the player. A click on the
 * record button starts recording, and an Alert=True from the tag whose MAC opened the screen stops
 * it. The test then reads the one file in the recorded-audio folder and checks that its name
 * encodes the start tick, date-time and length, and that its WAV header is right. The list test
 * writes files by hand, waits for the list to load, and follows a row into the player.
 */
package cn.dalbenor.ala.activity.record_audio;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BleHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    static final String MAC = "C0:00:00:00:00:0C";

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // The recorder singleton is cleared so a recording from an earlier test cannot carry over
        // into the next.
        Util_mediaRecord._instance = null;
    }

    private static File dir() {
        return new File(PathHelper.getRecordedAudioFolderPath());
    }

    /**
     * Accepts either a row view or an activity; for an activity it searches the window's decor
     * view.
     */
    private static String text(Object v, int id) {
        View w = v instanceof View ? (View) v : ((android.app.Activity) v).getWindow().getDecorView();
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    /** A click records a WAV with a running timer; the screen's tag stops it; the file is renamed. */
    @Test
    public void recordsWavRenamedOnStop() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), Activity_recordAudio.class)
                .putExtra(Const.KEY_DEVICES_MAC, MAC);
        Activity_recordAudio a = Robolectric.buildActivity(Activity_recordAudio.class, in).setup().get();
        ImageView iv = a.findViewById(R.id.iv_record);
        // The start time is read before the click so it can bound the tick in the file name.
        long t0 = System.currentTimeMillis();
        iv.performClick();
        assertEquals(R.drawable.btn_record_video_stop, shadowOf(iv.getDrawable()).getCreatedFromResId());
        // Sleeping 1.3 s and then idling lets the timer show one whole second.
        Thread.sleep(1300);
        BleHost.idle();
        assertEquals("00:01", text(a, R.id.tvTimer));
        // A press from a different MAC must not stop the recording; only the screen's own tag
        // does.
        BleHost.receive("C0:00:00:00:00:0D", "Alert=True");
        assertTrue(a.isRecording());
        BleHost.receive(MAC, "Alert=True");
        assertFalse(a.isRecording());
        assertEquals(R.drawable.btn_record_video_start, shadowOf(iv.getDrawable()).getCreatedFromResId());

        String[] names = dir().list();
        assertEquals(1, names.length);
        // The name is laid out as start tick, "&&", date-time, "@@", then a minutes:seconds
        // length. The length is 0:1 or 0:2 because about 1.3 s passed, plus some timing slack.
        assertTrue(names[0], names[0].matches("\\d+&&\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d@@0:[12]\\.wav"));
        long tick = Long.parseLong(names[0].split("&&")[0]);
        // The tick must fall within 200 ms after the time read just before the click.
        assertTrue(tick >= t0 && tick <= t0 + 200);
        byte[] b = Files.readAllBytes(new File(dir(), names[0]).toPath());
        // The WAV header fields are little-endian. The RIFF size at offset 4 is the file size
        // minus 8, the sample rate at 24 is 16000, and the data size at 40 is the file size minus
        // the 44-byte header.
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b, 0, 4));
        assertEquals(b.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(b, 8, 8));
        assertEquals(16000, h.getInt(24));
        assertEquals("data", new String(b, 36, 4));
        assertEquals(b.length - 44, h.getInt(40));
        // Bounds the data size loosely, so a recording of about 1.3 s passes but an empty one
        // fails.
        assertTrue(b.length - 44 > 32000 && b.length - 44 < 96000);

        a.findViewById(R.id.rl_list).performClick();
        assertEquals(Activity_audioList.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving the screen without recording leaves no file. */
    @Test
    public void destroyWithoutRecordingLeavesNoFile() {
        // Creating and destroying the screen without a click must leave the folder missing or
        // empty.
        Robolectric.buildActivity(Activity_recordAudio.class).setup().destroy();
        String[] names = dir().list();
        assertTrue(names == null || names.length == 0);
    }

    /** Rows show date, length, name parsed from the file name (unmarked files: own name,
     * no date/length); a row plays its file with a timer; back closes. */
    @Test
    public void listParsesNamesAndPlays() throws Exception {
        dir().mkdirs();
        // For this name the list shows the text between "&&" and "@@" as the date, "3:5" as the
        // length, and the tick plus ".wav" as the name. "plain.wav" has no markers, so it shows
        // only its own name.
        File rec = new File(dir(), "1431000000000&&2015-05-07 09:14:00@@3:5.wav");
        rec.createNewFile();
        new File(dir(), "plain.wav").createNewFile();
        Activity_audioList l = Robolectric.buildActivity(Activity_audioList.class).setup().get();
        ListView lv = l.findViewById(R.id.lv_records);
        // The list fills after setup, so this polls up to 200 times at 10 ms, idling each time,
        // for about 2 s at most.
        for (int i = 0; i < 200 && lv.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            BleHost.idle();
        }
        assertEquals(2, lv.getAdapter().getCount());
        // Row order is not fixed, so the marked file's row is taken to be whichever row is not
        // plain.wav.
        int r = text(lv.getAdapter().getView(0, null, lv), R.id.tv_name).equals("plain.wav") ? 1 : 0;
        View row = lv.getAdapter().getView(r, null, lv), plain = lv.getAdapter().getView(1 - r, null, lv);
        assertEquals("2015-05-07 09:14:00", text(row, R.id.tv_record_date));
        assertEquals("3:5", text(row, R.id.tv_long_time));
        assertEquals("1431000000000.wav", text(row, R.id.tv_name));
        assertEquals("plain.wav", text(plain, R.id.tv_name));
        assertEquals("", text(plain, R.id.tv_record_date));
        assertEquals("", text(plain, R.id.tv_long_time));

        row.findViewById(R.id.relativeLayout).performClick();
        Intent play = shadowOf(l).getNextStartedActivity();
        assertEquals(rec.getPath(), play.getStringExtra("recordFilePath"));
        // Registers media info with a 5000 ms duration and no prepare delay for the file's path,
        // since the shadow player needs info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(rec.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<Activity_audioPlay> c = Robolectric.buildActivity(Activity_audioPlay.class, play).setup();
        Activity_audioPlay p = c.get();
        // The player is already started after setup, and after a short wait its timer shows 00:01.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p.mMediaPlayer).getState());
        Thread.sleep(400);
        BleHost.idle();
        assertEquals("00:01", text(p, R.id.tvTimer));
        p.findViewById(R.id.rl_back).performClick();
        assertTrue(p.isFinishing());
    }
}
