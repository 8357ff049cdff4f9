/*
 * Screen that finds and connects a spirometer over Bluetooth through the SDK's DeviceManager
 * before the FVC test screen is opened. On each resume it installs the shared
 * GzmDeviceManagerCallback on the manager and registers itself as that callback's listener. It
 * then either reconnects to the last connected device or starts discovery, each gated by
 * ensurePermission. Manager events come back through the OnCallback methods, which update the
 * status text, buttons and dialogs on the UI thread; a discovered device leads straight to
 * connect. The field whenAllowed carries the pending action to the permission result launcher, and
 * denied stops the automatic search and repeated refusal dialogs once set.
 */
package nl.melranex.apps.spiro.view;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;

import java.util.Map;

import nl.melranex.apps.base.view.BaseActivity;
import nl.melranex.apps.base.view.PermissionObtainer;
import nl.melranex.apps.spirogram.R;

public class DeviceManagerActivity
        extends BaseActivity
        implements GzmDeviceManagerCallback.OnCallback {

    private static final String TAG = "Spiro device manager";

    /**
     * Passed to locationPermission, which asks for it when the manager reports
     * accessCoarseLocationPermissionRequired.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    private PermissionObtainer locationPermission;

    /**
     * The same singleton object that onResume installs on the manager; this screen registers with
     * it on resume and unregisters on pause.
     */
    private static final GzmDeviceManagerCallback gzmDeviceManagerCallback = GzmDeviceManagerCallback
            .getInstance();

    private DeviceManager mirDeviceManager;

    private TextView txtStatus;

    private Button btnFind;

    private Button btnStart;

    View btnInstructies;

    /**
     * Holds the newest discovery or connection spinner; find and connect each replace it, and
     * dismissDialog and onResume read it.
     */
    private ProgressDialog dialog;

    private Dialog battDialog;

    private TextView battText;
    /**
     * Set by the first refusal through the launcher or by the manager's location permission
     * callback; once true, onResume starts no search or reconnect and the refusal dialog is not
     * shown again, though the find button still searches.
     */
    private boolean denied = false;
    /**
     * Action waiting for the permission result; each ensurePermission call overwrites it, so the
     * launcher runs only the most recently requested action.
     */
    Runnable whenAllowed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zalsaren);
        locationPermission = new PermissionObtainer(this, LOCATION_PERMISSIONS,
                getString(R.string.spiro_act_loc_perm));

        ActionBar actionBar = getActionBar();
        if( actionBar != null) {
            actionBar.setTitle(R.string.devices);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        txtStatus = findViewById(R.id.txt_status);
        txtStatus.setText("");

        btnFind = findViewById(R.id.btnZoeken);
        btnFind.setOnClickListener(v -> find());

        btnStart = findViewById(R.id.btnStarten);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent();
                i.setClass(DeviceManagerActivity.this,
                        MirFvcTestActivity.class);
                startActivity(i);
                // Finishing takes this screen off the back stack, so going back from the test
                // screen does not return here.
                DeviceManagerActivity.this.finish();
            }
        });

        btnInstructies = this.findViewById(R.id.btn_instructies);
        btnInstructies.setBackground(null);
        btnInstructies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent();
                i.setClass(DeviceManagerActivity.this.getApplicationContext(),
                        Instructies.class);
                startActivity(i);
            }
        });

        battDialog = new Dialog(this, R.style.CustomDialogThemeSend);
        battDialog.setContentView(R.layout.sendresultdialog);
        battDialog.setCancelable(true);

        battText = battDialog.findViewById(R.id.textView8);

        // The battery warning reuses the send-result dialog layout, relabelling its send button as
        // the button that closes it.
        Button btnOk = battDialog.findViewById(R.id.btnSend);
        btnOk.setText("Ok");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                battDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is a singleton, so setting it on every resume attaches the same object
        // again.
        mirDeviceManager = DeviceManager.getInstance(getApplicationContext());
        mirDeviceManager.setDeviceManagerCallback(GzmDeviceManagerCallback.getInstance());

        // Registration succeeds only while no other listener holds the shared callback; onPause
        // releases it so the next resume can register again.
        gzmDeviceManagerCallback.registerCallback(this);
        final DeviceInfo lastDevice = mirDeviceManager.getLastConnectedDeviceInfo(this);
        // A search or connection whose spinner still shows, such as the one a permission grant
        // started just before this resume, is under way already.
        if (dialog != null && dialog.isShowing()) return;
        // A stored last device is reconnected directly, without discovery; otherwise a fresh
        // search starts.
        if (lastDevice!=null) {
            // Reconnect to device
            if(!denied) ensurePermission( () -> connect(lastDevice));
        } else {
            if(!denied) ensurePermission(this::find);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While nothing is registered, the shared callback logs and drops manager events instead
        // of passing them to this paused screen.
        gzmDeviceManagerCallback.unregisterCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // From Android S the launcher asks for the permissions, so results take the default path;
        // older versions hand them to locationPermission, whose obtain call comes from
        // accessCoarseLocationPermissionRequired.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires. The map holds one entry per requested permission and a
     * single refusal fails the whole request, e.g. scan and connect granted but location refused
     * shows the dialog.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                boolean allGranted = true;
                for(Map.Entry<String, Boolean> entry : result.entrySet()) {
                    if(entry.getValue()){
                        System.out.println("Permission granted for " + entry.getKey());
                    } else {
                        allGranted = false;
                        System.out.println("Permission denied for " + entry.getKey());
                    }
                }
                // Only the first refusal shows the dialog, and its only button closes the screen;
                // a full grant runs the stored action.
                if(!allGranted) {
                    if (!denied) {
                        denied = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.INFORMATION));
                        builder.setMessage(getString(R.string.spiro_act_loc_perm));
                        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> finish());
                        builder.setCancelable(false);
                        builder.create().show();
                    }
                }else if(whenAllowed != null) whenAllowed.run();
            });

    private void find() {
        System.out.println("Find being ran");
        ensurePermission(() -> {
            System.out.println("Starting discovery");
            mirDeviceManager.startDiscovery(this);
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
            dialog.setMessage(getString(R.string.spiro_act_discover));
            dialog.show();

            // Cancelling the spinner, or dismissDialog closing it when a device is found, stops
            // discovery through this listener.
            dialog.setOnDismissListener(dialogInterface -> mirDeviceManager.stopDiscovery());
        });
    }

    private void connect(final DeviceInfo deviceInfo) {
        System.out.println("Connect being ran");
        // The connect call runs on a new thread, while the spinner below is built on the UI
        // thread.
        new Thread(null, () -> ensurePermission(() -> {
            System.out.println("Starting to connect to: " + deviceInfo.getAddress());
            mirDeviceManager.connect(DeviceManagerActivity.this, deviceInfo);
        })).start();
        // This spinner has no dismiss listener, so closing it does not cancel the connection
        // attempt.
        runOnUiThread(() -> {
            dialog = new ProgressDialog(DeviceManagerActivity.this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(true);
            dialog.setMessage(getString(R.string.spiro_act_connect));
            dialog.show();
        });
    }

    /**
     * Checks each dialog for null and visibility, so calling it when neither is showing changes
     * nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(battDialog != null && battDialog.isShowing()) {
            battDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void deviceDiscovered(final DeviceInfo deviceInfo) {
        System.out.println("Device discovered");
        runOnUiThread(() -> {
            txtStatus.setText(getString(R.string.spiro_act_found_connect));
            dismissDialog();
        });

        // The dismissal above is queued before connect queues its spinner, so it closes the
        // discovery spinner, stopping discovery, and not the new connection spinner.
        connect(deviceInfo);
    }

    @Override
    public void deviceConnected(final Device device) {
        runOnUiThread(() -> {
            btnFind.setVisibility(View.GONE);
            btnStart.setVisibility(View.VISIBLE);
            txtStatus.setText(getString(R.string.spiro_act_connected_with, device.getDeviceInfo().getSerialNumber()));
            dismissDialog();

            int batLev = device.getBatteryLevel(getApplicationContext());
            // Warns only for levels 1 to 34, e.g. 20 shows the dialog while 0, negative values and
            // 35 or more do not.
            if (batLev> 0 && batLev < 35){
                battText.setText(getString(R.string.spiro_act_bat_low));
                battDialog.show();
            }
        });

    }

    @Override
    public void deviceDisconnected(final Device device) {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Undoes the connected layout so a new search can be started by hand.
                btnFind.setVisibility(View.VISIBLE);
                btnStart.setVisibility(View.GONE);
                btnInstructies.setVisibility(View.VISIBLE);
                Toast.makeText(DeviceManagerActivity.this, R.string.device_unplugged, Toast.LENGTH_SHORT).show();
                txtStatus.setText(getText(R.string.apparaat_losgekoppeld));
            }
        });
    }

    @Override
    public void deviceConnectionFailed(final DeviceInfo deviceInfo) {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                txtStatus.setText(getString(R.string.spiro_act_connection_failed));
                dismissDialog();
                Toast.makeText(DeviceManagerActivity.this, R.string.cannot_connect, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void bluetoothLowEnergieIsNotSupported() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissDialog();
                Toast.makeText(DeviceManagerActivity.this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                txtStatus.setText("");
            }
        });
    }

    @Override
    public void bluetoothIsPoweredOFF() {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissDialog();
                Toast.makeText(DeviceManagerActivity.this, R.string.bluetooth_off, Toast.LENGTH_SHORT).show();
                txtStatus.setText(getString(R.string.spiro_act_enable_bt));
            }
        });
    }

    @Override
    public void accessCoarseLocationPermissionRequired() {
        // The spinner is closed whether or not the permission is then requested.
        runOnUiThread(this::dismissDialog);
        // denied is set before asking, so later resumes skip the automatic search and reconnect
        // even after a grant. A grant restarts discovery without a spinner; a refusal shows a
        // dialog that closes the screen.
        if(!denied) {
            denied = true;
            System.out.println("Access coarse location permission required");
            locationPermission.obtain(
                    () -> mirDeviceManager.startDiscovery(this),
                    () -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.INFORMATION));
                        builder.setMessage(getString(R.string.spiro_act_loc_perm));
                        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> finish());
                        builder.setCancelable(false);
                        builder.create().show();
                    });
        }
    }

    private void ensurePermission(Runnable whenAllowed){
        System.out.println("Ensure permission being ran");
        this.whenAllowed = whenAllowed;
        // Below Android S nothing is checked here and the action runs at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            System.out.println("Newer phone");
            // If any of the three is missing, all three are requested together.
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                    ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
                System.out.println("Launching permissions request");
                requestPermissionLauncher.launch(permissions);
            }else{
                System.out.println("Starting scan");
                // With all three already granted, the action runs synchronously on the calling
                // thread, which for connect is its own background thread.
                whenAllowed.run();
            }
        } else {
            System.out.println("Starting scan");
            whenAllowed.run();
        }
    }
}
