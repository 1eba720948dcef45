/*
 * Runs an Android BLE central. One legacy LE scan callback sends each advertisement down exactly
 * one path: iBeacon, Eddystone, or named tag. Tags marked for auto-connect are connected when they
 * are seen. initialize must succeed first: it sets the adapter, turns Bluetooth on, opens a local
 * GATT server with a UART-style service, can start an RSSI timer, and starts the SendScheduler.
 * After a tag connects, gattCallback discovers its services and enables notifications on the TX
 * characteristic. It then sends incoming data, write confirmations and RSSI readings to the tag
 * registry or to the registered OnTagEventHandler list through Handler_mainLooper.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import cn.dalbenor.lib.Handler_mainLooper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class BleManager {

    BluetoothManager bluetoothManager;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Opened once by addUartService. While it is non-null, later addUartService calls return true
     * without opening anything again.
     */
    BluetoothGattServer gattServer;
    Context context;

    /**
     * Duty-cycle timer. setDutyCycle cancels and replaces it on every call, and it stays null when
     * pause is 0 or cycling is off.
     */
    Timer scanTimer;
    /**
     * A null name or a name already listed is ignored. Once the whitelist is non-empty,
     * handleTagScan passes on only tags whose advertised name is in it.
     */
    public void addNameFilter(String name) {
        if (name != null && !nameWhitelist.contains(name))
            nameWhitelist.add(name);
    }

    /**
     * Created by startRssiPolling only while it is still null, so repeated calls never stack
     * timers.
     */
    Timer rssiTimer;

    /**
     * notifyTagData and notifyDataSent iterate this list inside a Runnable posted to
     * Handler_mainLooper.
     */
    List<OnTagEventHandler> tagHandlers = new ArrayList<OnTagEventHandler>();

    List<OniBeaconEventHandler> iBeaconHandlers = new ArrayList<>();
    List<OnEddystoneEventHandler> eddystoneHandlers = new ArrayList<>();
    /**
     * Per-address tag registry. Scans, GATT callbacks, connect, disconnect and send all look tags
     * up here by MAC address.
     */
    volatile TagScanner tags = new TagScanner(this);
    volatile IBeaconTracker iBeaconTracker = new IBeaconTracker(this);
    volatile EddystoneScanner eddystoneScanner = new EddystoneScanner(this);

    /**
     * Duty-cycle state: the scan and pause lengths in ms, and the start time the timer measures
     * its phase from. All three are zero when cycling is off.
     */
    long scanWindowMs = 0;
    long pauseWindowMs = 0;
    long scanStartTime = 0;

    /**
     * onLeScan drops any advertisement weaker than this. With the default, -99 dBm passes and -100
     * is dropped.
     */
    int minRssi = -99;
    String alarmName = "JW-ALARM";
    volatile ArrayList<String> nameWhitelist = new ArrayList<>();
    volatile ArrayList<String> nameBlacklist = new ArrayList<>();
    volatile ArrayList<iBeaconFilter> beaconFilters = new ArrayList<>();
    /**
     * One timestamp shared by all tags: a connect to any tag holds off auto-connects to every tag
     * for connectRetryIntervalMs. Zero means no attempt has been made yet.
     */
    volatile long lastConnectAttemptTime = 0;
    long connectRetryIntervalMs = 1000;
    public int timeoutMs = 3000;
    public void setConnectRetryIntervalMs(long connectRetryIntervalMs) {
        this.connectRetryIntervalMs = connectRetryIntervalMs;
    }

    private SendScheduler sender;

    /**
     * Filters are ANDed in dispatchIBeacon. contains uses iBeaconFilter's equals, so an equal
     * filter is not added twice.
     */
    public void addBeaconFilter(iBeaconFilter f) {
        if (f != null && !beaconFilters.contains(f))
            beaconFilters.add(f);
    }

    public void clearBeaconFilters() {
        beaconFilters.clear();
    }

    public void removeNameFilter(String name) {
        nameWhitelist.remove(name);
    }

    public void removeBeaconFilter(iBeaconFilter f) {
        beaconFilters.remove(f);
    }

    public void setMinRssi(int minRssi) {
        this.minRssi = minRssi;
    }

    /**
     * Restarts duty cycling from now. Any old timer is cancelled first, so two timers never toggle
     * the scan at once. With pause 0 the scan simply runs without stopping. Otherwise a timer
     * checks the phase every second after a one-second delay, so switches land on one-second
     * ticks.
     */
    public void setDutyCycle(boolean enable, long scan, long pause) {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // Disabling also stops a running scan and zeros the window, so no stale phase remains for
        // a later call.
        if (!enable) {
            stopScan();
            scanWindowMs = 0;
            pauseWindowMs = 0;
            scanStartTime = 0;

        } else {
            scanWindowMs = scan;
            pauseWindowMs = pause;
            scanStartTime = System.currentTimeMillis();
            if (pause == 0) {
                startScan();
            } else {
                scanTimer = new Timer();
                scanTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Example: scan 3000 and pause 7000 give a period of 10000. At 12500 ms
                        // after start the phase is 2500, inside the scan window, so startScan
                        // runs. At 15000 ms the phase is 5000, so stopScan runs. Both ignore
                        // repeat calls, so firing every tick changes state only at window edges.
                        long deltaTime = System.currentTimeMillis() - scanStartTime;
                        long period = scanWindowMs + pauseWindowMs;
                        long phase = deltaTime % period;
                        if (phase >= 0 && phase < scanWindowMs) {
                            startScan();
                        } else if (phase >= scanWindowMs && phase < period) {
                            stopScan();
                        }
                    }
                }, 1000, 1000);
            }
        }
    }

    public void setAlarmName(String name) {
        alarmName = name;
    }

    public String getAlarmName() {
        return alarmName;
    }

    /**
     * A second call returns true at once without re-checking anything once a call has succeeded,
     * which the started send scheduler marks; after a failed call the next one runs again.
     */
    public boolean initialize(Context context, boolean rssiPolling) {

        if (sender != null) {
            return true;
        }

        try {
            // The context is kept for connectGatt and openGattServer. getSystemService is called
            // on its application context.
            this.context = context;

            // From calendar year 2020 on, initialize returns false here, before any Bluetooth
            // object is set up.
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            if (year >= 2020) {
                return false;
            }

            bluetoothManager = (BluetoothManager) this.context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }

            // enableBluetooth can block this thread for about 10 s while the adapter turns on.
            if (!enableBluetooth()) {
                return false;
            }

            // A failure returns before the scheduler starts. That leaves sender null, so the next
            // initialize call runs the whole sequence again.
            if (!addUartService()) {
                Log.d("DalbenorLog", "Failed to addServiceToMobileGatt");
                return false;
            }

            if (rssiPolling == true) {
                startRssiPolling();
            }

            if (sender == null) {
                sender = new SendScheduler();
                sender.start();
            }
        }
        catch (Exception e) {
            Log.d("DalbenorLog", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Every second from now, asks each connected tag's GATT for its RSSI. The readings come back
     * through gattCallback.onReadRemoteRssi, which updates the tag. Does nothing from year 2020
     * on.
     */
    void startRssiPolling() {

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        if (year >= 2020)
            return;

        if (this.rssiTimer == null) {
            this.rssiTimer = new Timer();
            this.rssiTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    List<Tag> connectedTags = tags.getConnectedTags();
                    Iterator<Tag> iterator = connectedTags.iterator();
                    while (iterator.hasNext()) {
                        Tag tag = iterator.next();
                        BluetoothGatt remoteGatt = tag._gatt;
                        remoteGatt.readRemoteRssi();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * register true adds the handler unless it is already present; false removes it. The getters
     * below hand out these same list objects, not copies.
     */
    public void registerEddystoneHandler(OnEddystoneEventHandler handler, boolean register) {
        if (register) {
            if (!eddystoneHandlers.contains(handler))
                eddystoneHandlers.add(handler);
        } else
            eddystoneHandlers.remove(handler);
    }

    /**
     * Same add-or-remove rule as the Eddystone list. notifyTagData and notifyDataSent call every
     * handler in this list.
     */
    public void registerTagHandler(OnTagEventHandler handler, boolean register) {
        if (register) {
            if (!tagHandlers.contains(handler))
                tagHandlers.add(handler);
        } else
            tagHandlers.remove(handler);
    }

    List<OnTagEventHandler> getTagHandlers() {
        return tagHandlers;
    }

    List<OnEddystoneEventHandler> getEddystoneHandlers() {
        return eddystoneHandlers;
    }

    public void registerIBeaconHandler(OniBeaconEventHandler handler, boolean register) {
        if (register) {
            if (!iBeaconHandlers.contains(handler))
                iBeaconHandlers.add(handler);
        } else
            iBeaconHandlers.remove(handler);
    }
    List<OniBeaconEventHandler> getIBeaconHandlers() {
        return iBeaconHandlers;
    }
    public BleManager() {
    }

    /**
     * After calling enable(), this blocks the caller, polling every 100 ms for up to 10 s until the
     * adapter reports enabled; a refused enable() or an adapter still off gives false. Run it off
     * threads that must stay responsive.
     */
    boolean enableBluetooth() {
        try {
            if (!bluetoothAdapter.isEnabled()) {
                Log.d("DalbenorLog", "启动蓝牙..........");
                if (!bluetoothAdapter.enable())
                    return false;
                for (int i = 0; i < 100 && !bluetoothAdapter.isEnabled(); i++) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Devices with no name or address are dropped. A blacklisted name is always dropped. With an
     * empty whitelist every other name passes; otherwise only listed names do. A passing tag goes
     * to the tag scanner. If it is known, has _needConnect set, and is neither connected nor
     * connecting, a connect is posted.
     */
    void handleTagScan(BluetoothDevice device, int rssi, byte[] bytesScanRecord){

        String name = device.getName();
        String address =  device.getAddress();
        if (name == null || name.isEmpty()) {
            return;
        }
        if (address == null || address.isEmpty()) {
            return;
        }

        // 有白名单时只处理白名单中的Tag
        boolean inWhiteList = this.nameWhitelist.size() > 0 && this.nameWhitelist.contains(name);
        boolean inBlackList = this.nameBlacklist.size() > 0 && this.nameBlacklist.contains(name);

        // 黑名单中的Tag直接丢弃
        if (inBlackList) {
            return;
        }
        if (inWhiteList || this.nameWhitelist.size() == 0) {
            tags.onTagScanned(address, device, rssi, bytesScanRecord);

            // 需要连接的Tag被扫描到时自动发起连接
            Tag tag = tags.getTag(address);
            if (tag != null) {
                if (tag._needConnect) {
                    if (tag.getConnectStatus() == TagConnectStatus.Connected) {
                        Log.d("DalbenorLog", "Tag刚刚已经连接上，这里还能扫描到，但是不需要执行连接，直接返回" );

                    } else if (tag.getConnectStatus() == TagConnectStatus.Connecting){
                        Log.d("DalbenorLog", "Tag正在执行连接，这里还能扫描到，但是不需要二次执行连接，直接返回" );

                    } else {
                        // Example with the default 1000 ms: after an attempt at 10000 ms, a scan
                        // seen at 10800 is skipped but one at 11200 connects. Status becomes
                        // Connecting before the post, so scans arriving before the posted connect
                        // runs take the Connecting branch.
                        if (lastConnectAttemptTime == 0 || System.currentTimeMillis() - lastConnectAttemptTime > connectRetryIntervalMs) {
                            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connecting);
                            postConnectTag(address);
                            lastConnectAttemptTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    void dispatchEddystone(Eddystone eddystone) {
        this.eddystoneScanner.updateEddystone(eddystone);
    }

    /**
     * A beacon reaches the tracker only if every filter matches. The loop stops at the first miss,
     * and with no filters every beacon passes.
     */
    void dispatchIBeacon(iBeacon beacon) {
        boolean satisfy = true;
        Iterator<iBeaconFilter> iterator = beaconFilters.iterator();
        while (iterator.hasNext()) {
            iBeaconFilter filter = iterator.next();
            if (!filter.match(beacon)) {
                satisfy = false;
                break;
            }
        }

        if (satisfy) {
            iBeaconTracker.updateBeacon(beacon);
        }
    }

    /**
     * Tracks whether this class has a scan running, so startScan and stopScan act only on a real
     * change of state.
     */
    boolean scanning = false;
    BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // The RSSI floor is applied before any parsing. Each record then takes exactly one
            // path, checked in the order iBeacon, Eddystone, named tag. A device that parses as an
            // iBeacon therefore never reaches tag auto-connect.
            if (rssi < minRssi)
                return;

            iBeacon beacon = IBeaconParser.parseIBeacon(device, rssi, scanRecord);
            if (beacon != null) {
                dispatchIBeacon(beacon);
                return;
            }

            Eddystone eddystone = Eddystone.fromScanData(device, rssi, scanRecord);
            if (eddystone != null) {
                dispatchEddystone(eddystone);
                return;
            }

            handleTagScan(device, rssi, scanRecord);
        }
    };

    /**
     * scanning is set only when startLeScan returns true, so a refused start is tried again on the
     * next call.
     */
    public void startScan() {
        if (scanning == false) {
            if (bluetoothAdapter.startLeScan(leScanCallback)) {
                scanning = true;
                Log.d("DalbenorLog", "启动BLE扫描成功！");
            }
        }
    }

    public void stopScan() {

        if (scanning == true) {
            bluetoothAdapter.stopLeScan(leScanCallback);
            scanning = false;
            Log.d("DalbenorLog", "停止BLE扫描");
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //// 连接后的一连串回调操作
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //
    // 搜索完服务以后我们发送Enable Notification的命令给Tag：
    // 1. 设置BluetoothGatt的 setCharacteristicNotification() 方法
    // 2. 设置BluetoothGattDescriptor的 writeDescriptor() 方法，就能开启这个通知
    // 3. 此后Tag的数据改变会通过 onCharacteristicChanged 收到
    //

    //  连接到Tag上的BTGatt的回调
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // 状态改变跳转，当BLE连接成功后会进入onConnectionStateChange方法中，我们在这个方法中通过连接成功标识STATE_CONNECTED，
        // 执行gatt.discoverServices()方法,这样就会触发扫描设备服务事件onServicesDiscovered
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)  {
            String tagMac = gatt.getDevice().getAddress();
            if (newState == BluetoothGatt.STATE_CONNECTED ) {
                if (!gatt.discoverServices()) {
                    Log.d("DalbenorLog", "失败：执行发现Tag的服务，失败了XXX");
                }
                // The tag is reported connected even when discoverServices was refused. In that
                // case no onServicesDiscovered follows, and notifications stay off.
                tags.onTagConnected(tagMac, gatt);


            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                tags.onTagDisconnected(tagMac);
            }

        }

        //发现服务，设别的服务被发现，这个接口会被调用
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt,int status) {
            String tagMac = gatt.getDevice().getAddress();
            Tag tag = tags.getTag(gatt.getDevice().getAddress());
            if(tag != null) {
                // The gatt from this callback is stored on the tag, and later sends, RSSI reads
                // and notification setup use it.
                tag._gatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("DalbenorLog", "成功发现Tag服务");
                    // 主动开启 Notification 机制
                    if (enableTagNotifications(tagMac)) {
                        Log.d("DalbenorLog", "成功：让Tag启用TX通知，这样手机能收到Tag的数据改变通知");
                    }

                } else {
                    Log.d("DalbenorLog", "发现Tag服务：失败了！！！");
                }

            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String tagMac = gatt.getDevice().getAddress();
            // Only changes on the TX characteristic are forwarded; notifications from any other
            // characteristic are dropped.
            if (characteristic.getUuid().equals(BleUuids.getTxCharUuid())) {
                Log.d("DalbenorLog", "收到：Tag(" +  tagMac + ")发来数据：" + characteristic.getValue());
                notifyTagData(tagMac, characteristic.getValue());
            }
        }

        // 读取数据的回调
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String tagMac = gatt.getDevice().getAddress();
            if (status ==  BluetoothGatt.GATT_SUCCESS){
                if (characteristic.getUuid().equals(BleUuids.getTxCharUuid())) {
                    Log.d("DalbenorLog", "成功：手机主动读取到Tag数据：Tag(" + tagMac + ")：" + characteristic.getValue());
                    notifyTagData(gatt.getDevice().getAddress(), characteristic.getValue());
                }
            }else {
                Log.d("DalbenorLog", "失败：手机主动读取Tag数据失败：Tag(" + tagMac + ")");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // 配对/绑定错误，不做处理
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful write to the RX characteristic is the confirmation for data queued
                // by sendBytesToTag. notifyDataSent then tells the handlers.
                if (characteristic.getUuid().toString().equals(BleUuids.getRxCharUuid().toString())) {
                    String tagMac = gatt.getDevice().getAddress();
                    Log.d("DalbenorLog", "数据发送成功---" + tagMac + "---" + characteristic.getValue());
                    notifyDataSent(tagMac, characteristic.getValue());
                }
            }
        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String tagMac = gatt.getDevice().getAddress();
            Tag tag = tags.getTag(tagMac);
            if (tag != null) {
                tag.updateRssi_raiseEventIfChanged(rssi);
            }
        }
    };

    /**
     * Decodes the bytes as UTF-8 once, then posts to Handler_mainLooper so each registered tag
     * handler gets the MAC, the raw bytes and the text. Null data is dropped without notifying
     * anyone. The list is iterated when the post runs, so handlers registered in between are
     * included.
     */
    void notifyTagData(String tagMac, byte[] data) {
        if (data != null) {
            try {
                String stringdata = new String(data, "UTF-8");
                Handler_mainLooper.sharedInstance().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Iterator<OnTagEventHandler> iterator = tagHandlers.iterator();
                                while (iterator.hasNext()) {
                                    iterator.next().onTagData(tagMac, data, stringdata);
                                }
                            }
                        }
                );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as notifyTagData, but calls onDataSentToTag. It runs only after a confirmed RX
     * write.
     */
    void notifyDataSent(String tagMac, byte[] data) {
        if (data != null) {
            try {
                String stringdata = new String(data, "UTF-8");
                Handler_mainLooper.sharedInstance().post(

                        new Runnable() {
                            @Override
                            public void run() {
                                Iterator<OnTagEventHandler> iterator = tagHandlers.iterator();
                                while (iterator.hasNext()) {
                                    iterator.next().onDataSentToTag(tagMac, data, stringdata);
                                }
                            }
                        }
                );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// 连接和断开
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void setTagAutoConnect(String mac, boolean needConnect) {

        // An unknown MAC gets a new Tag registered, so handleTagScan can find it and connect it
        // when it is next seen.
        Tag tag = null;
        if (tags.getTag(mac) != null) {
            tag = tags.getTag(mac);
        } else {
            tag = new Tag(mac);
            tags.addTag(tag);
        }

        tag._needConnect = needConnect;

        // 需要连接时启动扫描
        if (needConnect) {
            startScan();
        }

        // Turning auto-connect off marks the tag Disconnecting. disconnectTag then clears
        // _needConnect and closes any GATT.
        if (!needConnect) {
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnecting);
            disconnectTag(mac);
        }
    }

    public Tag removeTag(String tagMac){
        return tags.removeTag(tagMac);
    }

    /**
     * Defers connectTag to Handler_mainLooper so the scan callback returns at once. connectTag's
     * 500 ms sleep then runs on that looper's thread.
     */
    public void postConnectTag(String tagMac) {
        Handler_mainLooper.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                connectTag(tagMac);
            }
        });
    }

    /**
     * Returns true when connectGatt returned a GATT object or the tag already held one. The link
     * itself is confirmed later in gattCallback.onConnectionStateChange. An unknown tag, or a
     * device the adapter cannot resolve, restarts scanning and returns false.
     */
    boolean connectTag(String tagMac) {

        Tag tag = tags.getTag(tagMac);
        if (tag == null) {
            // 没有记录的Tag无法连接，先启动扫描
            startScan();
            return false;
        }


        // Each attempt stops scanning and waits 500 ms on the calling thread before touching the
        // device. Nothing here restarts the scan after a successful call.
        stopScan();
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            Log.d("DalbenorLog", "Sleep 异常");
        }


        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(tag._mac);
            if (device != null) {
                // A stored _gatt means a connection object already exists, so no second
                // connectGatt is made for this tag.
                if (tag._gatt != null) {
                    Log.d("DalbenorLog", "执行连接时发现gatt不为空，直接返回");
                    return true;
                }

                Log.d("DalbenorLog", "执行BT连接 =>" + tag._mac);
                // With autoConnect true, the stack connects whenever the device becomes available
                // rather than failing fast when it is out of range.
                tag._gatt = device.connectGatt(context, true, gattCallback);
                lastConnectAttemptTime = System.currentTimeMillis();

                boolean success = tag._gatt != null;

                if (success) {
                    Log.d("DalbenorLog", "BT连接成功 => " + tag._mac );
                } else {
                    Log.d("DalbenorLog", "BT连接失败XXX => " + tag._mac);
                }
                return success;
            } else {
                Log.d("DalbenorLog", "还没有扫描到Tag，启动BLE扫描 => "  + tag._mac);
                startScan();

                return false;
            }
        } catch (Exception e) {
            Log.d("DalbenorLog", e.getMessage());
        }

        return false;
    }

    /**
     * Clears _needConnect first so later scans do not auto-connect the tag again. Then it
     * disconnects and closes the GATT and calls the tag's OnDisconnected. An unknown MAC is
     * ignored.
     */
    public void disconnectTag(String tagMac){

        Tag tag = tags.getTag(tagMac);
        if (tag != null) {
            tag._needConnect = false;
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnecting);
        }

        if (tag == null) {
            return;
        }

        if (tag._gatt != null) {
            tag._gatt.disconnect();
            tag._gatt.close();
        }

        tag.OnDisconnected();
    }

    ///////////////////////////////////////////////////////////////////////////////
    //// 让手机有Uart的跟Tag通讯的基本机制
    ///////////////////////////////////////////////////////////////////////////////
    boolean addUartService() {

        // Opens the phone's GATT server once and publishes a primary service under the shared
        // service UUID. The service holds one RX characteristic with write-without-response and
        // notify. When the server is already open, it returns true without adding anything.
        try {
            if (gattServer == null) {

                gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
                if (gattServer == null) {
                    Log.d("DalbenorLog", "open Gatt Server failed! XXX");
                    return false;
                }

                Thread.sleep(100);

                Log.d("DalbenorLog", "正给手机Gatt添加Uart服务");
                BluetoothGattService mobileUartSvc = new BluetoothGattService(BleUuids.getServiceUuid(),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

                BluetoothGattCharacteristic mobileUartChar = new BluetoothGattCharacteristic(BleUuids.getRxCharUuid(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE );
                if (false == mobileUartSvc.addCharacteristic(mobileUartChar)) {
                    Log.d("DalbenorLog", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)" );
                    return false;
                }

                if (false == gattServer.addService(mobileUartSvc)) {
                    Log.d("DalbenorLog", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                    return false;
                }
                Log.d("DalbenorLog", "成功 ==> 给手机Gatt添加Uart服务");
                return true;
            } else {
                Log.d("DalbenorLog", "已经给手机Gatt添加过Uart服务，直接返回，避免重复添加！" );
                return true;
            }
        } catch (Exception e) {
            Log.d("DalbenorLog", "出现异常：给手机Gatt添加Uart服务时" ) ;
        }


        return false;
    }

    /**
     * Gatt服务器回调事件处理
     * 1 手机作为外围设别的各种事件处理
     */
    BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        }
    };

    /**
     * Returns true only when the tag accepts the descriptor write request. A missing tag, service
     * or characteristic gives false. Any exception, such as a missing descriptor or a null _gatt,
     * is caught and also gives false.
     */
    boolean enableTagNotifications(String tagMac){
        try {

            Tag tag = tags.getTag(tagMac);
            boolean success = false;
            if (tag != null) {
                BluetoothGattService svc = tag._gatt.getService(BleUuids.getServiceUuid());
                if (svc != null) {
                    BluetoothGattCharacteristic tagTxChar = svc.getCharacteristic(BleUuids.getTxCharUuid());
                    if (tagTxChar != null) {
                        tag._gatt.setCharacteristicNotification(tagTxChar, true);

                        BluetoothGattDescriptor clientConfig = tagTxChar.getDescriptor(BleUuids.getCharUuid());
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        success = tag._gatt.writeDescriptor(clientConfig);


                    }
                }

            }


            return success;
        } catch (Exception e) {
            return false;
        }
    }

    public Tag getTagByAddress(String tagMac) {
        return tags.getTag(tagMac);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //// ------------------------------ 数据开放
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    boolean sendStringToTag(String tagMac, String cmd) {

        // 外部调用接口，字符串
        try {
            // The string is UTF-8 encoded and sent as raw bytes; any failure gives false.
            byte[] bytesCmd = cmd.getBytes("UTF-8");
            return sendBytesToTag(tagMac, bytesCmd);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * true means the write was accepted for sending, not that it was delivered; delivery shows up
     * in onCharacteristicWrite. A tag with no _gatt yet throws inside the try and gives false.
     * From year 2020 on this method always returns false.
     */
    boolean sendBytesToTag(String tagMac, byte[] data) {

        boolean success = false;
        try {

            // 获得Tag
            Tag tag = tags.getTag(tagMac);
            if (tag == null) {
                Log.d("DalbenorLog", "找不到Tag，所以发送数据失败！");
                return false;
            }



            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            if (year >= 2020) {
                return false;
            }

            // 获得服务
            BleUuids.getServiceUuid().toString();
            BluetoothGattService svc = tag._gatt.getService(BleUuids.getServiceUuid());
            if (svc == null) {
                Log.d("DalbenorLog", "Tag不支持Uart服务，发送数据失败");
                return false;
            }

            // 获得Char
            BluetoothGattCharacteristic rxChar = svc.getCharacteristic(BleUuids.getRxCharUuid());
            if (rxChar == null) {
                Log.d("DalbenorLog", "Tag不支持CHAR_RX，发送数据失败");
                return false;
            }

            // The value is set on the shared characteristic object just before the write, so the
            // bytes that go out are the ones set here.
            rxChar.setValue(data);
            boolean accepted =  tag._gatt.writeCharacteristic(rxChar);
            if (accepted) {
                Log.d("DalbenorLog", "发送数据成功写入Chara");
                success = true;
            }
            else {
                Log.d("DalbenorLog", "发送数据写入Chara时失败了");
            }
        }
        catch (Exception e) {
            Log.d("DalbenorLog", "sendBytesToTag: 异常 ==> " + e.getMessage());
        }

        return success;
    }

}
