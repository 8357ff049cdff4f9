/*
 * Forwards the SDK device manager's events to one OnCallback listener: discovery, connection,
 * disconnection, connection failure, missing Bluetooth LE support, Bluetooth switched off and a
 * location permission request. The shared instance from getInstance is installed on the manager,
 * and DeviceManagerActivity registers on resume and unregisters on pause. Events that arrive while
 * no listener is registered are logged and dropped, and are not replayed later.
 */
package nl.melranex.apps.spiro.view;

import android.util.Log;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManagerCallback;

public class GzmDeviceManagerCallback implements DeviceManagerCallback {

    private static final String TAG = "MIR device manager";

    /**
     * Created eagerly at class load; the private constructor makes it the only instance.
     */
    private static final GzmDeviceManagerCallback instance = new GzmDeviceManagerCallback();

    public static GzmDeviceManagerCallback getInstance() {
        return instance;
    }

    private OnCallback callback;

    private GzmDeviceManagerCallback() {
    }

    /**
     * Returns false without replacing anything when a listener is already held, e.g. a second
     * register call before the first listener unregisters leaves the second listener receiving
     * nothing.
     */
    public boolean registerCallback(OnCallback callback) {
        if (this.callback == null) {
            this.callback = callback;
            return true;
        }

        return false;
    }

    /**
     * Only the listener currently held can clear itself; any other argument is ignored.
     */
    public void unregisterCallback(OnCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public void deviceDiscovered(DeviceInfo deviceInfo) {
        Log.d(TAG, "Discovered device: info=" + deviceInfo);
        // A local copy of the field is checked and used, so an unregister between the check and
        // the call cannot lead to a call on null; every method below does the same.
        OnCallback cb = callback;
        if (cb != null) {
            cb.deviceDiscovered(deviceInfo);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method deviceDiscovered");
        }
    }

    @Override
    public void deviceConnected(Device device) {
        Log.d(TAG, "Connected with device: device=" + device);
        OnCallback cb = callback;
        if (cb != null) {
            cb.deviceConnected(device);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method deviceConnected");
        }
    }

    @Override
    public void deviceDisconnected(Device device) {
        Log.d(TAG, "Disconnected from device: device=" + device);
        OnCallback cb = callback;
        if (cb != null) {
            cb.deviceDisconnected(device);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method deviceDisconnected");
        }
    }

    @Override
    public void deviceConnectionFailed(DeviceInfo deviceInfo) {
        Log.d(TAG, "Connection with device failed: info=" + deviceInfo);
        OnCallback cb = callback;
        if (cb != null) {
            cb.deviceConnectionFailed(deviceInfo);
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method deviceConnectionFailed");
        }
    }

    @Override
    public void bluetoothLowEnergieIsNotSupported() {
        Log.d(TAG, "Bluetooth low energy mode is not supported.");
        OnCallback cb = callback;
        if (cb != null) {
            cb.bluetoothLowEnergieIsNotSupported();
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method bluetoothLowEnergieIsNotSupported");
        }
    }

    @Override
    public void bluetoothIsPoweredOFF() {
        Log.d(TAG, "Bluetooth is powered off");
        OnCallback cb = callback;
        if (cb != null) {
            cb.bluetoothIsPoweredOFF();
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method bluetoothIsPoweredOFF");
        }
    }

    @Override
    public void accessCoarseLocationPermissionRequired() {
        Log.d(TAG, "Coarse location permissions required");
        OnCallback cb = callback;
        if (cb != null) {
            cb.accessCoarseLocationPermissionRequired();
        }
        else {
            Log.d(TAG, "Callback is null, ignoring call to method accessCoarseLocationPermissionRequired");
        }
    }

    /**
     * Callback for MIR device manager SDK
     *
     */
    public interface OnCallback {

        /**
         * Receives the info of a found device; DeviceManagerActivity answers by connecting to it
         * at once.
         */
        void deviceDiscovered(DeviceInfo deviceInfo);

        void deviceConnected(Device device);

        void deviceDisconnected(Device device);

        void deviceConnectionFailed(DeviceInfo deviceInfo);

        void bluetoothLowEnergieIsNotSupported();

        void bluetoothIsPoweredOFF();

        /**
         * The activity's handler asks for fine location through its PermissionObtainer.
         */
        void accessCoarseLocationPermissionRequired();

    }
}
