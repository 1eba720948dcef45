/*
 * Tests the Google and Gaode map screens by reading the markers and camera recorded on their map
 * objects. setUp clears the static location state of LocationGoogleService and GPS, runs async
 * tasks inline and enables the network provider. Each test first opens a screen with no records
 * and expects no markers and no camera. It then inserts three lost records for two tags and checks
 * one marker per record and a camera bounded by their corners with padding. After walking the list
 * tab, it simulates a network fix and expects a phone marker and bounds stretched to include it.
 */
package cn.dalbenor.ala.activity;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.ala.AppHost;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.locate_service.LocationGoogleService;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.GPS;

import com.amap.api.maps.AMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    /**
     * Each entry is title:first snippet line@lat,lng. Order is newest first by lost time: Mall 30
     * min ago, then Park 1 h ago, then Gate 2 h ago.
     */
    static final String RECORDS = "Bag:Mall@39.8,116.3;Keys:Park@39.95,116.45;Keys:Gate@39.9,116.4;";

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        Activity_base._currentActivity = null;
        clear(LocationGoogleService.class, "_locationMgr");
        clear(GPS.class, "_location");
        // Async tasks run on the calling thread, so their results are in place before the screens
        // are read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the network provider is enabled, and fix() delivers its location on that provider.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Lost records and, after a fix's RECIRE_LOCATION, the phone on the Google map, camera fitted; list tab. */
    @Test
    public void googleMap() {
        start("GoogleMap");
        ActivityController<Activity_googleMap> empty = Robolectric.buildActivity(Activity_googleMap.class).setup();
        // With no lost records, nothing is drawn and no camera move is recorded.
        assertTrue(empty.get().mGoogleMap.markers.isEmpty());
        assertNull(empty.get().mGoogleMap.camera);
        empty.pause().stop().destroy();

        records();
        Activity_googleMap a = Robolectric.buildActivity(Activity_googleMap.class).setup().get();
        GoogleMap map = a.mGoogleMap;
        assertEquals(RECORDS, googleMarkers(map));
        // Southwest 39.8,116.3 and northeast 39.95,116.45 are the minimum and maximum of the three
        // records; padding is expected to be five times 14 dp converted to pixels.
        assertEquals("39.8,116.3,39.95,116.45," + Img.dip2px(a, 14) * 5, box(map.camera.bounds.southwest,
                map.camera.bounds.northeast, map.camera.padding));
        tabs(a, R.id.rl_google_map, a.lv_lost_recode);

        // After the fix the phone marker comes last. On Google it uses GPS's GCJ-02 position and a
        // null snippet, and the bounds grow to reach it; the empty padding argument leaves padding
        // out of the comparison.
        fix();
        Location gcj = GPS.GetLocationGcj02();
        assertEquals(RECORDS + "Phone:null@" + gcj.getLatitude() + "," + gcj.getLongitude() + ";", googleMarkers(map));
        assertEquals("39.8,116.3," + gcj.getLatitude() + "," + gcj.getLongitude() + ",",
                box(map.camera.bounds.southwest, map.camera.bounds.northeast, ""));
    }

    /** The same on the Gaode map, the phone from MainService's position. */
    @Test
    public void gaodeMap() {
        start("GaodeMap");
        ActivityController<Activity_gaoDeMap> empty = Robolectric.buildActivity(Activity_gaoDeMap.class).setup();
        assertTrue(empty.get().mAMap.markers.isEmpty());
        assertNull(empty.get().mAMap.camera);
        empty.pause().stop().destroy();

        records();
        Activity_gaoDeMap a = Robolectric.buildActivity(Activity_gaoDeMap.class).setup().get();
        AMap map = a.mAMap;
        assertEquals(RECORDS, gaodeMarkers(map));
        assertEquals("39.8,116.3,39.95,116.45," + Img.dip2px(a, 14) * 5, box(map.camera.bounds.southwest,
                map.camera.bounds.northeast, map.camera.padding));
        tabs(a, R.id.rl_gaode_map, a.lv_lost_recode);

        fix();
        // Gaode marks the phone at the raw 40.0,116.5 fix with MainService._phoneAddrNow as the
        // first snippet line, and that point becomes the northeast bound.
        assertEquals(RECORDS + "Phone:" + MainService._phoneAddrNow + "@40.0,116.5;", gaodeMarkers(map));
        assertEquals("39.8,116.3,40.0,116.5,", box(map.camera.bounds.southwest, map.camera.bounds.northeast, ""));
    }

    private static void start(String mapChoice) {
        Settings.set(Const.KEY_MAP_CHOOSE, mapChoice);
        AppHost.startService();
    }

    /**
     * Keys has records 2 h and 1 h old and Bag one 30 min old; these times fix the newest-first
     * order Mall, Park, Gate.
     */
    private static void records() {
        String a = "AA:BB:CC:DD:EE:01", b = "AA:BB:CC:DD:EE:02";
        long now = System.currentTimeMillis();
        DBTable_DeviceList.insert(new DeviceInfo(a, "Keys", true));
        DBTable_DeviceList.insert(new DeviceInfo(b, "Bag", true));
        DBTable_Lost.insert(new LostInfo(a, now - 7200000, 39.9, 116.4, "Gate"));
        DBTable_Lost.insert(new LostInfo(a, now - 3600000, 39.95, 116.45, "Park"));
        DBTable_Lost.insert(new LostInfo(b, now - 1800000, 39.8, 116.3, "Mall"));
    }

    /**
     * A network Location at 40.0,116.5 stamped now is delivered through the shadow
     * LocationManager, and idling the main looper lets its listeners run.
     */
    private static void fix() {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(40.0);
        l.setLongitude(116.5);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list tab shows the records instead of the map; the map tab brings the map back. */
    private static void tabs(Activity a, int mapId, ListView list) {
        a.findViewById(R.id.rl_location_list).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(mapId).getVisibility());
        // Rows are built straight from the adapter with getView, so the text check does not depend
        // on which rows the ListView has laid out.
        String shown = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown += ((TextView) row.findViewById(R.id.tv_tag_name)).getText() + ":"
                    + ((TextView) row.findViewById(R.id.tv_address)).getText() + ";";
        }
        assertEquals("Bag:Mall;Keys:Park;Keys:Gate;", shown);
        a.findViewById(R.id.rl_map).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(mapId).getVisibility());
    }

    /**
     * Only the first snippet line is compared, and String.valueOf turns a null snippet into the
     * text null.
     */
    private static String googleMarkers(GoogleMap map) {
        String s = "";
        for (MarkerOptions m : map.markers)
            s += m.getTitle() + ":" + String.valueOf(m.getSnippet()).split("\n")[0] + "@"
                    + m.getPosition().latitude + "," + m.getPosition().longitude + ";";
        return s;
    }

    private static String gaodeMarkers(AMap map) {
        String s = "";
        for (com.amap.api.maps.model.MarkerOptions m : map.markers)
            s += m.getTitle() + ":" + String.valueOf(m.getSnippet()).split("\n")[0] + "@"
                    + m.getPosition().latitude + "," + m.getPosition().longitude + ";";
        return s;
    }

    /**
     * Joins both corners as lat,lng pairs and appends the padding; pass an empty string to leave
     * padding out.
     */
    private static String box(Object sw, Object ne, Object padding) {
        return ll(sw) + ll(ne) + padding;
    }

    /**
     * Reads the public latitude and longitude fields by reflection, so one helper serves both map
     * libraries' LatLng types.
     */
    private static String ll(Object latLng) {
        try {
            return latLng.getClass().getField("latitude").get(latLng) + "," + latLng.getClass().getField("longitude").get(latLng) + ",";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Nulls a private static field; the null target works only for static fields.
     */
    private static void clear(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
