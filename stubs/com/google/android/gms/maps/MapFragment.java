// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps). The real
// map is drawn by the Google Play services app, which cannot run under Robolectric, so this keeps
// only the members the app calls, with the real names and signatures.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A framework Fragment whose view is a plain View. Its GoogleMap is handed to getMapAsync
 * callbacks from a posted message, once the view exists.
 */
public class MapFragment extends Fragment {

    final GoogleMap                 _map      = new GoogleMap();
    final List<OnMapReadyCallback> _pending = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : _pending)
            callback.onMapReady(_map);
        _pending.clear();
    }

    /** As on a device, the callback runs later on the main thread, never inside this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null)
                    callback.onMapReady(_map);
                else
                    _pending.add(callback);
            }
        });
    }
}
