/*
 * Signs the user in with a code typed into EnterCodeActivity, which it starts at creation and
 * again after each failed try. On a background thread the code is hashed with MD5, then hashed
 * with SHA-256 together with the current 30-second time step and two stored prefs, and posted with
 * the user app id. A 200 reply without an "Error" key refreshes the session and returns RESULT_OK
 * to the caller. Failures count toward CONFIG.MAX_TRIES; after that the user must re-register or
 * accept a five-minute lock in LockLoginHelper.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Date;

import nl.melranex.apps.base.communications.CommunicationsUtil;
import nl.melranex.apps.base.communications.Hash;
import nl.melranex.apps.base.config.APP;
import nl.melranex.apps.base.config.CONFIG;
import nl.melranex.apps.base.constants.REQUEST_CODES;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.base.utils.LockLoginHelper;
import nl.melranex.apps.spirogram.R;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	/**
	 * Static, so it is shared across instances. It is created in continueVijfCijfers and dismissed
	 * in several places: in the UI callbacks and in the finally blocks of both worker threads.
	 */
	static ProgressDialog dialog;
	/**
	 * Counts failed tries for this instance only. It is reset to 0 only when the user picks the
	 * five-minute wait.
	 */
	private int numberOfTries = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Code entry opens at once, and only this first request passes a hint; retries go through
		// startEnterCodeActivityForResult without one.
		Intent i = new Intent();
		i.setClass(getApplicationContext(), EnterCodeActivity.class);
		i.putExtra("hint", getString(R.string.java_login_enter_code));
		i.putExtra("login", true);
		startActivityForResult(i, REQUEST_CODES.LOG_IN);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Login", "Return to activity with requestCode=" + requestCode
				+ " and resultCode=" + resultCode);
		if (requestCode == REQUEST_CODES.LOG_IN) {
			// When the code screen is cancelled, this activity finishes without setting a result,
			// so its caller receives the default RESULT_CANCELED.
			if (resultCode == Activity.RESULT_OK) {
				String code = data.getStringExtra("code");
				Log.d("Register", "Code received");
				continueVijfCijfers(code);
			} else {
				finish();
			}
		}
	}

	/**
	 * While a lock is active, the server is not contacted: the typed code is dropped and code
	 * entry reopens after the toast.
	 */
	private void continueVijfCijfers(final String code) {
		if (LockLoginHelper.isLocked()) {
			Toast toast = Toast.makeText(
					getApplicationContext(),
					getString(R.string.wait_five_minutes),
					Toast.LENGTH_LONG
			);
			toast.show();

			startEnterCodeActivityForResult();

			return;
		}

		dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.login_act_login));
		dialog.setMessage(getString(R.string.login_act_geduld));
		dialog.show();

		Thread registerThread = new Thread(null, new Runnable() {

			public void run() {
				String userAppId = Preferences.getStringPref(
						LoginActivity.this, "userappid", "");


				// Integer division gives the count of 30-second steps, e.g. 1,700,000,015,000 ms /
				// 30,000 = 56,666,667, so a hash built in one step differs from one built in the
				// next.
				long thirtySecondPeriod = System.currentTimeMillis() / (30 * 1000);
				String period = thirtySecondPeriod + "";

				Log.v("time", period + "");

				try {
					String userIdHash = Hash.encodeMd5(code);
					// The SHA-256 input is, in order: the MD5 of the code, the time step, the
					// "sharedsecret" pref and the "GCM_regid" pref.
					String idHash = Hash.encodeSha256(userIdHash + period
							+ Preferences.getStringPref(
									LoginActivity.this, "sharedsecret",
									"")
							+ Preferences.getStringPref(
									LoginActivity.this, "GCM_regid",
									""));

					JSONObject json = new JSONObject();

					json.put("UserAppID", userAppId);
					json.put("IDHash", idHash);

					StringBuilder result = new StringBuilder();
					int statusCode = CommunicationsUtil.doPost(
							"https://backend.example/api/appLogin",
							json,
							result
					);
					// Only status 200 reads the body. Any other status is handled like a wrong
					// code and counts as a try.
					if (statusCode == HttpURLConnection.HTTP_OK) {
						Log.i("Pouce", "Login response received");
						JSONObject resultObject = new JSONObject(
								result.toString());
						// A 200 reply containing "Error" counts as a wrong code. A success reply
						// without "SessionToken" makes get throw, so the catch block below handles
						// it without counting a try.
						if (!resultObject.has("Error")) {
							Session.getInstance().refresh(resultObject.get("SessionToken").toString());

							// Runs on its own thread, so this activity finishes without waiting
							// for that update.
							updateBackendAppInfo();

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
									Log.v("Pouce", "We are succesfully logged in");
									// Returns the intent this activity was started with, so the
									// caller gets its own extras back.
									setResult(Activity.RESULT_OK, getIntent());
									finish();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();

									numberOfTries++;

									// With a limit of 3, for example, the first failure sets the
									// count to 1 and the toast reports 2 tries left. The third
									// failure reaches 3 and shows the blocking dialog instead.
									if (numberOfTries < CONFIG.MAX_TRIES) {
										Toast toast = Toast.makeText(
												getApplicationContext(),
												getString(R.string.login_act_verkeerd, CONFIG.MAX_TRIES - numberOfTries),
												Toast.LENGTH_LONG
										);
										toast.show();

										startEnterCodeActivityForResult();

										return;
									} else {

										// Not cancelable, so the user must choose. Registering
										// again sets "firsttime" to 0 and "resetAccount" to 1
										// before opening Register and closing this screen.
										AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
										dialog.setTitle(getString(R.string.erroneous_attempt));
										dialog.setCancelable(false);
										dialog.setMessage(getString(R.string.login_act_te_vaak_verkeerd));
										dialog.setPositiveButton(getString(R.string.register_again), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Preferences.setIntPref(LoginActivity.this, "firsttime", 0);
												Preferences.setIntPref(LoginActivity.this, "resetAccount", 1);
												Intent intent = new Intent();
												intent.setClass(LoginActivity.this, Register.class);
												startActivity(intent);
												finish();
											}
										});

										dialog.setNegativeButton(getString(R.string.wait_five_minutes_button_text), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// Lock for 5 minutes
												LockLoginHelper.lockDate = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
												// The lock ends 300,000 ms from now. Resetting the
												// count gives the user the full number of tries once
												// the lock is over.
												numberOfTries = 0;

												startEnterCodeActivityForResult();
											}
										});

										dialog.show();
									}
								}
							});

						}
					} else {
						// A non-200 status goes through the same counting, toast and
						// lock-or-register steps as an "Error" reply.
						Log.d("result", statusCode + ": " + result);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();

								numberOfTries++;

								if (numberOfTries < CONFIG.MAX_TRIES) {
									Toast toast = Toast.makeText(
											getApplicationContext(),
											getString(R.string.login_act_verkeerd, CONFIG.MAX_TRIES - numberOfTries),
											Toast.LENGTH_LONG
									);
									toast.show();

									startEnterCodeActivityForResult();

									return;
								} else {

									AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
									dialog.setTitle(getString(R.string.erroneous_attempt));
									dialog.setCancelable(false);
									dialog.setMessage(getString(R.string.login_act_te_vaak_verkeerd));
									dialog.setPositiveButton(getString(R.string.register_again), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Preferences.setIntPref(LoginActivity.this, "firsttime", 0);
											Preferences.setIntPref(LoginActivity.this, "resetAccount", 1);
											Intent intent = new Intent();
											intent.setClass(LoginActivity.this, Register.class);
											startActivity(intent);
											finish();
										}
									});

									dialog.setNegativeButton(getString(R.string.wait_five_minutes_button_text), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// Lock for 5 minutes
											LockLoginHelper.lockDate = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
											numberOfTries = 0;

											startEnterCodeActivityForResult();
										}
									});

									dialog.show();
								}
							}
						});
					}
				} catch (Exception e) {
					// A network or JSON failure does not count against numberOfTries; the user is
					// simply asked for the code again.
					e.printStackTrace();
					// no answer, or one without a session token: say so and ask for the PIN again
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.login_act_mislukt), Toast.LENGTH_LONG).show();
							startEnterCodeActivityForResult();
						}
					});
				} finally {
					// Dismisses the progress dialog on every outcome, including the exception
					// path, whose handler does not dismiss it itself.
					dialog.dismiss();

				}
			}
		});
		registerThread.start();
	}

	/**
	 * Sends the app id, app version, push registration id and user app id to the backend on a
	 * separate thread. The outcome is only logged and never changes the login result.
	 */
	private void updateBackendAppInfo() {
		Thread updateThread = new Thread(null, () -> {

			try {
				System.out.println("Updating backend of new app info.");

				JSONObject json = new JSONObject();
				String userAppId = Preferences.getStringPref(
						LoginActivity.this, "userappid", "");
				String deviceId = Preferences.getStringPref(
						LoginActivity.this, "GCM_regid", "");
				json.put("AppId", APP.APP_ID);
				json.put("AppVersion", "2.3.4 286");
				json.put("DeviceID", deviceId);
				json.put("UserAppID", userAppId);


				StringBuilder responseData = new StringBuilder();

				int statusCode = CommunicationsUtil.doPost(
						"https://backend.example/api/appreg/update",
						json,
						responseData
				);

				if (statusCode == HttpURLConnection.HTTP_OK) {
					System.out.println("Good response 200 from server on updating app info");
				} else {
					Log.d("result", statusCode + ": " + responseData);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				dialog.dismiss();
			}
		});
		updateThread.start();
	}

	/**
	 * The result comes back to onActivityResult under LOG_IN, so each retry runs through
	 * continueVijfCijfers again, including the lock check.
	 */
	private void startEnterCodeActivityForResult() {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), EnterCodeActivity.class);
		i.putExtra("login", true);
		startActivityForResult(i, REQUEST_CODES.LOG_IN);
	}

}
