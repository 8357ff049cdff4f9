package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.zalsaren.spirobanksmartsdk.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in (README): the Bluetooth LE spirometer, a device that can't be had here, played through
 * Robolectric's Bluetooth shadows. While in range it advertises an SM-005 name with its serial;
 * it answers connection, service discovery and the reads of its versions, volume step and battery
 * level with the values the run sets; it takes commands and an update image. On a start command
 * the patient blows the breath the run chose: flow packets at the volume step, a zero-flow packet
 * and the results packet, whose values are computed from that same flow curve.
 */
public class Spirometer {
    public static final String ADDRESS = "C4:8E:8F:10:20:30";

    /**
     * A breath: the volume blown in L, how fast it leaves the lungs (the time constant of the
     * flow's fall, in s) and how long the patient keeps blowing, in s. NONE: no blow at all.
     */
    public static class Breath {
        public static final Breath GOOD = new Breath(5.0, 0.5, 6);
        public static final Breath WEAK = new Breath(2.5, 1.5, 6);
        public static final Breath NONE = new Breath(0, 1, 0);
        final double litres, timeConstant, seconds;

        public Breath(double litres, double timeConstant, double seconds) {
            this.litres = litres;
            this.timeConstant = timeConstant;
            this.seconds = seconds;
        }
    }

    public String serialNumber = "20231187";
    public int batteryLevel = 80;
    public String softwareVersion = "2.4";
    public String bluetoothVersion = "4.2";
    /** Sample time of a flow value, in ms. */
    public int volumeStep = 10;
    /** The breath blown at the next start command; null: nobody blows yet. */
    public Breath breath;
    public final ByteArrayOutputStream updateImage = new ByteArrayOutputStream();

    private final Application app;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;
    private Future<?> blowing;

    public Spirometer(Application app) {
        this.app = app;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Bluetooth LE present and on, and this spirometer advertising.
     */
    public Spirometer putInRange() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        BluetoothDevice device = adapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        inRange = true;
        radio.scheduleWithFixedDelay(this::advertise, 100, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    public void goOutOfRange() {
        inRange = false;
    }

    private String name() {
        return "SM-005: " + serialNumber;
    }

    /**
     * Like Android, scan results reach the app on its main thread.
     */
    private void advertise() {
        if (!inRange || gatt != null) return;
        byte[] name = name().getBytes();
        byte[] advertisement = new byte[name.length + 5];
        advertisement[0] = 2;
        advertisement[1] = 1;
        advertisement[2] = 6;
        advertisement[3] = (byte) (name.length + 1);
        advertisement[4] = 9;
        System.arraycopy(name, 0, advertisement, 5, name.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        ScanResult result = new ScanResult(adapter().getRemoteDevice(ADDRESS), record, -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    private void connecting(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(DeviceManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new Received(DeviceManager.COMMAND, this::command));
        service.addCharacteristic(new Received(DeviceManager.UPDATE, updateImage::writeBytes));
        service.addCharacteristic(readable(DeviceManager.SOFTWARE_VERSION, softwareVersion.getBytes()));
        service.addCharacteristic(readable(DeviceManager.BLUETOOTH_VERSION, bluetoothVersion.getBytes()));
        service.addCharacteristic(readable(DeviceManager.VOLUME_STEP, new byte[] {(byte) volumeStep}));
        BluetoothGattCharacteristic newData = new BluetoothGattCharacteristic(DeviceManager.DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        newData.addDescriptor(new BluetoothGattDescriptor(DeviceManager.CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(newData);
        BluetoothGattService battery = new BluetoothGattService(DeviceManager.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(readable(DeviceManager.BATTERY_LEVEL, new byte[] {(byte) batteryLevel}));
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(battery);
        shadow.allowCharacteristicNotification(newData);
        radio.schedule(() -> {
            if (inRange) {
                gatt = newGatt;
                data = newData;
                shadow.notifyConnection(ADDRESS);
            } else {
                // the phone gives up on a device that never answers
                shadow.getGattCallback().onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCharacteristic readable(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    /**
     * A characteristic the phone writes to: the device takes each value written.
     */
    private static class Received extends BluetoothGattCharacteristic {
        private final java.util.function.Consumer<byte[]> receiver;

        Received(java.util.UUID uuid, java.util.function.Consumer<byte[]> receiver) {
            super(uuid, PROPERTY_WRITE, PERMISSION_WRITE);
            this.receiver = receiver;
        }

        @Override
        public boolean setValue(byte[] value) {
            receiver.accept(value);
            return super.setValue(value);
        }
    }

    private void command(byte[] packet) {
        byte command = packet[1];
        if (command == DeviceManager.Command.cod_STOP_TEST.code) {
            if (blowing != null) blowing.cancel(false);
        } else if (breath != null) {
            // the patient starts blowing a moment after the start
            Breath chosen = breath;
            boolean fvc = command == DeviceManager.Command.COD_START_Fvc.code;
            blowing = radio.schedule(() -> blow(chosen, fvc), 300, TimeUnit.MILLISECONDS);
        }
    }

    private void blow(Breath chosen, boolean fvc) {
        breath = null;
        if (chosen.seconds == 0) {
            send(packet(27));
            return;
        }
        // the flow falls from its peak as the lungs empty: flow = V / tau * e^(-t / tau), in cL/s
        int samples = (int) (chosen.seconds * 1000 / volumeStep);
        samples += (6 - samples % 6) % 6;
        int[] flows = new int[samples];
        for (int i = 0; i < samples; i++) {
            double t = (double) i * volumeStep / 1000;
            flows[i] = t < chosen.seconds ? (int) Math.round(100 * chosen.litres / chosen.timeConstant * Math.exp(-t / chosen.timeConstant)) : 0;
        }
        int flowCommand = fvc ? 11 : 9;
        for (int i = 0; i < samples; i += 6) {
            byte[] packet = packet(flowCommand);
            for (int j = 0; j < 6; j++) {
                put(packet, 5 + 2 * j, flows[i + j]);
            }
            send(packet);
        }
        byte[] zeroFlow = packet(flowCommand);
        zeroFlow[2] = (byte) 0xFF;
        zeroFlow[3] = (byte) 0xFF;
        send(zeroFlow);
        send(results(flows, fvc));
    }

    /**
     * The results of the flow curve: volumes in cL, flows in cL/s.
     */
    private byte[] results(int[] flows, boolean fvc) {
        double[] volume = new double[flows.length];
        double blown = 0;
        int pef = 0;
        for (int i = 0; i < flows.length; i++) {
            blown += flows[i] * volumeStep / 1000.0;
            volume[i] = blown;
            pef = Math.max(pef, flows[i]);
        }
        int fvc_ = (int) Math.round(blown);
        int fev1 = (int) Math.round(volume[Math.min(flows.length, 1000 / volumeStep) - 1]);
        int fev6 = (int) Math.round(volume[Math.min(flows.length, 6000 / volumeStep) - 1]);
        if (fvc) {
            return put(packet(0xD1), fvc_, fev1, pef, flowAt(flows, volume, 0.25), flowAt(flows, volume, 0.50), flowAt(flows, volume, 0.75));
        }
        return put(packet(0xD2), pef, fev1, fev6, flowAt(flows, volume, 0.25), flowAt(flows, volume, 0.75));
    }

    /**
     * The flow when the given share of the whole volume has been blown.
     */
    private static int flowAt(int[] flows, double[] volume, double share) {
        for (int i = 0; i < flows.length; i++) {
            if (volume[i] >= share * volume[volume.length - 1]) return flows[i];
        }
        return 0;
    }

    private static byte[] packet(int command) {
        byte[] packet = new byte[18];
        packet[1] = (byte) command;
        return packet;
    }

    private static byte[] put(byte[] packet, int... values) {
        for (int i = 0; i < values.length; i++) {
            put(packet, 5 + 2 * i, values[i]);
        }
        return packet;
    }

    private static void put(byte[] packet, int index, int value) {
        packet[index] = (byte) (value >> 8);
        packet[index + 1] = (byte) value;
    }

    /**
     * Sends a packet as a notification, with its checksum in byte 17.
     */
    private void send(byte[] packet) {
        int sum = 0;
        for (int i = 0; i <= 16; i++) {
            sum += packet[i] & 0xFF;
        }
        packet[17] = (byte) sum;
        data.setValue(packet);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.getGattCallback().onCharacteristicChanged(gatt, data, packet);
    }

    /**
     * Drops the link, as when the device is switched off or carried away.
     */
    public void unplug() {
        radio.execute(() -> {
            BluetoothGatt lost = gatt;
            gatt = null;
            ((ShadowBluetoothGatt) Shadow.extract(lost)).notifyDisconnection(ADDRESS);
        });
    }

    /**
     * Waits until the device has done what it was asked so far (a breath included).
     */
    public void awaitIdle() throws Exception {
        if (blowing != null) {
            try {
                blowing.get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.CancellationException e) {
                // stopped before anybody blew
            }
        }
        radio.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    public void switchOff() {
        radio.shutdownNow();
    }
}
