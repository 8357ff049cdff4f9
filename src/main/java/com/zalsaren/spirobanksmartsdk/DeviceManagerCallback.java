/*
 * Receives DeviceManager's events: each discovered device, connection made, lost or failed, and
 * the three reasons discovery cannot start.
 */
package com.zalsaren.spirobanksmartsdk;

/**
 * Receives the device manager's discovery and connection events.
 */
public interface DeviceManagerCallback {
    void deviceDiscovered(DeviceInfo deviceInfo);

    void deviceConnected(Device device);

    void deviceDisconnected(Device device);

    void deviceConnectionFailed(DeviceInfo deviceInfo);

    void bluetoothLowEnergieIsNotSupported();

    void bluetoothIsPoweredOFF();

    void accessCoarseLocationPermissionRequired();
}
