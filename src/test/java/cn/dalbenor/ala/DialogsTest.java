/*
 * Checks three widgets against a bare Activity host: the map-choice dialog, the timed message
 * dialog and the recordings list adapter. setUp resets the app statics through AppHost so settings
 * and singletons from an earlier test do not leak in, then creates a fresh Activity for the
 * dialogs to attach to. The dialog tests idle the main looper to run layout and posted work; the
 * adapter test calls getView directly without any host view.
 */
package cn.dalbenor.ala;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.dalbenor.ala.adpter.Adapter_videoList;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.MediaFileInfo;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.ala.widget.Dialog_message;
import cn.dalbenor.ala.widget.Dialog_select_map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    Activity a;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, because reset also restarts the Bluetooth test
        // host on the new application.
        AppHost.reset();
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The map dialog lists two maps, one radio checked at a time; OK stores the tapped map. */
    @Test
    public void selectMapStoresTappedMap() {
        Dialog_select_map d = new Dialog_select_map(a);
        d.show();
        // Idling lets the ListView lay out its rows; getChildAt returns nothing before that.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = d.findViewById(R.id.lv_maps);
        assertEquals(2, lv.getCount());
        // Tapping row 1 and then row 0 checks that a later tap moves the check instead of adding
        // one.
        radio(lv, 1).performClick();
        radio(lv, 0).performClick();
        assertTrue(radio(lv, 0).isChecked());
        assertFalse(radio(lv, 1).isChecked());
        d.findViewById(R.id.rl_ok).performClick();
        // Row 0 is the map stored as "GoogleMap", so this also proves the stored value follows the
        // last tap, not the first.
        assertEquals("GoogleMap", Settings.get(Const.KEY_MAP_CHOOSE, ""));
        assertFalse(d.isShowing());
    }

    /** The message dialog shows the last comma piece in the type's colour and closes after 3 s. */
    @Test
    public void messageShowsLastPieceInTypeColour() {
        Dialog_message d = new Dialog_message(a);
        // The text splits at commas and the last piece is trimmed: "first, last " gives "last";
        // type 2 shows in white.
        d.show("first, last ", 2);
        TextView tv = d.findViewById(R.id.pop_message_textview);
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(d.isShowing());
        assertEquals("last", tv.getText().toString());
        assertEquals(Color.WHITE, tv.getCurrentTextColor());
        // Advancing the looper clock by 3 s runs the posted dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(d.isShowing());
        // Type 1 uses the dark red 0xFF941A19 instead of white.
        d.show("alarm", 1);
        tv = d.findViewById(R.id.pop_message_textview);
        assertEquals(0xFF941A19, tv.getCurrentTextColor());
    }

    /** A recordings row shows name, length and date, also when recycled. */
    @Test
    public void videoRowShowsFile() {
        Adapter_videoList ad = new Adapter_videoList(Arrays.asList(
                new MediaFileInfo("2024-01-02", "/v/a.mp4", "a.mp4", "0:12"),
                new MediaFileInfo("2024-03-04", "/v/b.mp4", "b.mp4", "1:05")), a);
        View row = ad.getView(1, null, null);
        assertEquals("b.mp4", text(row, R.id.tv_name));
        assertEquals("1:05", text(row, R.id.tv_long_time));
        assertEquals("2024-03-04", text(row, R.id.tv_record_date));
        // Passing the old row back must reuse it and overwrite its fields with row 0's values.
        assertSame(row, ad.getView(0, row, null));
        assertEquals("a.mp4", text(row, R.id.tv_name));
        assertEquals("0:12", text(row, R.id.tv_long_time));
    }

    private static RadioButton radio(ListView lv, int i) {
        // getChildAt indexes the laid-out children, which equals the list position here only
        // because both rows fit on screen.
        return lv.getChildAt(i).findViewById(R.id.rbtn_select_map);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
