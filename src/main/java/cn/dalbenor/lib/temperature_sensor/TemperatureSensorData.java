package cn.dalbenor.lib.temperature_sensor;

/**
 * One reading of a temperature sensor.
 */
public class TemperatureSensorData {
    public String mac;
    public String name;
    public float temperature;
    public float pressure;
    public float altitude;
    public int battery;
    public int rssi;
}
