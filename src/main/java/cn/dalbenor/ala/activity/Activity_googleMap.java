/*
 * Shows saved lost-tag records on a Google map and, on a second tab, as a list. The records are
 * read from DBTable_Lost once in onCreate and shared by the list adapter and the map. Markers are
 * drawn when the map becomes ready and again on each "RECIRE_LOCATION" broadcast, always from that
 * same list. showMarker draws one marker per record, plus one for the phone's position when
 * available, then fits the camera around all of them once the map has loaded. The tab buttons swap
 * background drawables and show either the map container or the list.
 */
package cn.dalbenor.ala.activity;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_lostList;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.utils.Img;
import cn.dalbenor.ala.widget.ActionBar;
import cn.dalbenor.lib.GPS;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class Activity_googleMap extends Activity_base implements View.OnClickListener {
    RelativeLayout rl_map, rl_location_list, rl_google_map;
    FragmentManager fragmentManager;
    ActionBar       actionBar;
    Context         mContext = this;
    ListView        lv_lost_recode;
    GoogleMap       mGoogleMap;
    Adapter_lostList mLostRecdoeAdapter=null;
    List<LostInfo>    _losts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_map);
        // Registered here and unregistered in onDestroy, so redraw broadcasts are handled for the
        // whole life of the activity, including while it is paused.
        registerReceiver(receiver, new IntentFilter("RECIRE_LOCATION"));
        
        // Loaded once; later broadcasts redraw this same list rather than reading the table again.
        _losts = DBTable_Lost.getAll();

        initView();
        uiSettings();

        // The map may not be ready yet when this runs, so an error here is caught and onMapReady
        // draws the markers.
        try {
            showMarker(_losts);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }


    void initView() {
        mLostRecdoeAdapter = new Adapter_lostList(_losts, mContext);
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setLeftGongOrVisibility(View.VISIBLE);
        actionBar.setLeftImage(R.drawable.back);
        actionBar.setTitle(mContext.getResources().getString(R.string.lost_history_activity_title));
        actionBar.setRightGongOrVisibility(View.GONE);
        actionBar.setLeftLayoutListenner(this);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
        rl_map.setOnClickListener(this);
        rl_location_list = (RelativeLayout) findViewById(R.id.rl_location_list);
        rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
        rl_location_list.setOnClickListener(this);
        rl_google_map = (RelativeLayout) findViewById(R.id.rl_google_map);
        rl_google_map.setVisibility(View.VISIBLE);
        lv_lost_recode = (ListView) findViewById(R.id.lv_lost_recode);
        // The map tab starts selected: its button uses the gray drawable and the list is hidden,
        // matching the rl_map branch of onClick.
        lv_lost_recode.setVisibility(View.GONE);
        lv_lost_recode.setAdapter(mLostRecdoeAdapter);
    }

    @SuppressLint("NewApi")
    public void uiSettings() {

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);

        // The map arrives asynchronously. Storing it in mGoogleMap is what lets showMarker work,
        // and the markers are drawn here for the case where the call in onCreate failed.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;

                UiSettings mapUiSettings = mGoogleMap.getUiSettings();
                mapUiSettings.setCompassEnabled(false);
                mapUiSettings.setZoomControlsEnabled(true);
                mapUiSettings.setMyLocationButtonEnabled(true);
                mapUiSettings.setIndoorLevelPickerEnabled(false);

                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                showMarker(_losts);
            }
        });
    }

    /**
     * Requires mGoogleMap to be set; before onMapReady it is null, so the first call throws and
     * callers catch it. The map is cleared first so repeated calls do not stack duplicate markers.
     */
    void showMarker(List<LostInfo> lostInfos) {
        mGoogleMap.clear();
        for (LostInfo lostInfo : lostInfos) {
            LatLng latlng1 = new LatLng(lostInfo._lat, lostInfo._lng);
            // Each record becomes a marker titled with its name; the snippet holds the address and
            // the local time string on two lines.
            MarkerOptions options1 = new MarkerOptions().position(latlng1)
                    .title(lostInfo.getName())
                    .snippet(lostInfo._addr + "\n" + lostInfo.getTime().toLocaleString())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));
            mGoogleMap.addMarker(options1);
        }

        // The phone marker is added only when a location is available; a null result leaves it out
        // of both the markers and the bounds.
        Location loc = GPS.GetLocationGcj02();
        if (loc != null) {
            LatLng latlng1 = new LatLng(loc.getLatitude(), loc.getLongitude());
            MarkerOptions options1 = new MarkerOptions().position(latlng1)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location))
                    .title("Phone");

            mGoogleMap.addMarker(options1);
        }

        LatLngBounds bounds;
        {
            LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
            boolean needBuildBounds = false;

            // Bounds are gathered from _losts, the list every caller passes in.
            for (LostInfo lostInfo : _losts) {
                LatLng latlng1 = new LatLng(lostInfo._lat, lostInfo._lng);
                boundBuilder.include(latlng1);
                needBuildBounds = true;
            }

            if (loc != null) {
                LatLng latlng1 = new LatLng(loc.getLatitude(), loc.getLongitude());
                boundBuilder.include(latlng1);
                needBuildBounds = true;
            }

            // With no records and no phone location there is nothing to frame, so bounds stays
            // null and the camera is left alone.
            if (needBuildBounds)
                bounds = boundBuilder.build();
            else
                bounds = null;
        }

        if (bounds != null) {
            // The margin passed to the camera is five times what Img.dip2px returns for 14.
            final int padding = Img.dip2px(mContext, 14);

            // The camera move is deferred to the map-loaded callback so the bounds are fitted
            // against a laid-out map.
            mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding * 5));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_map:
                rl_map.setBackgroundResource(R.drawable.tab_button_left_gray);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right);
                lv_lost_recode.setVisibility(View.GONE);
                rl_google_map.setVisibility(View.VISIBLE);
                break;
            case R.id.rl_location_list:
                rl_map.setBackgroundResource(R.drawable.tab_button_left);
                rl_location_list.setBackgroundResource(R.drawable.tab_button_right_gray);
                lv_lost_recode.setVisibility(View.VISIBLE);
                rl_google_map.setVisibility(View.GONE);
                break;
            // Clicks with this id finish the screen.
            case R.id.rl_backToTagList:
                finish();
                break;
        }
    }

    /**
     * Each broadcast clears the map and draws the markers again; errors are ignored, as in
     * onCreate.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                showMarker(_losts);
            } catch (Exception e) {

            }
        }
    };
}
