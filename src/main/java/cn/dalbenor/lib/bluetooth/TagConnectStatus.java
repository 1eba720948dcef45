package cn.dalbenor.lib.bluetooth;

/**
 * Link state of one tag, as Tag reports it to OnTagEventHandler.
 */
public enum TagConnectStatus {
    Connected, Connecting, Disconnected, Disconnecting;
}
