/*
 * Home screen that links each menu tile to its screen. On every resume it does three things in
 * order. If no patient is stored (the patientStored preference is below 1), it opens the profile.
 * Otherwise, until OK has been pressed once, it shows a location dialog. Then it shows the best
 * result of the latest FVC day against the patient's predicted values. The location path runs from
 * that dialog through checkLocationPermission, which asks for fine location through a
 * PermissionObtainer and, if sharing was chosen, continues to checkLocationMode and
 * showLocationDialog. Login answers come back through onActivityResult, which opens the dossier on
 * success.
 */
package nl.melranex.apps.base.view;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.Calendar;
import java.util.List;

import nl.melranex.apps.base.communications.NotificationHandler;
import nl.melranex.apps.base.constants.REQUEST_CODES;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.utils.DateTimeUtils;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spiro.view.DeviceManagerActivity;
import nl.melranex.apps.spiro.view.ProfileActivity;
import nl.melranex.apps.spiro.view.ResultsActivity;
import nl.melranex.apps.spirogram.R;

public class MainMenuActivity extends BaseActivity {

    DeviceManager deviceManager;
    String TAG = "MainMenuActivity";
    boolean firstRunActivity = true;
    /**
     * Created in onCreate. onRequestPermissionsResult passes every permission answer to it, and it
     * ignores request codes it did not issue.
     */
    private PermissionObtainer locationPermission;
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        NotificationHandler.shared.loadMessages(this);
        NotificationHandler.shared.requestMissedNotifications(this);
        // The string given here is shown as a toast when the user refuses the permission.
        locationPermission = new PermissionObtainer(this, LOCATION_PERMISSIONS, getString(R.string.spiro_act_loc_perm));
        deviceManager = DeviceManager.getInstance(this);

        findViewById(R.id.mainMenuDevices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainMenuActivity.this, DeviceManagerActivity.class);
                startActivity(intent);

            }
        });


        findViewById(R.id.mainMenuResults).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainMenuActivity.this, ResultsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.mainMenuLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                // A "firsttime" of 0, which is also the default when unset, opens registration.
                // Any other value opens login, whose result comes back to onActivityResult under
                // REQUEST_CODES.LOG_IN.
                if (Preferences.getIntPref(MainMenuActivity.this,"firsttime", 0) == 0) {
                    intent.setClass(MainMenuActivity.this, Register.class);
                    MainMenuActivity.this.startActivity(intent);
                }
                else {
                    intent.setClass(MainMenuActivity.this, LoginActivity.class);
                    MainMenuActivity.this.startActivityForResult(intent, REQUEST_CODES.LOG_IN);
                }
            }
        });

        findViewById(R.id.mainMenuLibrary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainMenuActivity.this, LibraryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.mainMenuHelpdesk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainMenuActivity.this, HelpdeskActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.mainMenuProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MainMenuActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An unset patientStored reads as -1, so a fresh install goes straight to the profile, and
        // the location dialog is held back until a patient is stored.
        if(SpiroPreferences.getIntPref(this, "patientStored", -1) < 1) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileActivity.class);
            startActivity(intent);
        } else if (!Preferences.getBoolPref(this, "key_showed_location_explanation_dialog")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so OK is the only way out, and OK is what records the choice and
            // sets the shown flag; leaving the screen any other way brings the dialog back on the
            // next resume.
            builder.setCancelable(false);
            View locationExplanationDialogView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_location_custom, null);
            Switch shareLocationSwitch = locationExplanationDialogView.findViewById(R.id.sw_location);
            builder.setView(locationExplanationDialogView);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The switch state is saved before checkLocationPermission runs, because that
                    // method reads key_share_location to decide whether to check the location
                    // mode.
                    Preferences.setBoolPref(MainMenuActivity.this, "key_share_location", shareLocationSwitch.isChecked());
                    Preferences.setBoolPref(MainMenuActivity.this, "key_showed_location_explanation_dialog", true);
                    MainMenuActivity.this.checkLocationPermission();
                }
            });
            builder.create().show();
        }

        // Runs on every resume whichever branch ran above, so the scores refresh when returning
        // from any screen.
        Result mostRecentBestResult = getBestMostRecentResult();

        // With no FVC results stored, the progress bars and score texts keep their layout values.
        if(mostRecentBestResult != null) {
            Patient p = SpiroPreferences.getPatientPref(this);
            // The measured FVC is truncated to a whole number before it is divided by the
            // predicted value, and the quotient is truncated again for both the bar and the text.
            int fvcPerc = (int) (mostRecentBestResult.getFvc().intValue() / p.getFvcPredicted_L());
            ((ProgressBar)findViewById(R.id.mainMenuFvcProgress)).setProgress(fvcPerc);
            ((TextView)findViewById(R.id.mainMenuFvcScore)).setText(
                    getString(R.string.java_main_menu_fvc_perc,
                            fvcPerc));

            // FEV1 is divided as it is; only the quotient is truncated.
            int fev1Perc = (int) (mostRecentBestResult.getFev1() / p.getFev1Predicted_L());
            ((ProgressBar)findViewById(R.id.mainMenuFev1Progress)).setProgress(fev1Perc);
            ((TextView)findViewById(R.id.mainMenuFev1Score)).setText(
                    getString(R.string.java_main_menu_fev1_perc,
                            fev1Perc));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this call PermissionObtainer never runs its grant or failure callback or shows
        // its toast.
        locationPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkLocationPermission() {
        // The grant callback does nothing, and with a null failure callback a refusal only shows
        // the toast.
        locationPermission.obtain(new Runnable() {
            @Override
            public void run() {
            }
        }, null);

        // Runs as soon as obtain returns, without waiting for the answer to the permission
        // request.
        if (Preferences.getBoolPref(this, "key_share_location")) {
            checkLocationMode();
        }
    }

    /**
     * LOCATION_MODE_OFF and LOCATION_MODE_SENSORS_ONLY both prompt the user to open location
     * settings; any other mode shows nothing. A missing setting is only logged.
     */
    private void checkLocationMode() {
        try {
            int mode = getLocationMode();
            Log.v(TAG, "-- Location Mode is: " + mode);
            // The cases are the Settings.Secure mode constants; sensors-only shows the change-mode
            // message, off shows the toggle-location message.
            switch (mode) {
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    showLocationDialog(getString(R.string.change_mode_message));
                    break;
                case Settings.Secure.LOCATION_MODE_OFF:
                    showLocationDialog(getString(R.string.toggle_location_message));
                    break;
                default:
                    break;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Uses the platform AlertDialog builder, not the AppCompat one used in onResume. OK opens the
     * system location settings, and there is no negative button.
     */
    private void showLocationDialog(String dialogText) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(dialogText);
        builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.show();
    }

    /**
     * Reads Settings.Secure.LOCATION_MODE as an int and throws when that setting does not exist.
     */
    public int getLocationMode() throws Settings.SettingNotFoundException {
        ContentResolver contentResolver = getContentResolver();
        return Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
    }

    /**
     * Takes the first FVC result as the most recent one, gathers the results for its date through
     * ResultsActivity.getResultsForDate, and returns the best of them from
     * ResultsActivity.getBestResult. Returns null when no FVC results are stored.
     */
    private Result getBestMostRecentResult() {
        Database db = Database.getInstance(this);
        // The cast relies on the spiro_scores table being a ResultsTable.
        ResultsTable rt = (ResultsTable)db.getTable("spiro_scores");
        List<Result> allFvcResults = rt.getResults(Device.TestType.Fvc);
        if(!allFvcResults.isEmpty()) {
            Result mostRecentResult = allFvcResults.get(0);

            Calendar mostRecentTime = Calendar.getInstance();
            mostRecentTime.setTime(mostRecentResult.getStartedAt());
            DateTimeUtils.asDate(mostRecentTime);
            List<Result> resultsForDate = ResultsActivity.getResultsForDate(mostRecentTime, allFvcResults);
            return ResultsActivity.getBestResult(resultsForDate);
        }
        return null;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(this.getClass().toString(), "Return from startActivityForResult with requestCode="+requestCode+" and resultCode="+resultCode);

        // Only a successful return from the login opens the dossier.
        if (requestCode == REQUEST_CODES.LOG_IN && resultCode == RESULT_OK) {

            Intent dossierIntent = new Intent();
            dossierIntent.setClass(this, DossierActivity.class);
            startActivity(dossierIntent);
        }
    }
}
