/*
 * Relays events from the Bluetooth tag layer BT to every registered OnKeyFinderSDKEventHandler,
 * and turns SDK calls into BT requests keyed by tag MAC. start stores the context, initialises BT,
 * limits scanning to tags advertising as "JW-ALARM" and subscribes this object; until start runs,
 * no tag events reach the handlers. Scan, connection and signal changes go to all handlers.
 * Incoming data reaches them only as a button click. Commands go out as plain strings queued for
 * one tag.
 */
package cn.dalbenor.lib.keyfinder;

import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

final class KeyFinderManager implements OnTagEventHandler {
	Context context;
	ArrayList<OnKeyFinderSDKEventHandler> handlers;

	KeyFinderManager () {
		handlers = new ArrayList<OnKeyFinderSDKEventHandler>();
	}

	void start (Context context) {
		this.context = context;
		BT.init(context, true, 5000);
		BT.addScanFilter_tagNameEqual("JW-ALARM");
		BT.setNeedScan_withInterval(true, 3000, 2000);
		BT.listenTagEvent(this, true);
	}

	/**
	 * Registering a handler twice or removing one that is absent does nothing, so each handler is
	 * held at most once and is notified once per event.
	 */
	void registerHandler (OnKeyFinderSDKEventHandler handler, boolean register) {
		if (!handlers.contains(handler) && register)
			handlers.add(handler);
		else if (handlers.contains(handler) && !register)
			handlers.remove(handler);
	}

	void connectTag (String tagMacStr) {
		BT.setNeedConnect(tagMacStr, true);
	}

	void disconnectTag (String tagMacStr) {
		BT.setNeedConnect(tagMacStr, false);
	}

	void sendAlert (String tagMacStr) {
		BT.appendDataToSend(tagMacStr, "Alert=True");
	}
	void sendSleep (String tagMacStr) {
		BT.appendDataToSend(tagMacStr, "Sleep");
	}


	@Override
	public void onTagScanStatusChanged(TagScanEvent event) {
		for (OnKeyFinderSDKEventHandler handler : handlers)
			handler.onDeviceScanStatusChanged(event);
	}

	@Override
	public void onTagConnectStatusChanged(String deviceMac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
		for (OnKeyFinderSDKEventHandler handler : handlers)
			handler.onDeviceConnectionStatusChanged(deviceMac, oldStatus, newStatus);
	}

	@Override
	public void onTagData(String tagMac, byte[] bytes, String strValue) {
		// The match ignores case, so "alert=true" also counts; any other text is dropped without
		// notifying anyone.
		if (strValue.equalsIgnoreCase("Alert=True"))
			for (OnKeyFinderSDKEventHandler handler : handlers)
				handler.onDeviceButtonClicked(tagMac);
	}

	@Override
	public void onDataSentToTag(String tagMac, byte[] bytes, String strValue) {
	}

	@Override
	public void onTagRssiChanged(String tagMac, int oldRssi, int rssi) {
		int rssiGrid = BT.calculateSignalGrid(rssi);
		for (OnKeyFinderSDKEventHandler handler : handlers)
			handler.onDeviceSignalStrengthChanged(tagMac, rssiGrid, rssi);
	}
}
