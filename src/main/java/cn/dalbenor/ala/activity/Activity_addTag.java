/*
 * Lists nearby tags found by Bluetooth scanning that are not yet saved, so the user can pick one
 * to add. Scan callbacks only append events to _tagScanEvents. A timer started in onResume posts
 * to the main thread once a second, and on each tick every buffered event updates _devices through
 * dealWithTagScanEvent, then the buffer is cleared and the adapter refreshed. onPause cancels that
 * timer. The search button toggles between StartScan and StopScan, which swap the button style,
 * the wave animation and the two notice panels.
 */
package cn.dalbenor.ala.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_searchList;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.widget.CircleWaveView;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_addTag extends Activity_base implements View.OnClickListener {
    final String      TAG             = "Activity_addTag";

    TextView          tv_start_search, tv_search_number;
    RelativeLayout    rl_notice_start, rl_notice_end;
    Adapter_searchList _adapter_tags   = null;
    /**
     * Backing list of the adapter built in initView; it is changed in place so
     * notifyDataSetChanged sees the edits, and its size is echoed in tv_search_number.
     */
    List<DeviceInfo>  _devices        = new ArrayList<DeviceInfo>();
    Timer             _timer_refreshListDisplay;
    CircleWaveView    iv_wave_view;
    Button            btn_search;
    ListView          mLvDevices;
    Context           mContext        = this;
    Handler           handler         = new Handler(Looper.getMainLooper());
    /**
     * Events received since the last timer tick; filled by onTagScanStatusChanged, then drained
     * and cleared on the main thread each second.
     */
    ArrayList<TagScanEvent> _tagScanEvents=new ArrayList<TagScanEvent>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        tv_start_search = (TextView) findViewById(R.id.tv_start_search);
        tv_search_number = (TextView) findViewById(R.id.tv_search_number);
        rl_notice_start = (RelativeLayout) findViewById(R.id.rl_notice_start);
        rl_notice_end = (RelativeLayout) findViewById(R.id.rl_notice_end);
        btn_search = (Button) findViewById(R.id.btn_search);
        initView();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            tv_start_search.setEnabled(false);
        }
        else {
            tv_start_search.setEnabled(true);
        }
    }

    void initView() {
        mLvDevices = (ListView) findViewById(R.id.listview);
        _adapter_tags = new Adapter_searchList(_devices, mContext);
        mLvDevices.setAdapter(_adapter_tags);
        btn_search = (Button) findViewById(R.id.btn_search);
        iv_wave_view = (CircleWaveView) findViewById(R.id.iv_wave_view);
        btn_search.setOnClickListener(this);
        tv_search_number.setText(String.valueOf(_devices.size()));
        findViewById(R.id.rl_left).setOnClickListener(this);
        findViewById(R.id.rl_right).setOnClickListener(this);
        // The left action is hidden, so its listener that opens Activity_about cannot be reached
        // by touch.
        findViewById(R.id.rl_left).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StartScan();
        // A new Timer is created on each resume because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        _timer_refreshListDisplay = new Timer();
        _timer_refreshListDisplay.schedule(new TimerTask() {
            @Override
            public void run() {
                // The work is posted to the main looper so the list and views are touched only on
                // the UI thread; the first run comes after 1000 ms, then one every 1000 ms.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (TagScanEvent tagEvent : _tagScanEvents) {
                            dealWithTagScanEvent(tagEvent);
                        }
                        _tagScanEvents.clear();
                        _adapter_tags.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 1000);

    }

    /**
     * Applies one event to _devices. A scanned tag is added once with the default display name,
     * unless the database already holds its MAC or it is already listed. A lost tag's MAC is
     * removed from the list. For a buffer of [A scanned, A scanned, B lost] with B listed, A ends
     * up listed once, B is gone, and the counter shows the new size.
     */
    void dealWithTagScanEvent(TagScanEvent tagEvent) {
        if (tagEvent.isScanned) {
            // 该点在已添加列表,不显示在可添加列表
            if (DBTable_DeviceList.exist(tagEvent.tagMac))
                return;
            // 该点在搜索列表
            boolean hasInList=false;
            for(DeviceInfo deviceInfo : _devices){
                if(deviceInfo._mac.equals(tagEvent.tagMac)){
                    hasInList=true;
                    break;
                }
            }
         
            if(hasInList==false){
                String defaultName = BT.getTagDefaultDisplayName();
                DeviceInfo deviceInfo = new DeviceInfo(tagEvent.tagMac, defaultName,false);
                _devices.add(deviceInfo);
                tv_search_number.setText(String.valueOf(_devices.size()));
            }
        }
        else {
            // An Iterator lets entries be removed during the walk without a
            // ConcurrentModificationException; every entry with that MAC is removed.
            Iterator<DeviceInfo> iter=_devices.iterator();
            while(iter.hasNext()){
                DeviceInfo deviceInfo=iter.next();
                if(deviceInfo._mac.equals(tagEvent.tagMac)){
                    iter.remove();
                    tv_search_number.setText(String.valueOf(_devices.size()));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _timer_refreshListDisplay.cancel();
        _timer_refreshListDisplay = null;
    }

    void StartScan() {
        btn_search.setText(mContext.getResources().getString(R.string.add_tag_btn_search_stop));
        btn_search.setBackgroundResource(R.drawable.outer_radius02);
        btn_search.setTextColor(Color.BLACK);
        iv_wave_view.start();
        rl_notice_start.setVisibility(View.GONE);
        rl_notice_end.setVisibility(View.VISIBLE);
        BT.setNeedScan_withInterval(true,3000,0);
    }

    void StopScan() {
        btn_search.setText(mContext.getResources().getString(R.string.add_tag_btn_search_start));
        btn_search.setBackgroundResource(R.drawable.outer_radius);
        btn_search.setTextColor(Color.WHITE);
        iv_wave_view.stop();
        rl_notice_start.setVisibility(View.VISIBLE);
        rl_notice_end.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rl_left:
                intent.setClass(mContext, Activity_about.class);
                startActivity(intent);
                break;
            case R.id.rl_right:
                finish();
                break;
            case R.id.btn_search:
                // StartScan hides rl_notice_start and StopScan shows it, so a visible start notice
                // means no scan is in progress.
                if (rl_notice_start.getVisibility() == View.VISIBLE) {
                    StartScan();
                }
                else {
                    StopScan();
                }
                break;
        }
    }

    /**
     * Only queues the event; the timer's main-thread task applies it, so the list reflects it
     * within about one second.
     */
    @Override
    public void onTagScanStatusChanged(final TagScanEvent tagEvent){
        _tagScanEvents.add(tagEvent);
    }
}
