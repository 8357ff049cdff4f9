/*
 * Tests the device screen with a Spirometer from the standin package. In the first test the screen
 * asks for permissions, and once they are granted it finds and connects the device and warns of
 * its low battery; unplugging it is then reported. Later tests check that after a restart the last
 * device reconnects without a search, that a last device out of range fails to connect, and that
 * Bluetooth off or missing Bluetooth Low Energy is reported. The spirometer field and the
 * connected helper come from AppTest.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.zalsaren.spirobanksmartsdk.DeviceManager;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Spirometer;

public class DeviceManagerActivityTest extends AppTest {

    @Test
    public void withThePermissionsGrantedTheSpirometerIsFoundAndConnectedAndALowBatteryShown() throws Exception {
        spirometer = new Spirometer(app).putInRange();
        // A level of 20 is low enough for the screen to show its low-battery warning.
        spirometer.batteryLevel = 20;
        // setup() runs the screen through create, start and resume, and the controller lets the
        // test pause and resume it around the system dialog.
        ActivityController<DeviceManagerActivity> controller = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        DeviceManagerActivity screen = controller.get();
        // the user grants what the screen asks, in the system's dialog over the paused screen
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        controller.pause();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // new int[n] fills every result with 0, which is PERMISSION_GRANTED, one for each
        // requested permission.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        controller.resume();
        waitFor(() -> screen.findViewById(R.id.btnStarten).getVisibility() == View.VISIBLE);
        // Once connected, no progress dialog may still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(screen.getString(R.string.spiro_act_connected_with, spirometer.serialNumber), text(screen, R.id.txt_status));
        // The search button hides while connected and comes back after the unplug.
        assertEquals(View.GONE, screen.findViewById(R.id.btnZoeken).getVisibility());
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog()).contains(screen.getString(R.string.spiro_act_bat_low)));

        spirometer.unplug();
        waitFor(() -> screen.findViewById(R.id.btnZoeken).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.apparaat_losgekoppeld), text(screen, R.id.txt_status));
        assertEquals(screen.getString(R.string.device_unplugged), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastDeviceReconnectsWithoutDiscoveryAfterARestart() throws Exception {
        spirometer();
        connected().pause().stop();
        // Clearing the SDK's static "instance" field drops its DeviceManager as a process restart
        // would, so the new screen must connect to the stored last device itself.
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        DeviceManagerActivity screen = connected().get();
        assertTrue(text(screen, R.id.txt_status).contains(spirometer.serialNumber));
    }

    @Test
    public void aLastDeviceOutOfRangeCannotBeConnected() throws Exception {
        spirometer();
        connected().pause().stop();
        spirometer.unplug();
        spirometer.goOutOfRange();
        // awaitIdle lets the device finish its unplug and leave range before the manager is
        // dropped and the screen restarts.
        spirometer.awaitIdle();
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        DeviceManagerActivity screen = start(DeviceManagerActivity.class);
        waitFor(() -> screen.getString(R.string.spiro_act_connection_failed).equals(text(screen, R.id.txt_status)));
        assertEquals(screen.getString(R.string.cannot_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAndNoBluetoothLowEnergyAreReported() {
        spirometer();
        // With the adapter off, the status and toast ask for Bluetooth, and no dialog is shown.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        DeviceManagerActivity screen = start(DeviceManagerActivity.class);
        assertEquals(screen.getString(R.string.spiro_act_enable_bt), text(screen, R.id.txt_status));
        assertEquals(screen.getString(R.string.bluetooth_off), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());

        // With the Low Energy feature removed as well, pressing search gives the not-supported
        // toast instead of starting a search.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        screen.findViewById(R.id.btnZoeken).performClick();
        idle();
        assertEquals(screen.getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }
}
