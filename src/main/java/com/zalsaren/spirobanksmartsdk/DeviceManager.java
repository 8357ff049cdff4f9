/*
 * Finds spirometers by Bluetooth LE scan, connects to one at a time, and drives that connection
 * through a fixed chain of GATT steps in gattCallback. The chain runs service discovery, then
 * reads of the software version, the Bluetooth version and the volume step, then turns on
 * notifications for DATA. Only when that descriptor write completes is a Device built, marked
 * connected, saved to preferences and reported; from then on each DATA notification goes to
 * Parser.parseData with that Device. Commands and update pieces go over the same connection, and
 * update pieces advance one per write callback. Each step starts from the callback of the one
 * before, because the Android GATT client runs one operation at a time.
 */
package com.zalsaren.spirobanksmartsdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Finds and connects spirometers over Bluetooth LE, sends them commands and hands every packet
 * they notify to the Parser. One per application.
 */
public class DeviceManager {
    /**
     * The spirometer's service: commands are written to COMMAND, packets arrive on DATA, a
     * software image is written to UPDATE piece by piece.
     */
    public static final UUID SERVICE = UUID.fromString("2f4e0001-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID COMMAND = UUID.fromString("2f4e0002-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID DATA = UUID.fromString("2f4e0003-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID SOFTWARE_VERSION = UUID.fromString("2f4e0004-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID BLUETOOTH_VERSION = UUID.fromString("2f4e0005-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID VOLUME_STEP = UUID.fromString("2f4e0006-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    public static final UUID UPDATE = UUID.fromString("2f4e0007-6f3b-4c8e-9d1a-5b7c0e4a9f10");
    /**
     * Standard Bluetooth Battery Service and its Battery Level characteristic, whose first byte
     * readBatteryCharacteristic's result is taken from.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor of DATA; writing the notification value to it
     * asks the device to send its packets.
     */
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bytes per update write: a 40-byte image goes as pieces of 16, 16 and 8.
     */
    public static final int UPDATE_PIECE_SIZE = 16;
    /**
     * Name of the preferences file that holds the last connected device for
     * getLastConnectedDeviceInfo.
     */
    private static final String PREFERENCES = "spirobanksmartsdk";

    /**
     * Commands travel as 18-byte packets like the device's own: byte 1 the command, byte 17 the
     * checksum.
     */
    public enum Command {
        COD_START_PefFev1(0x09), COD_START_Fvc(0x0B), cod_STOP_TEST(0x1B);

        public final byte code;

        Command(int code) {
            this.code = (byte) code;
        }
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DeviceManager instance;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity.
            instance = new DeviceManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports go to this without null checks, so it must be set before startDiscovery or connect.
     */
    private DeviceManagerCallback deviceManagerCallback;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Addresses already reported in the running discovery; startDiscovery empties it.
     */
    private final Set<String> discovered = new HashSet<>();
    private final Context context;
    /**
     * startDiscovery posts its refusals here, so they arrive on the main thread after the call has
     * returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * Target of the last connect: the Device is built from it, it is saved, and it is reported
     * when the connection fails.
     */
    private DeviceInfo connecting;
    /**
     * Filled by the read chain in characteristicRead before the Device is built.
     */
    private String softwareVersion;
    private String bluetoothVersion;
    private int volumeStep;
    /**
     * Kept after a disconnect; getDeviceConnected hides it while connected is false.
     */
    private Device device;
    /**
     * True from the completed descriptor write until a disconnect; it tells a lost connection from
     * a failed attempt.
     */
    private boolean connected;
    /**
     * Image being written, or null when no update runs; onCharacteristicWrite forwards update
     * writes only while it is set.
     */
    private byte[] update;
    /**
     * Bytes of update the device has accepted so far, always a multiple of UPDATE_PIECE_SIZE or
     * the full length.
     */
    private int updateWritten;

    private DeviceManager(Context context) {
        this.context = context;
    }

    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        this.deviceManagerCallback = deviceManagerCallback;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the platform gives no Bluetooth service; callers then treat Bluetooth as
        // unavailable or off.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Reports each spirometer in range once, until stopDiscovery. What keeps it from searching is
     * reported after this returns, as every other report is.
     */
    public void startDiscovery(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            main.post(deviceManagerCallback::bluetoothLowEnergieIsNotSupported);
            return;
        }
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            main.post(deviceManagerCallback::bluetoothIsPoweredOFF);
            return;
        }
        // From Android 12 (S) scanning needs BLUETOOTH_SCAN; before that, fine location.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            main.post(deviceManagerCallback::accessCoarseLocationPermissionRequired);
            return;
        }
        // Stopping first means a second call never leaves the earlier scan running.
        stopDiscovery();
        discovered.clear();
        scanner = adapter.getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                // Results that advertise no name are not reported at all.
                if (name == null) return;
                DeviceInfo deviceInfo = new DeviceInfo(result.getDevice().getAddress(), name);
                // add returns false for an address already in the set, so each address is reported
                // once per discovery.
                if (deviceInfo.getAddress() != null && discovered.add(deviceInfo.getAddress())) {
                    deviceManagerCallback.deviceDiscovered(deviceInfo);
                }
            }
        };
        scanner.startScan(scanCallback);
    }

    public void stopDiscovery() {
        // A null scanCallback means no scan runs, so calling this twice does nothing the second
        // time.
        if (scanCallback != null) {
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }

    /**
     * Connects, reads the device's versions and volume step and subscribes to its packets; then
     * deviceConnected, or deviceConnectionFailed.
     */
    public void connect(Context context, DeviceInfo deviceInfo) {
        if (gatt != null) {
            // Only one connection is kept; the earlier one is closed before the new one opens.
            gatt.close();
        }
        // Reset so that a disconnect during this attempt is reported as deviceConnectionFailed.
        connected = false;
        connecting = deviceInfo;
        // autoConnect false makes this a direct attempt; each later step arrives in gattCallback.
        gatt = adapter(context).getRemoteDevice(deviceInfo.getAddress()).connectGatt(context, false, gattCallback);
    }

    public Device getDeviceConnected() {
        return connected ? device : null;
    }

    /**
     * The last device connected, also from an earlier run of the app; null before any.
     */
    public DeviceInfo getLastConnectedDeviceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // All four values are stored together when a connection completes, so the address alone
        // marks that one exists.
        if (!preferences.contains("address")) return null;
        return new DeviceInfo(preferences.getString("address", null), preferences.getString("name", null),
                preferences.getString("protocol", null), preferences.getString("serialNumber", null));
    }

    /**
     * Ignored while not connected. Byte 1 holds the code, every other byte before 17 is zero, and
     * byte 17 is the low 8 bits of the sum of bytes 0 to 16; for code 0x1B the sum is 27, so byte
     * 17 is 0x1B too.
     */
    public void sendCommand(Command command) {
        if (!connected) return;
        byte[] packet = new byte[18];
        packet[1] = command.code;
        int sum = 0;
        for (int i = 0; i <= 16; i++) {
            sum += packet[i] & 0xFF;
        }
        // The cast keeps the low 8 bits: a sum of 300 gives 44.
        packet[17] = (byte) sum;
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(COMMAND);
        characteristic.setValue(packet);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * The level arrives in device.setBatteryLevel.
     */
    public void readBatteryCharacteristic() {
        if (!connected) return;
        BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
        if (service != null) {
            // Answered in onCharacteristicRead, which passes the first byte to
            // device.setBatteryLevel.
            gatt.readCharacteristic(service.getCharacteristic(BATTERY_LEVEL));
        }
    }

    /**
     * Writes the image in pieces, each after the device accepted the one before, and reports the
     * share written through the device's callback.
     */
    public void startSoftwareUpdateProcedure(byte[] updateData) {
        // Without a Device there is nowhere to report progress, so the call does nothing.
        if (device == null) return;
        if (!connected) {
            device.sofwareUpdateProgress(0, Device.UpdateStatus.UpdateError, "No device connected");
            return;
        }
        // Setting update marks the procedure as running; write callbacks for UPDATE drive it from
        // here.
        update = updateData;
        updateWritten = 0;
        writeUpdatePiece();
    }

    /**
     * Writes bytes updateWritten up to updateWritten + 16, cut at the end of the image; when the
     * write cannot start, the update fails at once.
     */
    private void writeUpdatePiece() {
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(UPDATE);
        characteristic.setValue(Arrays.copyOfRange(update, updateWritten, Math.min(update.length, updateWritten + UPDATE_PIECE_SIZE)));
        if (!gatt.writeCharacteristic(characteristic)) {
            updateFailed();
        }
    }

    /**
     * Reports the share accepted so far and clears update, so later write callbacks for UPDATE are
     * ignored.
     */
    private void updateFailed() {
        device.sofwareUpdateProgress((float) updateWritten / update.length, Device.UpdateStatus.UpdateError, "Write failed");
        update = null;
    }

    /**
     * Runs once per completed piece. For 40 bytes, progress reads 16/40 = 0.4, 32/40 = 0.8 and
     * 40/40 = 1.0, followed by UpdateComplete at 1.
     */
    private void updatePieceWritten(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            updateFailed();
            return;
        }
        updateWritten = Math.min(update.length, updateWritten + UPDATE_PIECE_SIZE);
        device.sofwareUpdateProgress((float) updateWritten / update.length, Device.UpdateStatus.UpdateInProgress, updateWritten + " of " + update.length + " bytes");
        if (updateWritten < update.length) {
            writeUpdatePiece();
        } else {
            update = null;
            device.sofwareUpdateProgress(1, Device.UpdateStatus.UpdateComplete, "Update complete");
        }
    }

    /**
     * Expects the service to exist; onServicesDiscovered checks SERVICE before the first read.
     */
    private void read(BluetoothGatt gatt, UUID service, UUID characteristic) {
        gatt.readCharacteristic(gatt.getService(service).getCharacteristic(characteristic));
    }

    /**
     * Each read result starts the next read, so the versions and the volume step are all set
     * before the descriptor write that completes the connection.
     */
    private void characteristicRead(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        if (SOFTWARE_VERSION.equals(characteristic)) {
            // Decoded with the platform's default charset.
            softwareVersion = new String(value);
            read(gatt, SERVICE, BLUETOOTH_VERSION);
        } else if (BLUETOOTH_VERSION.equals(characteristic)) {
            bluetoothVersion = new String(value);
            read(gatt, SERVICE, VOLUME_STEP);
        } else if (VOLUME_STEP.equals(characteristic)) {
            // Read as unsigned: a byte 0xFF gives 255.
            volumeStep = value[0] & 0xFF;
            BluetoothGattCharacteristic data = gatt.getService(SERVICE).getCharacteristic(DATA);
            // Turns on local delivery of DATA changes; the descriptor write below asks the device
            // to send them.
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor configuration = data.getDescriptor(CLIENT_CONFIGURATION);
            configuration.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configuration);
        } else if (BATTERY_LEVEL.equals(characteristic) && device != null) {
            device.setBatteryLevel(value[0] & 0xFF);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connect that did not succeed goes no further here.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Releases this connection; another connect is needed to reach the device again.
                gatt.close();
                // A drop after completion reports deviceDisconnected; a drop before completion,
                // such as the disconnect below, reports deviceConnectionFailed.
                if (connected) {
                    connected = false;
                    deviceManagerCallback.deviceDisconnected(device);
                } else {
                    deviceManagerCallback.deviceConnectionFailed(connecting);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICE) != null) {
                read(gatt, SERVICE, SOFTWARE_VERSION);
            } else {
                // A device without the spirometer service ends in the disconnected state and so in
                // deviceConnectionFailed.
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristicRead(gatt, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The last step of the chain: only here does the connection count as made.
            device = new Device(connecting, volumeStep, softwareVersion, bluetoothVersion);
            connected = true;
            // apply stores the values asynchronously.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString("address", connecting.getAddress())
                    .putString("name", connecting.getName())
                    .putString("protocol", connecting.getProtocol())
                    .putString("serialNumber", connecting.getSerialNumber())
                    .apply();
            deviceManagerCallback.deviceConnected(device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Command writes also arrive here and are skipped, as are update writes after the
            // update ended or failed.
            if (UPDATE.equals(characteristic.getUuid()) && update != null) {
                updatePieceWritten(status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notified packet goes to the parser with the Device of the current connection.
            Parser.parseData(device, characteristic.getValue());
        }
    };
}
