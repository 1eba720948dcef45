package cn.dalbenor.lib.temperature_sensor;

/**
 * Static front end over one shared TemperatureSensorListener. BT.init must have run first.
 */
public class TemperatureSensorSDK {
    static TemperatureSensorListener _listener = null;

    /**
     * Registers the handler, or removes it when register is false. The first call creates the
     * listener, which starts listening to BT's tag events.
     */
    public static synchronized void registerHandler(OnTemperatureSensorEventHandler handler, boolean register) {
        // Synchronized lazy creation; a first call with register false still creates the listener
        // and starts it listening.
        if (_listener == null)
            _listener = new TemperatureSensorListener();
        _listener.registerHandler(handler, register);
    }
}
