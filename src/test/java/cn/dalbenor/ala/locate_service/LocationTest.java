/*
 * Robolectric tests of the location path. A fix fed through the shadow LocationManager reaches
 * MainService's phone position and address fields, is converted to GCJ-02 by GPS, and is announced
 * with a RECIRE_LOCATION broadcast. The Google locator is used when the map choice is GoogleMap,
 * and switching to GaodeMap then calling ensureLocateServiceRunning swaps to the Gaode service.
 * Static state in GPS, LocationGoogleService and the current activity is cleared before each test.
 */
package cn.dalbenor.ala.locate_service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.activity.Activity_about;
import cn.dalbenor.ala.activity.Activity_base;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.GPS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.FixedGeocoder.class)
public class LocationTest {
    /**
     * Replaces Geocoder so every lookup returns one US address with two lines, which assertPhone
     * expects joined with a space as "1 Main St Town".
     */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "1 Main St");
            a.setAddressLine(1, "Town");
            return Collections.singletonList(a);
        }
    }

    Application app;
    ShadowLocationManager lm;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Activity_base._currentActivity = null;
        LocationGoogleService._locationMgr = null;
        // GPS keeps its last location in a private static field, which is cleared by reflection so
        // an earlier fix does not carry over.
        Field f = GPS.class.getDeclaredField("_location");
        f.setAccessible(true);
        f.set(null, null);
        // AsyncTasks run inline on the calling thread, so work handed to them finishes before the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Enables the network provider, which fix() uses for every simulated location.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The Google choice takes the system fix with its address, converts it to GCJ-02, sends RECIRE_LOCATION; choosing Gaode stops it. */
    @Test
    public void googleFix() {
        Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
        MainService svc = AppHost.startService();
        // There is no fix yet, so the GCJ-02 location is null.
        assertNull(GPS.GetLocationGcj02());
        // After a screen opens with the GoogleMap choice, the service holds a Google locator.
        Activity_about screen = Robolectric.buildActivity(Activity_about.class).setup().get();
        assertNotNull(svc._googleService);

        fix(39.9, 116.4);
        assertPhone(39.9, 116.4, 1);
        Location gcj = GPS.GetLocationGcj02();
        // WGS-84 39.9, 116.4 becomes about 39.90140, 116.40624 in GCJ-02, within 2e-5.
        assertEquals(39.90140, gcj.getLatitude(), 2e-5);
        assertEquals(116.40624, gcj.getLongitude(), 2e-5);

        Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
        screen.ensureLocateServiceRunning();
        assertNull(svc._googleService);
        assertNotNull(svc._gaodeService);
        // After the switch a new fix no longer reaches GPS, so the GCJ-02 latitude stays at the
        // earlier 39.9014.
        fix(31.2, 121.5);
        assertEquals(39.9014, GPS.GetLocationGcj02().getLatitude(), 1e-4);
    }

    /** The Gaode client's fix sets the phone's position and address and sends RECIRE_LOCATION until stopped. */
    @Test
    public void gaodeFix() {
        // Creating the Gaode service is enough for it to receive fixes. After stopLocation, a new
        // fix leaves the position, the address and the broadcast count of one as they were.
        LocationGaoDeService gaode = new LocationGaoDeService(app);
        fix(31.2, 121.5);
        assertPhone(31.2, 121.5, 1);
        gaode.stopLocation();
        fix(22.5, 114.1);
        assertPhone(31.2, 121.5, 1);
    }

    /** WGS-84 to GCJ-02 leaves a point outside China unchanged. */
    @Test
    public void gcj02OutsideChina() {
        // 48.85, 2.35 lies outside China, so both coordinates come back exactly, with a delta of
        // 0.
        Location paris = new Location("gps");
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        GPS.updateLocation(paris);
        assertEquals(48.85, GPS.GetLocationGcj02().getLatitude(), 0);
        assertEquals(2.35, GPS.GetLocationGcj02().getLongitude(), 0);
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // Idling 3 s before each fix advances the looper clock, and the elapsed-realtime stamp is
        // read afterwards so the fix carries the advanced time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
        // Idling after the fix runs the delivered callbacks before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPhone(double lat, double lng, int broadcasts) {
        assertEquals(lat, MainService._phoneLatNow, 0);
        assertEquals(lng, MainService._phoneLngNow, 0);
        assertEquals("1 Main St Town", MainService._phoneAddrNow);
        // Counts RECIRE_LOCATION broadcasts over the whole test, so a later fix that should be
        // ignored must leave the count unchanged.
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("RECIRE_LOCATION".equals(i.getAction()))
                n++;
        assertEquals(broadcasts, n);
    }
}
