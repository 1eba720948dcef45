/*
 * Lost records are read from DBTable_Lost once in onCreate and feed both the map markers and the
 * list adapter, so a later RECIRE_LOCATION broadcast moves the phone marker but does not reload
 * records. Every activity lifecycle callback is passed on to the MapView. showMarker runs at start
 * and on each broadcast. Its camera fit is applied at once if the map has loaded, or else by the
 * map-loaded listener. The two tabs only swap backgrounds and which of the map and the list is
 * visible.
 */
package cn.dalbenor.ala.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_lostList;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.ala.widget.ActionBar;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import java.util.List;

/**
 * Lost history screen on the Gaode map: markers for lost records and the phone, plus a list tab.
 */
public class Activity_gaoDeMap extends Activity_base implements View.OnClickListener {
    /**
     * rl_map and rl_location_list are the two tabs, rl_gaode_map holds the map view and
     * lv_lost_recode is the list.
     */
    RelativeLayout   rl_map, rl_location_list, rl_gaode_map;
    ActionBar        actionBar;
    ListView         lv_lost_recode;
    MapView          mMapView;
    AMap             mAMap;
    Adapter_lostList mLostRecdoeAdapter = null;
    /**
     * One list object is shared by the adapter and showMarker.
     */
    List<LostInfo>   _losts;

    // The camera can be moved only once the map is loaded; until then the update waits here.
    boolean          _mapLoaded = false;
    /**
     * Holds the newest fit from showMarker, so the load listener can apply it later.
     */
    CameraUpdate     _cameraUpdate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaode_map);

        mMapView = (MapView) findViewById(R.id.gaode_map_view);
        // The map view gets the saved state before its AMap is fetched.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();

        // Each RECIRE_LOCATION broadcast redraws the markers; removed in onDestroy.
        registerReceiver(receiver, new IntentFilter("RECIRE_LOCATION"));

        // Loaded before initView, which builds the adapter from this list.
        _losts = DBTable_Lost.getAll();

        initView();
        // uiSettings sets the load listener before showMarker stores a camera update, so an update
        // made before loading is still applied.
        uiSettings();
        showMarker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so no redraw reaches a destroyed map.
        unregisterReceiver(receiver);
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view's own state is kept in the same bundle that onCreate passes back to it.
        mMapView.onSaveInstanceState(outState);
    }

    void initView() {
        mLostRecdoeAdapter = new Adapter_lostList(_losts, this);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        // The left layout shows a back arrow, and its clicks reach onClick with the id
        // rl_backToTagList.
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setTitle(getResources().getString(R.string.lost_history_activity_title));
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(this);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        // Starts with the map tab chosen: a gray background marks the selected tab, and the list
        // is hidden.
        rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
        rl_map.setOnClickListener(this);
        rl_location_list = (RelativeLayout) findViewById(R.id.rl_location_list);
        rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
        rl_location_list.setOnClickListener(this);
        rl_gaode_map = (RelativeLayout) findViewById(R.id.rl_gaode_map);
        rl_gaode_map.setVisibility(View.VISIBLE);
        lv_lost_recode = (ListView) findViewById(R.id.lv_lost_recode);
        lv_lost_recode.setVisibility(View.GONE);
        lv_lost_recode.setAdapter(mLostRecdoeAdapter);
    }

    void uiSettings() {
        UiSettings mapUiSettings = mAMap.getUiSettings();
        mapUiSettings.setCompassEnabled(false);
        mapUiSettings.setZoomControlsEnabled(true);

        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);

        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                _mapLoaded = true;
                // Applies a fit that showMarker stored before the map finished loading.
                if (_cameraUpdate != null)
                    mAMap.moveCamera(_cameraUpdate);
            }
        });
    }

    /**
     * Clears the map, adds a marker for each lost record and one for the phone, then fits the
     * camera to all of them.
     */
    void showMarker() {
        // Removes every marker, so each call redraws from scratch without duplicates.
        mAMap.clear();

        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        // build() fails when no point was included, so the camera stays put when there is none.
        boolean needBuildBounds = false;

        // With no records and no phone position, needBuildBounds stays false.
        for (LostInfo lostInfo : _losts) {
            LatLng latlng = new LatLng(lostInfo._lat, lostInfo._lng);
            MarkerOptions options = new MarkerOptions().position(latlng)
                    .title(lostInfo.getName())
                    .snippet(lostInfo._addr + "\n" + lostInfo.getTime().toLocaleString())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
            mAMap.addMarker(options);
            boundBuilder.include(latlng);
            needBuildBounds = true;
        }

        // The phone marker is left out while no position is known (both 0, as in recordLost).
        if (MainService._phoneLatNow != 0 || MainService._phoneLngNow != 0) {
            LatLng latlng = new LatLng(MainService._phoneLatNow, MainService._phoneLngNow);
            MarkerOptions options = new MarkerOptions().position(latlng)
                    .title("Phone")
                    .snippet(MainService._phoneAddrNow)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
            mAMap.addMarker(options);
            boundBuilder.include(latlng);
            needBuildBounds = true;
        }

        if (needBuildBounds) {
            // Same padding as the Google map screen: 14 dp times 5.
            int padding = Img.dip2px(this, 14) * 5;
            _cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), padding);
            // Before loading, the stored update waits for the listener; each call replaces it, so
            // only the newest fit is used.
            if (_mapLoaded)
                mAMap.moveCamera(_cameraUpdate);
        }
    }

    @Override
    public void onClick(View v) {
        // The tab cases swap background and visibility in opposite directions.
        switch (v.getId()) {
            case R.id.rl_map:
                rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
                lv_lost_recode.setVisibility(View.GONE);
                rl_gaode_map.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_location_list:
                rl_map.setBackgroundResource(R.drawable.tab_button_left);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right_gray);
                lv_lost_recode.setVisibility(View.VISIBLE);
                rl_gaode_map.setVisibility(View.GONE);
                break;
            // The id of ActionBar's left layout, set by setLeftLayoutListenner in initView.
            case R.id.rl_backToTagList:
                finish();
                break;
        }
    }

    /**
     * Set up as a field initializer, so it is not null by the time onCreate registers it;
     * onReceive runs on the main thread, where showMarker may touch the map.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMarker();
        }
    };
}
