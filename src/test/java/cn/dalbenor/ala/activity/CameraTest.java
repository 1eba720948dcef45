/*
 * Tests the photo and video screens on Robolectric's camera, media player and media recorder
 * shadows, with tag button presses simulated through BleHost. setUp clears the current activity
 * and the static recorder, registers a back camera 0, gives media players a 100 ms duration and
 * collects each player created. open builds a screen for one tag MAC and calls surfaceCreated
 * directly so the preview starts. The tests cover the shutter path through autofocus, click sound
 * and delayed JPEG save, a press rate limit, MP4 recording stopped by the tag, recovery from a
 * failed recorder start, and camera choice on a front-only device.
 */
package cn.dalbenor.ala.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_video.Activity_recordVideo;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.bluetooth.BleHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    /**
     * MAC is passed to each screen as its tag; presses from OTHER must be ignored.
     */
    static final String MAC = "C0:00:00:00:00:0A", OTHER = "C0:00:00:00:00:0B";
    /**
     * Every MediaPlayer created in a test is appended here by the shadow's create listener, so the
     * last entry is the newest sound.
     */
    List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Both are static fields, so they are cleared here rather than left over from an earlier
        // test.
        Activity_base._currentActivity = null;
        recorderField().set(null, null);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // MediaInfo(100, 0) gives every data source a 100 ms duration and no preparation delay in
        // the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
    }

    /**
     * _mediaRecorder is a private static field of Activity_recordVideo, so it is read and set
     * through reflection with a null target.
     */
    private static Field recorderField() throws Exception {
        Field f = Activity_recordVideo.class.getDeclaredField("_mediaRecorder");
        f.setAccessible(true);
        return f;
    }

    /**
     * Builds the screen with the MAC and name extras, then calls surfaceCreated with the surface
     * view's holder directly; the type bound allows that call on both screens.
     */
    private static <T extends Activity & SurfaceHolder.Callback> T open(Class<T> cls) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra(Const.KEY_DEVICES_MAC, MAC).putExtra(Const.KEY_DEVICES_NAME, "Keys");
        T a = Robolectric.buildActivity(cls, i).setup().get();
        a.surfaceCreated(((android.view.SurfaceView) a.findViewById(R.id.surfaceView)).getHolder());
        return a;
    }

    /**
     * File.list gives null when the folder is missing, so the zero-length check below needs the
     * folder to exist already.
     */
    private static String[] photos() {
        return new File(PathHelper.getPhotoFolderPath()).list();
    }

    /** The shutter focuses, clicks and saves the JPEG into the photo folder after 1 s. */
    @Test
    public void shutterSavesPhotoWithClick() throws Exception {
        Activity_takePhoto a = open(Activity_takePhoto.class);
        Camera cam = a._camera;
        assertTrue(shadowOf(cam).isPreviewing());
        // The shutter button only requests autofocus; the click sound and capture follow once the
        // focus callback is invoked by hand.
        a.findViewById(R.id.btn_recordVideo).performClick();
        assertTrue(shadowOf(cam).hasRequestedAutoFocus());
        shadowOf(cam).invokeAutoFocusCallback(true, cam);
        // The newest player is the click sound, expected to play from the camera_click raw
        // resource URI.
        ShadowMediaPlayer click = shadowOf(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, click.getState());
        assertEquals(DataSource.toDataSource(a, Uri.parse("android.resource://cn.dalbenor.ala/" + R.raw.camera_click)),
                click.getDataSource());

        // Builds an 8x6 JPEG and hands it to the picture callback; the saved file is later
        // recognised by those dimensions.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        a.OnPictureTaken.onPictureTaken(jpeg.toByteArray(), cam);
        // The preview is running again right after the picture callback.
        assertTrue(shadowOf(cam).isPreviewing());
        // After 990 ms of looper time the folder is still empty and 10 ms more writes the photo,
        // so the save is posted with a delay between 990 and 1000 ms.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertEquals(0, photos().length);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(10));
        boolean saved = false;
        // A file counts only if it decodes to an 8x6 bitmap; any other files in the folder are
        // ignored.
        for (String name : photos()) {
            byte[] b = Files.readAllBytes(new File(PathHelper.getPhotoFolderPath(), name).toPath());
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            saved |= bmp != null && bmp.getWidth() == 8 && bmp.getHeight() == 6;
        }
        assertTrue(saved);
    }

    /** A button press of this screen's tag shoots, once per 500 ms; other tags do not. */
    @Test
    public void tagButtonShootsOncePer500ms() throws Exception {
        Activity_takePhoto a = open(Activity_takePhoto.class);
        ShadowCamera cam = shadowOf(a._camera);
        // A press from OTHER must not request focus, while one from MAC does.
        BleHost.receive(OTHER, "Alert=True");
        assertFalse(cam.hasRequestedAutoFocus());
        BleHost.receive(MAC, "Alert=True");
        assertTrue(cam.hasRequestedAutoFocus());
        // Completing the focus clears the shadow's pending request, so the next check sees only a
        // new request.
        cam.invokeAutoFocusCallback(true, a._camera);
        // A press right after the shot falls inside 500 ms and is ignored; after a 510 ms
        // Thread.sleep a press shoots again, so the interval is wall-clock time.
        BleHost.receive(MAC, "Alert=True");
        assertFalse(cam.hasRequestedAutoFocus());
        Thread.sleep(510);
        BleHost.receive(MAC, "Alert=True");
        assertTrue(cam.hasRequestedAutoFocus());
    }

    /** The button records an MP4 into the video folder with a running timer; the tag's button stops it. */
    @Test
    public void recordsMp4UntilTagPress() throws Exception {
        Activity_recordVideo a = open(Activity_recordVideo.class);
        TextView timer = a.findViewById(R.id.tv_time);
        assertEquals(View.INVISIBLE, timer.getVisibility());
        a.findViewById(R.id.btn_recordVideo).performClick();
        // The recorder exists only after the press and is fetched from the static field.
        MediaRecorder rec = (MediaRecorder) recorderField().get(null);
        ShadowMediaRecorder sr = shadowOf(rec);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, sr.getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, sr.getOutputFormat());
        assertTrue(sr.getOutputPath().startsWith(PathHelper.getRecordedVideoFolderPath() + "/"));
        assertTrue(sr.getOutputPath().endsWith(".mp4"));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Two real sleeps, each followed by BleHost.idle; the timer text after 1.1 s more must
        // compare greater, as a string, than the first reading.
        Thread.sleep(100);
        BleHost.idle();
        String first = timer.getText().toString();
        Thread.sleep(1100);
        BleHost.idle();
        assertTrue(timer.getText().toString().compareTo(first) > 0);

        // A press from OTHER leaves recording on; a press from MAC releases the recorder, nulls
        // the static, hides the timer and finishes the screen.
        BleHost.receive(OTHER, "Alert=True");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, sr.getState());
        BleHost.receive(MAC, "Alert=True");
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, sr.getState());
        assertNull(recorderField().get(null));
        assertEquals(View.INVISIBLE, timer.getVisibility());
        assertTrue(a.isFinishing());
    }

    /** A start that fails, like a busy microphone. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorder extends ShadowMediaRecorder {
        /**
         * While set, start throws IllegalStateException, as a failed recorder start would;
         * otherwise start records as usual. The flag is static, so the test sets it and clears it
         * around a single click.
         */
        static boolean busy;
        @Implementation
        @Override
        protected void start() {
            if (busy) throw new IllegalStateException("start failed");
            super.start();
        }
    }

    /** After a failed start the button records again; a second press stops and saves. */
    @Test
    @Config(shadows = BusyRecorder.class)
    public void buttonRecordsAfterFailedStartAndStops() throws Exception {
        Activity_recordVideo a = open(Activity_recordVideo.class);
        ShadowView bn = shadowOf((View) a.findViewById(R.id.btn_recordVideo));
        BusyRecorder.busy = true;
        // checkedPerformClick fails the test if the button cannot be clicked; the failed start
        // leaves no recorder, and the next click starts recording anew.
        bn.checkedPerformClick();
        BusyRecorder.busy = false;
        assertNull(recorderField().get(null));
        bn.checkedPerformClick();
        ShadowMediaRecorder sr = shadowOf((MediaRecorder) recorderField().get(null));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, sr.getState());
        assertFalse(a.isFinishing());
        // The third click, made during recording, releases the recorder and finishes the screen.
        bn.checkedPerformClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, sr.getState());
        assertTrue(a.isFinishing());
    }

    /** With a single, front camera both camera screens open camera 0. */
    @Test
    public void frontOnlyDeviceOpensCameraZero() {
        // Registering camera 0 again as front-facing replaces setUp's back camera, so no back
        // camera exists and both screens must still open id 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        open(Activity_recordVideo.class);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(open(Activity_takePhoto.class)._camera).isPreviewing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
