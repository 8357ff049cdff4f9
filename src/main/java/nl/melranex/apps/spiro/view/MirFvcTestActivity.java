/*
 * Runs an FVC test on the connected spirometer. onResume registers this activity with both shared
 * callback forwarders, may request one network location fix, and starts the test on the connected
 * device. Each flow packet feeds the Result, the six-second timer and the live percentage meter.
 * The final FVC results are scored, stored in spiro_scores and shown as a toast, and two seconds
 * later the screen moves to ResultsActivity. A disconnect, or a stop before any flow, sends the
 * user back to DeviceManagerActivity.
 */
package nl.melranex.apps.spiro.view;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.DeviceInfo;
import com.zalsaren.spirobanksmartsdk.DeviceManager;
import com.zalsaren.spirobanksmartsdk.Patient;
import com.zalsaren.spirobanksmartsdk.ResultsFvc;
import com.zalsaren.spirobanksmartsdk.ResultsPefFev1;

import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.Location;
import nl.melranex.apps.base.view.BaseActivity;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spirogram.R;

public class MirFvcTestActivity extends BaseActivity implements GzmDeviceManagerCallback.OnCallback, GzmDeviceCallback.OnCallback, LocationListener {
	private static final String TAG = "FVC test";
	/**
	 * Both forwarders are process-wide singletons. This activity gets their events only between
	 * registerCallback in onResume and unregisterCallback in onPause.
	 */
	private static final GzmDeviceManagerCallback managerCallback = GzmDeviceManagerCallback.getInstance();
	private static final GzmDeviceCallback deviceCallback = GzmDeviceCallback.getInstance();
	private float fvcTarget;
	/**
	 * Elapsed milliseconds on the time bar at the last packet with flow above 5.0, later passed to
	 * setScores.
	 */
	private int lastUpdatedMillis;

	LocationManager locationManager;

	private Database database;
	private DeviceManager deviceManager;
	private Patient patient;
	private VerticalSeekBar secProgress;
	private VerticalSeekBar actualProgress;
	private TextView actualValue;
	private ProgressBar progressBar;
	private Result result;
	/**
	 * A six-second window ticking every 100 ms, with progress shown as elapsed milliseconds: 4200
	 * ms left shows 1800. onFinish sets the full 6000 because the last tick can stop short of
	 * zero.
	 */
	CountDownTimer timer = new CountDownTimer(6000, 100) { //Seconds 6
		@Override
		public void onTick(final long millisUntilFinished) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					secProgress.setProgress(6000 - (int) millisUntilFinished);
				}
			});
		}

		@Override
		public void onFinish() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					secProgress.setProgress(6000);
				}
			});
		}
	};
	private Location mLocation = new Location();
	private Device.TestType testType = Device.TestType.Fvc;
	/**
	 * Set by the first flow packet; testStopped reacts only while this is still false.
	 */
	private boolean testStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_mir_fvc_test);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Test");
			actionBar.setDisplayShowTitleEnabled(true);
		}
		progressBar = findViewById(R.id.progressBarTest);
		actualValue = findViewById(R.id.actual_value);
		actualProgress = findViewById(R.id.actual_progressbar);
		actualProgress.setEnabled(false);
		secProgress = findViewById(R.id.time_progress);
		secProgress.setEnabled(false);

		database = Database.getInstance(this);

		patient = SpiroPreferences.getPatientPref(this);
		final float fvcPredicted = (float) patient.getFvcPredicted_L();
		// FVCTarget defaults to the predicted value, which makes the difficulty 100.
		fvcTarget = SpiroPreferences.getFloatPref(this, "FVCTarget", fvcPredicted);
		// Target as a rounded percentage of the predicted value, at least 1. A target of 3.0 with
		// a predicted value of 4.0 gives 75, and a target of 0 gives 1.
		int difficulty = Math.max(1, Math.round((fvcTarget * 100 / fvcPredicted)));
		patient.difficultyLevel = difficulty;
		Log.v(TAG, "Difficulty="+difficulty);
	}

	@Override
	protected void onResume() {
		super.onResume();

		managerCallback.registerCallback(this);
		deviceCallback.registerCallback(this);

		deviceManager = DeviceManager.getInstance(this);

		deviceManager.setDeviceManagerCallback(managerCallback);

		// The location is optional and requested once per resume. resultsUpdated stores whatever
		// mLocation holds when the results arrive.
		if (Preferences.getBoolPref(this, "key_share_location"))
			requestLocationUpdate();

		start();
		reset();

	}

	private void requestLocationUpdate() {
		try {
			locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
			if (locationManager != null) {
				// Asks for one network-provider fix, delivered to onLocationChanged. The catch
				// covers missing location permission.
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

    @Override
	public void onLocationChanged(final android.location.Location location) {
		Log.v(TAG, "--  Location OnLocationChange is: " + location);
		if (location != null) {
			Log.v(TAG, "-- Location is: " + location.getLatitude() + " , " + location.getLongitude());
			// Writes into the same object already handed to Result in start, so a late fix still
			// reaches the stored result.
			mLocation.setLatitude(location.getLatitude());
			mLocation.setLongitude(location.getLongitude());
		}
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	private void start() {
		// Only start a test when a device is connected
		final Device device = deviceManager.getDeviceConnected();
		if (device != null) {
			// Creates a new Result with the test type, the device's volume step and the shared
			// mLocation. With no connected device, nothing starts and result stays unset.
			result = new Result(testType, device.getVolumeStep(), mLocation);
			Log.v(TAG, "Connected device=" + device.toString());

			// The callback is set before startTest, so the earliest device events reach
			// deviceCallback.
			device.setDeviceCallback(deviceCallback);
			Log.v(TAG, "Started test " + testType);
			device.startTest(this, testType);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		managerCallback.unregisterCallback(this);
		deviceCallback.unregisterCallback(this);
		// a fix still awaited is asked for again on resume
		if (locationManager != null) locationManager.removeUpdates(this);
	}

	private void reset() {
		actualValue.setText("0");
		actualProgress.setProgress(0);
		secProgress.setProgress(0);
		lastUpdatedMillis = 0;
	}

	@Override
	public void deviceDiscovered(final DeviceInfo deviceInfo) {

	}

	@Override
	public void bluetoothLowEnergieIsNotSupported() {

	}

	@Override
	public void bluetoothIsPoweredOFF() {

	}

	@Override
	public void deviceConnected(final Device device) {
	}

	@Override
	public void deviceDisconnected(final Device device) {
		// No dialog is shown once the activity is finishing, for example after the hand-off to
		// results.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog.Builder builder = new AlertDialog.Builder(MirFvcTestActivity.this);
					builder.setMessage(R.string.device_unplugged).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int id) {
									final Intent intent = new Intent();
									intent.setClass(MirFvcTestActivity.this, DeviceManagerActivity.class);
									startActivity(intent);
									finish();
								}
							});
					builder.show();
				}
			});
		}
	}

	@Override
	public void deviceConnectionFailed(final DeviceInfo deviceInfo) {
	}

	@Override
	public void flowUpdated(final Device device, final float flow, final int volume, final boolean isFirstPackage) {
		// Only the first packet starts the timer; later packets only update the meters.
		if(isFirstPackage) {
			testStarted=true;
			Log.d("FVC test", "isFirstPackage=true, starting timer...");
			timer.start();
		}
		// A packet at 3400 ms with flow 6 sets 3400; a later packet with flow 2 leaves it
		// unchanged.
		if (flow > 5.0F)
			lastUpdatedMillis = secProgress.getProgress();
		result.addDataPoint(flow);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				float actualPercentage = patient.actualPercentageOfTargetWithFlow(flow, volume, isFirstPackage);
				Log.d("FVC test", "Actual percentage="+actualPercentage);
				actualValue.setText(""+actualPercentage);
				// The int cast truncates the percentage: 87.6 shows as 87.
				actualProgress.setProgress((int) actualPercentage);
			}
		});
	}

	@Override
	public void resultsUpdated(final ResultsPefFev1 resultsPefFev1) {
		// This screen starts only Fvc tests, and a PEF/FEV1 result throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void resultsUpdated(final ResultsFvc fvc) {
		// The Result gets its scores, target, patient and location, and is stored before the UI
		// reacts.
		result.setScores(fvc, lastUpdatedMillis);
		result.setFvcTarget(fvcTarget);
		result.setPatient(patient);
		Log.v(TAG, "-- Location is updated in resultsUpdated!!! " + mLocation.getLongitude() + " " + mLocation.getLatitude());
		result.setLocation(mLocation);
		((ResultsTable) database.getTable("spiro_scores")).storeResult(result);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Toast toast = Toast.makeText(MirFvcTestActivity.this, result.getQualityMessage(MirFvcTestActivity.this), Toast.LENGTH_LONG);
				toast.show();
				if (result.getQualityMessageCode() == 4) {//Congratulations
					ImageView star = findViewById(R.id.starView);
					Animation animation = AnimationUtils.loadAnimation(MirFvcTestActivity.this, R.anim.zoomin);
					star.startAnimation(animation);
					star.setVisibility(View.VISIBLE);

					hideMeterDisplay();
				}

				// Wait for 2 secs to give time for Toast to be shown.
				// TODO Wait for toast ends.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final Intent intent = new Intent();
						intent.setClass(MirFvcTestActivity.this, ResultsActivity.class);
						startActivity(intent);
						finish();
					}
				}, 2000);
			}
		});
	}

	private void hideMeterDisplay() {
		findViewById(R.id.actual_text).setVisibility(View.GONE);
		findViewById(R.id.actual_progressbar).setVisibility(View.GONE);
		findViewById(R.id.time_progress).setVisibility(View.GONE);
		findViewById(R.id.actual_value).setVisibility(View.GONE);
		findViewById(R.id.txt_tip).setVisibility(View.GONE);
		findViewById(R.id.seconds_text).setVisibility(View.GONE);
		findViewById(R.id.bar).setVisibility(View.GONE);
		findViewById(R.id.tv_target).setVisibility(View.GONE);
	}

	@Override
	public void testRestarted(final Device device) {
		// Clears the meters and lastUpdatedMillis through reset.
		reset();
	}

	@Override
	public void testStopped(final Device device) {
		// A stop before any flow packet means no breath was recorded. Later stops are left to
		// resultsUpdated.
		if (!testStarted) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MirFvcTestActivity.this);
					builder.setMessage(getString(R.string.test_stopped_message));
					builder.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							final Intent intent = new Intent();
							intent.setClass(MirFvcTestActivity.this, DeviceManagerActivity.class);
							startActivity(intent);
							dialog.dismiss();
							finish();
						}
					});
					builder.show();
				}
			});
		}
	}

	@Override
	public void accessCoarseLocationPermissionRequired() {

	}
}
