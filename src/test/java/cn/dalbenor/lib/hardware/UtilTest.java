/*
 * Runs the hardware and image helpers against Robolectric's host camera, native graphics and media
 * player. The flash test sets up the shared camera parameters with torch support and then follows
 * the toggle timer through camera state read in mode(). The image tests build small bitmaps with
 * known colour regions, so that rotation, zoom, cropping and EXIF results can be checked pixel by
 * pixel. The Mp3 test counts created players and advances the main looper clock to check that the
 * timed stop takes effect.
 */
package cn.dalbenor.lib.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.Looper;

import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.lib.PathHelper;
import cn.dalbenor.lib.util.ImageHelper;
import cn.dalbenor.lib.util.Mp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Opens the camera only to read its current flash mode, and releases it so that FlashLight can
     * open it again.
     */
    static String mode() {
        Camera c = Camera.open();
        String m = c.getParameters().getFlashMode();
        c.release();
        return m;
    }

    /** The torch toggles on the host camera, stops after n toggles, and stopFlash stops it. */
    @Test
    public void flashLight() throws Exception {
        // Stops any timer and clears the on flag left by an earlier run, so the first toggle turns
        // the torch on.
        FlashLight.stopFlash();
        FlashLight._isLightOn = false;
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        // The host camera has no torch mode until the shadow parameters list it as supported.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        c.setParameters(p);
        c.release();
        // Two toggles: the torch is on by 700 ms with the camera held, and after 2 s more it is
        // off, the camera released and the timer cleared.
        FlashLight.startFlash(2);
        Thread.sleep(700);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mode());
        assertFalse(shadowOf(FlashLight._camera).isReleased());
        Thread.sleep(2000);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, mode());
        assertNull(FlashLight._camera);
        assertNull(FlashLight._flashTimer);
        FlashLight.startFlash(9);
        Thread.sleep(700);
        // stopFlash halts further toggles, and the mode read 2 s later is still torch, the state
        // at the moment it stopped.
        FlashLight.stopFlash();
        Thread.sleep(2000);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, mode());
    }

    /** Image helpers: round rect, zoom, quarter turns, dip2px, bytes round trip, header path, EXIF rotation. */
    @Test
    public void imageHelper() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // With corner radius 8 the corner pixel becomes transparent while the centre keeps its
        // colour.
        Bitmap r = ImageHelper.createRoundRectBitmap(b, 8);
        assertEquals(40, r.getWidth());
        assertEquals(0, Color.alpha(r.getPixel(0, 0)));
        assertEquals(Color.RED, r.getPixel(20, 10));
        // Zoom factors scale each side: 40 * 2 = 80 wide and 20 * 0.5 = 10 high.
        Bitmap z = ImageHelper.zoom(b, 2f, 0.5f);
        assertEquals(80, z.getWidth());
        assertEquals(10, z.getHeight());
        Bitmap back = ImageHelper.getBitmapFromByte(ImageHelper.bitmapToBytes(b, 100));
        assertEquals(40, back.getWidth());
        assertEquals(Color.RED, back.getPixel(3, 3));
        Bitmap half = b.copy(Bitmap.Config.ARGB_8888, true);
        half.eraseColor(Color.BLUE);
        // b is drawn into the left 20 x 20 square, so half is red on the left and blue on the
        // right.
        new Canvas(half).drawBitmap(b, null, new Rect(0, 0, 20, 20), null);
        // A 90 degree turn gives a 20 x 40 bitmap with the red part on top; 270 puts it at the
        // bottom.
        Bitmap turned = ImageHelper.TransformBitmap(half, 90, 1, 1, 0, 0);
        assertEquals(20, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(10, 5));
        assertEquals(Color.BLUE, turned.getPixel(10, 35));
        turned = ImageHelper.TransformBitmap(half, 270, 1, 1, 0, 0);
        assertEquals(Color.BLUE, turned.getPixel(10, 5));
        assertEquals(Color.RED, turned.getPixel(10, 35));
        assertNull(ImageHelper.getBitmapFromByte(null));
        RuntimeEnvironment.setQualifiers("xhdpi");
        // At xhdpi density 2, 10.3 dip is 20.6 px, which is expected to round to 21.
        assertEquals(21, ImageHelper.dip2px(ctx, 10.3f));
        // The MAC's colons are dropped and _.png is appended inside the icon folder.
        assertEquals(PathHelper.getIconFolderPath() + "/AABBCCDDEEFF_.png", ImageHelper.getTagHeaderFilePath("AA:BB:CC:DD:EE:FF"));

        File f = new File(ctx.getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A freshly written JPEG has no orientation tag and reads as 0; after the tag is set to
        // ROTATE_90 it reads as 90.
        assertEquals(0, ImageHelper.readPictureDegree(f.getPath()));
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        assertEquals(90, ImageHelper.readPictureDegree(f.getPath()));
        // This overwrites p.jpg with PNG data of half; the header is expected to be 20 high, and
        // pixel 15 of a centred crop from x = 10 to 30 is original x = 25, in the blue half.
        ImageHelper.save_png(f.getPath(), half, 100);
        Bitmap head = BitmapFactory.decodeFile(ImageHelper.createTagHeaderBmp(f.getPath(), "AA:BB"));
        assertEquals(20, head.getHeight());
        assertEquals(Color.BLUE, head.getPixel(15, 10));
    }

    /** App Img: a quarter turn rotates the picture into the swapped size; a landscape photo crops to its centred square. */
    @Test
    public void appImg() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        b.setPixel(0, 0, Color.BLUE);
        // A 90 degree turn of the 40 x 20 bitmap moves the blue corner (0, 0) to (19, 0) of the 20
        // x 40 result; 270 moves it to (0, 39).
        Bitmap r = Img.TransformBitmap(b, 90, 1, 1, 0, 0);
        assertEquals(40, r.getHeight());
        assertEquals(Color.BLUE, r.getPixel(19, 0));
        assertEquals(Color.RED, r.getPixel(10, 20));
        assertEquals(Color.BLUE, Img.TransformBitmap(b, 270, 1, 1, 0, 0).getPixel(0, 39));
        File f = new File(ctx.getCacheDir(), "wide.png");
        Img.saveBmp(f.getPath(), b, 100);
        // The 40 x 20 picture is expected to come back as a 20 x 20 header.
        Bitmap h = BitmapFactory.decodeFile(Img.createTagHeaderBmp(f.getPath(), "AA:BB"));
        assertEquals(20, h.getWidth());
        assertEquals(20, h.getHeight());
    }

    /** Lib Mp3 keeps one shared player, stops it after the given seconds, stop twice is harmless. */
    @Test
    public void mp3() {
        final List<MediaPlayer> made = new ArrayList<>();
        // Every source reports a 60 s length, so only the timed stop can end the second player
        // within the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        Mp3.init(ctx);
        Mp3.play(1, 1, true);
        // The second play releases the first player (END) and starts a new one, so a single player
        // is live at a time.
        Mp3.play(2, 2, false);
        assertEquals(2, made.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(made.get(1)).getState());
        assertTrue(shadowOf(made.get(1)).getSourceUri().toString().endsWith("/2"));
        // The second argument is seconds: at 1.9 s the player still runs, and by 2.1 s it has been
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(made.get(1)).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(1)).getState());
        // A second stop with no player running is expected to pass without error.
        Mp3.stop();
        Mp3.stop();
    }
}
