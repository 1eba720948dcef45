/*
 * Subscribes to all BT tag events as soon as it is constructed, and turns each signal-strength
 * update into a sensor reading. It reads the tag's advertised service data, decodes temperature,
 * pressure and altitude from three-byte fields, reads the battery byte, and hands one
 * TemperatureSensorData to every registered handler. The only other event it acts on is a tag
 * dropping out of the scan, which handlers learn of by MAC.
 */
package cn.dalbenor.lib.temperature_sensor;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

class TemperatureSensorListener implements OnTagEventHandler {
	ArrayList<OnTemperatureSensorEventHandler> handlers;

	TemperatureSensorListener () {
		handlers = new ArrayList<OnTemperatureSensorEventHandler>();
		BT.listenTagEvent(this, true);
	}

	/**
	 * A duplicate register and an unregister of an unknown handler are both ignored.
	 */
	void registerHandler (OnTemperatureSensorEventHandler handler, boolean register) {
		if (register && !handlers.contains(handler))
			handlers.add(handler);
		else if (!register && handlers.contains(handler))
			handlers.remove(handler);
	}

	@Override
	public void onTagScanStatusChanged(TagScanEvent event) {
		if (!event.isScanned)
			for (OnTemperatureSensorEventHandler handler : handlers)
				handler.onSensorNotScannedAnymore(event.tagMac);
	}

	@Override
	public void onTagConnectStatusChanged(String deviceMac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
	}

	@Override
	public void onTagData(String tagMac, byte[] bytes, String string) {
	}

	@Override
	public void onDataSentToTag(String tagMac, byte[] bytes, String string) {
	}

	// Decodes a 20-bit value; bit 3 of the first byte marks a negative (two's complement) value
	int decode24BitValue (byte highByte, byte middleByte, byte lowByte) {
		int value = 0;
		// Positive example: 0x00, 0x01, 0x2C gives 300. The top nibble of highByte is dropped.
		if ((highByte & 0x08) == 0) {
			value = (0x0f & highByte) << 16 | (0xff & middleByte) << 8 | (0xff & lowByte);
		} else {
			// Negative example: 0x0F, 0xFF, 0x38 keeps the low 20 bits, inverts them to 0x000C7 =
			// 199, and gives 0 - 199 - 1 = -200. Bits above bit 19 are never read.
			int bit24Value = (0xff & highByte) << 16 | (0xff & middleByte) << 8 | (0xff & lowByte);
			ArrayList<Integer> array = new ArrayList<Integer>();
			int totalBit = 20;
			for (int i = 0; i < totalBit; i++)
				array.add((bit24Value >> i) & 1);
			for (int i = 0; i < totalBit; i++)
				array.set(i, array.get(i) == 0 ? 1 : 0);
			value = 0;
			for (int i = 0; i < totalBit; i++)
				value += Math.pow(2, i) * array.get(i);
			value = 0 - value - 1;
		}
		return value;
	}

	@Override
	public void onTagRssiChanged(String tagMac, int oldRssi, int rssi) {
		Tag tag = BT.getTag(tagMac);
		byte[] bytes = tag.getServiceData();
		// Index 13 is the last byte read, so at least 14 bytes are needed; shorter or absent
		// service data produces no reading and no callback.
		if (bytes != null && bytes.length > 13) {
			// Each field is in hundredths: 0x00, 0x0A, 0x28 decodes to 2600 and gives 26.00.
			float temperature = decode24BitValue(bytes[4], bytes[5], bytes[6]) / 100.0f;
			float pressure = decode24BitValue(bytes[7], bytes[8], bytes[9]) / 100.0f;
			float altitude = decode24BitValue(bytes[10], bytes[11],bytes[12]) / 100.0f;

			int battery = 0xff & bytes[13];

				TemperatureSensorData sensorData = new TemperatureSensorData();
				sensorData.mac = tag._mac;
				sensorData.name = tag.getDeviceAdvertisingName();
				sensorData.temperature = temperature;
				sensorData.pressure = pressure;
				sensorData.altitude = altitude;
				sensorData.battery = battery;
				sensorData.rssi = tag.getRssiAverageNew();

				for (OnTemperatureSensorEventHandler handler : handlers)
					handler.onSensorData(sensorData);
		}
	}
}
