// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view from XML that holds one AMap; the lifecycle calls do nothing. */
public class MapView extends FrameLayout {

    final AMap _map = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return _map;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
