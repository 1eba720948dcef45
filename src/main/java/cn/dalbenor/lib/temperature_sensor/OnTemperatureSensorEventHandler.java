package cn.dalbenor.lib.temperature_sensor;

/**
 * Temperature sensor callbacks, raised on the main thread. Register with
 * TemperatureSensorSDK.registerHandler.
 */
public interface OnTemperatureSensorEventHandler {
    /**
     * New readings decoded from the sensor's advert.
     */
    void onSensorData(TemperatureSensorData data);

    void onSensorNotScannedAnymore(String mac);
}
