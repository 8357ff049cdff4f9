/*
 * Runs device registration in four steps: credential entry, an optional two-factor check, a login
 * post that stores the session data, and a PIN that is chosen twice and then registered. The
 * submit button starts tfa.initiate on a worker thread, and TwoFactorAuthentication reports back
 * through the callback methods, which show one of four layouts through makeLayoutVisible. When no
 * code is needed, or one is typed in, continueRegistration posts device details and stores the
 * session token, shared secret and user app id. EnterCodeActivity is then opened twice through
 * onActivityResult, and continueLogin signs the PIN hash with the stored shared secret. The
 * progress dialog, the credential fields and userId are shared across these threads and callbacks,
 * so each step relies on an earlier one having filled them.
 */
package nl.melranex.apps.base.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

import nl.melranex.apps.base.communications.CommunicationsUtil;
import nl.melranex.apps.base.communications.Hash;
import nl.melranex.apps.base.communications.TwoFactorAuthentication;
import nl.melranex.apps.base.config.APP;
import nl.melranex.apps.base.constants.REQUEST_CODES;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.base.utils.Devices;
import nl.melranex.apps.spirogram.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own TwoFactorAuthentication callback, so every outcome of a two-factor request comes
 * back into one of the overridden methods below. Each of them posts its UI work through
 * runOnUiThread, so the UI work runs on the main thread whichever thread delivers the callback.
 */
public class Register extends BaseActivity implements TwoFactorAuthentication.TwoFactorAuthenticationCallback {


    /**
     * Credential inputs, read once on submit to build the 2FA header and read again on the worker
     * thread in continueRegistration, so the login uses whatever the fields hold at that moment.
     */
    private EditText username, password;
    /**
     * Shared progress dialog, shown before most network steps and dismissed by the callbacks or by
     * the finally blocks of the worker threads.
     */
    private ProgressDialog dialog;
    /**
     * Session token from a successful login response; it is also handed to Session.refresh.
     */
    private String Sessietoken;
    /**
     * HMAC key used by continueLogin; it is only assigned in continueRegistration, and the PIN
     * flow that leads to continueLogin only starts after that assignment.
     */
    private String SharedSecret;
    /**
     * The four alternative screens; makeLayoutVisible keeps exactly one of them visible at a time.
     */
    private View registerLayout, tfaCodeLayout, tfaSetupStep1Layout, tfaSetupStep2Layout;
    private TwoFactorAuthentication  tfa;
    private TextView tfaInstruction;
    /**
     * Set by needsSetup and setupStep1Completed, and read by the phone-number, setup-code and
     * setup-resend buttons, so those buttons depend on one of those callbacks having run first.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Created before super.onCreate with this activity as the callback target; no request is
        // sent until a button is pressed.
        tfa = new TwoFactorAuthentication(this);

        dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.register_reg));
        dialog.setMessage(getString(R.string.register_geduld));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        username = findViewById(R.id.usernameinput);
        password = findViewById(R.id.wachtwoordinput);

        // Each layout's widgets are looked up through its own parent below, because the code
        // layout and the second setup layout reuse the same child ids.
        registerLayout = findViewById(R.id.registerLayout);
        tfaCodeLayout = findViewById(R.id.tfaCodeLayout);
        tfaSetupStep1Layout = findViewById(R.id.tfaSetupStep1Layout);
        tfaSetupStep2Layout = findViewById(R.id.tfaSetupStep2Layout);
        tfaInstruction = findViewById(R.id.tfaInstruction);

        View registerSubmitButton = findViewById(R.id.verifieer_button);

        registerSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username2 = username.getText().toString();
                String password2 = password.getText().toString();


                // An empty username or password gives a toast and sends nothing; both fields must
                // be filled before tfa is touched.
                if (username2.isEmpty() || password2.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getText(R.string.please_fill_username_password), Toast.LENGTH_LONG).show();
                } else {
                    // The auth header has to be set before initiate runs, because initiate runs
                    // later on a separate thread and uses this header.
                    tfa.setAuthHeader(username2, password2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                    // The thread is created up front but only started when there is a connection;
                    // without one the dialog shown just before is dismissed again and a toast is
                    // shown.
                    Thread t = new Thread(null, new Runnable() {
                        @Override
                        public void run() {
                            // The answer arrives through one of the callbacks below, for example
                            // notNeeded, codeSent, needsSetup, coolingDown or invalidCredentials,
                            // which then pick the next layout.
                            tfa.initiate();
                        }});
                    if(CommunicationsUtil.hasInternet(Register.this))
                        t.start();
                    else {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Scoped to tfaCodeLayout so that it does not pick up the identically named input inside
        // tfaSetupStep2Layout.
        final EditText tfaCodeInput  = tfaCodeLayout.findViewById(R.id.tfaCodeInput);
        View tfaCodeSubmitButton = tfaCodeLayout.findViewById(R.id.tfaCodeSubmitButton);
        tfaCodeSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code becomes the _2fa_token query parameter; continueRegistration
                // shows the dialog and starts its own worker thread.
                continueRegistration(tfaCodeInput.getText().toString());
            }
        });


        final EditText phone = findViewById(R.id.tfaPhoneNumberInput);
        View submitButton = findViewById(R.id.tfaPhoneNumberSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is passed to tfa just before setupStep1, on the same worker
                // thread, so step 1 always uses the text the field holds now; setupStep1Completed
                // is the callback that moves on to the setup-code layout.
                Thread t = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        tfa.setPhoneNumber(phone.getText().toString());
                        tfa.setupStep1(userId);
                    }

                });
                if(CommunicationsUtil.hasInternet(Register.this))
                    t.start();
                else
                    Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
            }
        });

        // Same ids as in tfaCodeLayout, so the lookup is scoped to the second setup layout.
        final EditText setupCodeInput  = tfaSetupStep2Layout.findViewById(R.id.tfaCodeInput);
        View setupStep2CodeSubmitButton = tfaSetupStep2Layout.findViewById(R.id.tfaCodeSubmitButton);
        setupStep2CodeSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread t = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        // Uses the userId stored by the earlier needsSetup or setupStep1Completed
                        // callback; setupStep2Completed then asks the user to log in again.
                        tfa.setupStep2(userId, setupCodeInput.getText().toString());
                    }

                });
                if(CommunicationsUtil.hasInternet(Register.this))
                    t.start();
                else
                    Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
            }
        });

        // Resend repeats the first initiate with the auth header still held by tfa from the
        // original submit, so no credentials are read here.
        View tfaCodeResendButton = tfaCodeLayout.findViewById(R.id.tfaResendButton);
        tfaCodeResendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
                Thread t = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        tfa.initiate();
                    }});
                if(CommunicationsUtil.hasInternet(Register.this))
                    t.start();
                else {
                    dialog.dismiss();
                    Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Resending during setup repeats step 1 with the current phone field, so a corrected
        // number can be sent without going back.
        View setupResendButton = tfaSetupStep2Layout.findViewById(R.id.tfaResendButton);
        setupResendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread t = new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        tfa.setPhoneNumber(phone.getText().toString());
                        tfa.setupStep1(userId);
                    }

                });
                if(CommunicationsUtil.hasInternet(Register.this))
                    t.start();
                else
                    Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
            }

        });


    }

    /**
     * Posts the login with device details and, when tfaToken is not null, the two-factor code;
     * notNeeded passes null, so no token parameter is added. On success it stores the session data
     * and opens the first PIN entry.
     */
    private void continueRegistration(final String tfaToken) {
        dialog.show();
        Thread t = new Thread(null, new Runnable() {
            @Override
            public void run() {
                String username2 = username.getText().toString();
                String password2 = password.getText().toString();
                // The GCM_regid preference becomes DeviceID and falls back to an empty string when
                // it was never stored.
                String appId = Preferences.getStringPref(Register.this, "GCM_regid", "");
                String deviceName = Devices.getDeviceName();

                try {
                    if(CommunicationsUtil.hasInternet(Register.this)) {
                        // The login link carries the credentials itself; for example, code 123456
                        // appends &_2fa_token=123456 to it.
                        String uri = CommunicationsUtil.getInlogLink(username2, password2);
                        if(tfaToken != null) uri += "&_2fa_token=" + tfaToken;

                        JSONObject data = new JSONObject();
                        data.put("AppId", APP.APP_ID);
                        data.put("DeviceType", "ANDROID_FCM");
                        data.put("AppVersion", "2.3.4 286");
                        data.put("DeviceID", appId);
                        data.put("DeviceName", deviceName);
                        data.put("Imei", "BOGUS");
                        data.put("PhoneNumber", "BOGUS");

                        StringBuilder content = new StringBuilder();

                        // doPost fills content with the response body and returns the HTTP status;
                        // any status other than 200 ends in the server-error toast.
                        int responseCode = CommunicationsUtil.doPost(uri, data, content);
                        if(responseCode == HttpURLConnection.HTTP_OK) {
                            JSONObject result = new JSONObject(content.toString());
                            // A 200 response can still carry an Error key, in which case its text
                            // is put into the failure message and nothing is stored.
                            if (!result.has("Error")) {
                                // JSONObject.get throws JSONException when a key is missing, so a
                                // response without SessionToken, SharedSecret or UserAppID lands
                                // in the JSONException branch below and shows the
                                // invalid-credentials toast.
                                Sessietoken = result.get("SessionToken").toString();
                                Session.getInstance().refresh(Sessietoken);
                                SharedSecret = result.get("SharedSecret").toString();
                                // The shared secret is kept both in the field, which continueLogin
                                // signs with, and in preferences; UserAppID goes only to
                                // preferences, where continueLogin reads it back.
                                Preferences.setStringPref(Register.this, "sharedsecret", SharedSecret);
                                String UserAppId = result.get("UserAppID").toString();
                                Log.v("Pouce", "UserAppId=" + result.get("UserAppID").toString());
                                Preferences.setStringPref(Register.this, "userappid", UserAppId);

                                // Starts the first of the two PIN entries; onActivityResult picks
                                // up the CHOOSE_CODE result.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent();
                                        i.setClass(getApplicationContext(), EnterCodeActivity.class);
                                        i.putExtra("hint", getString(R.string.java_register_choose_pin));
                                        startActivityForResult(i, REQUEST_CODES.CHOOSE_CODE);
                                    }
                                });

                            } else {
                                final String errormessage = result.get("Error").toString();
                                Log.v("Pouce", result.get("Error").toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.register_reg_mislukt, errormessage), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.java_register_tfa_server_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    // An IOException from the post is reported to the user the same way as having
                    // no connection.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.java_register_invalid_credentials), Toast.LENGTH_LONG).show();
                        }
                    });

                } finally {
                    // Runs on every path, including the success path, so the dialog is gone by the
                    // time the PIN screen takes over.
                    dialog.dismiss();
                }
            }

        });
        t.start();
    }

    /**
     * Waits the given number of seconds and then retries initiate; the progress dialog is left
     * showing until the retried request produces its own callback.
     */
    @Override
    public void coolingDown(int seconds) {
        Log.d("register", "2fa cooling down, waiting for " + seconds + " seconds");
        // The timer needs the main looper; the initiation it ends with goes back to a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, seconds = 30 gives a 30000 ms countdown with 1000 ms ticks, and
                // initiate runs again once it ends.
                new CountDownTimer(seconds*1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // not used.
                    }
                    public void onFinish() {
                        new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                tfa.initiate();
                            }
                        }).start();
                    }
                }.start();
            }
        });
    }

    /**
     * Two-factor is not required, so registration continues straight away without a token.
     */
    @Override
    public void notNeeded() {
        dialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                continueRegistration(null);
            }
        });
    }

    /**
     * The hint from tfa is placed into the instruction text before the code-entry layout is shown.
     */
    @Override
    public void codeSent(TwoFactorAuthentication.ReceiverType receiverType, final String hint) {
        dialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tfaInstruction.setText(getString(R.string.java_register_tfa_verification_code_instructions, hint));
                makeLayoutVisible(tfaCodeLayout);
            }
        });
    }

    /**
     * Keeps the userId for the setup buttons before switching to the phone-number layout.
     */
    @Override
    public void needsSetup(String userId) {
        this.userId = userId;
        dialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeLayoutVisible(tfaSetupStep1Layout);
            }
        });
    }

    /**
     * Replaces userId with the value from step 1, since step 2 and the setup resend both read the
     * field.
     */
    @Override
    public void setupStep1Completed(String userId) {
        this.userId = userId;
        dialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeLayoutVisible(tfaSetupStep2Layout);
            }
        });
    }

    /**
     * Once setup is verified, the alert clears both credential fields and returns to the first
     * layout, so the user must submit again; that submit runs initiate, which now goes through the
     * code flow.
     */
    @Override
    public void setupStep2Completed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertbuilder = new AlertDialog.Builder(Register.this);
                alertbuilder.setTitle(getString(R.string.java_register_tfa_setup_verified_title));
                LinearLayout dialogLayout = new LinearLayout(Register.this);

                TextView text = new TextView(Register.this);
                text.setText(getString(R.string.java_register_tfa_setup_verified_body));
                EditText edit = new EditText(Register.this);
                dialogLayout.addView(text);
                dialogLayout.addView(edit);

                alertbuilder.setView(dialogLayout);
                alertbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Inside this listener, dialog is the DialogInterface parameter, not the
                    // progress dialog field.
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        username.setText("");
                        password.setText("");
                        makeLayoutVisible(registerLayout);
                    }
                });

                alertbuilder.show();
            }
        });
    }

    /**
     * Shows a modal alert rather than a toast, so the user has to acknowledge the wrong
     * credentials.
     */
    @Override
    public void invalidCredentials() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // At this point the local dialog declared further down is not yet in scope, so
                // this dismisses the progress dialog field; after the declaration below, the name
                // refers to the new alert.
                dialog.dismiss();
                androidx.appcompat.app.AlertDialog.Builder alertbuilder = new androidx.appcompat.app.AlertDialog.Builder(Register.this);
                alertbuilder.setTitle(getString(R.string.java_register_invalid_credentials_title));
                alertbuilder.setMessage(getString(R.string.java_register_invalid_credentials));
                alertbuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                androidx.appcompat.app.AlertDialog dialog = alertbuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Dismisses the progress dialog and reports a rejected phone number; the setup layout stays
     * visible so the number can be corrected.
     */
    @Override
    public void invalidPhoneNumber() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),  getString(R.string.java_register_tfa_invalid_phone_number), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The current layout stays visible, so a wrong code can simply be typed again.
     */
    @Override
    public void invalidCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),  getString(R.string.java_register_tfa_invalid_code), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the same message as invalidPhoneNumber, so the user cannot tell the two cases apart.
     */
    @Override
    public void nonMatchingPhoneNumber() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),  getString(R.string.java_register_tfa_invalid_phone_number), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismisses the progress dialog and shows the client-error message.
     */
    @Override
    public void clientError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),  getString(R.string.java_register_tfa_client_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Calls initiate directly on whatever thread delivered this callback, instead of starting a
     * new worker as the buttons do.
     */
    @Override
    public void setupAlreadyDone() {
        tfa.initiate();
    }

    /**
     * The json and responseCode are not shown; the user gets the same server-error message as for
     * a non-200 login.
     */
    @Override
    public void unspecifiedResponse(JSONObject json, int responseCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(),  getString(R.string.java_register_tfa_server_error), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Runs the two PIN rounds: CHOOSE_CODE takes the first entry and opens REPEAT_CODE with it as
     * code1, and REPEAT_CODE compares the two. Results other than RESULT_OK do nothing, which
     * leaves the user on the current layout.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Register","Return to activity with requestCode=" + requestCode + " and resultCode=" + resultCode);
        if (requestCode == REQUEST_CODES.CHOOSE_CODE) {
            if (resultCode == RESULT_OK) {

                String code = data.getStringExtra("code");
                Log.d("Register","First code received");
                Intent i = new Intent();
                i.setClass(getApplicationContext(), EnterCodeActivity.class);
                // code1 travels with the second entry because the REPEAT_CODE result is read for
                // both code1 and code.
                i.putExtra("code1", code);
                i.putExtra("hint", getString(R.string.java_register_confirm_pin));
                startActivityForResult(i, REQUEST_CODES.REPEAT_CODE);
            }

        }
        if (requestCode == REQUEST_CODES.REPEAT_CODE) {
            if (resultCode == RESULT_OK) {
                String code1 = data.getStringExtra("code1");
                String code = data.getStringExtra("code");
                Log.d("Register","First and second code received");
                // For example, 1234 and 1234 go on to continueLogin, while 1234 and 1243 give a
                // mismatch toast and restart the choice at CHOOSE_CODE.
                if(code1.equals(code)){
                    continueLogin(code1);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.java_register_pin_mismatch), Toast.LENGTH_LONG).show();
                    Intent i = new Intent();
                    i.setClass(getApplicationContext(), EnterCodeActivity.class);
                    i.putExtra("hint", getString(R.string.java_register_choose_pin));
                    startActivityForResult(i, REQUEST_CODES.CHOOSE_CODE);
                }
            }
        }

    }

    /**
     * Registers the confirmed PIN using the userappid preference and the SharedSecret field, both
     * set by continueRegistration. On success it marks the first run done, returns RESULT_OK and
     * closes the activity.
     */
    private void continueLogin(final String code) {
        dialog.show();
        Thread t = new Thread(null, new Runnable() {
            @Override
            public void run() {
                String userappId = Preferences.getStringPref(Register.this, "userappid", "");

                try {
                    if (CommunicationsUtil.hasInternet(Register.this)) {
                        //Generate Signature
                        String md5code = Hash.encodeMd5(code);
                        // Code and CodeVerify hold the same hash, so the signed string repeats it;
                        // with userappId 42 it reads md5 + "#" + md5 + "#42".
                        String stringToSign = md5code + "#" + md5code + "#" + userappId;
                        // HMAC-SHA256 keyed with the shared secret from the login response, so the
                        // server can check the request came from this registration.
                        String signature = Hash.encodeSha256_HMAC(SharedSecret, stringToSign);

                        JSONObject data = new JSONObject();
                        data.put("UserAppID", userappId);
                        data.put("Code", md5code);
                        data.put("CodeVerify", md5code);
                        data.put("Signature", signature);

                        StringBuilder content = new StringBuilder();
                        int responseCode = CommunicationsUtil.doPost("https://www.health-portal.example/gzm/appreg/code_reg", data, content);
                        if(responseCode == HttpURLConnection.HTTP_OK) {
                            Log.v("Pouce", content.toString());
                            JSONObject result = new JSONObject(content.toString());
                            // As with the login, a 200 response carrying an Error key counts as a
                            // failure and its text is shown.
                            if (!result.has("Error")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        Log.v("Pouce", "We are succesfully registered");
                                        // firsttime is set to 1 and the Session is invalidated
                                        // before finish, so the session opened during the login is
                                        // not kept.
                                        Preferences.setIntPref(Register.this, "firsttime", 1);
                                        setResult(RESULT_OK, getIntent());

                                        Session.getInstance().invalidate();
                                        finish();
                                    }
                                });


                            } else {
                                final String errormessage = result.get("Error").toString();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.register_reg_mislukt, errormessage), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getString(R.string.java_register_tfa_server_error), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getText(R.string.java_register_no_internet), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Also runs after a success; the success runnable dismisses the dialog a
                    // second time on the UI thread.
                    dialog.dismiss();
                }
            }

        });
        t.start();
    }

    /**
     * Hides all four layouts first, so whatever was visible before disappears; passing a view that
     * is not one of the four leaves only that view shown.
     */
    private void makeLayoutVisible(View layout) {
        for (View v: Arrays.asList(registerLayout, tfaCodeLayout, tfaSetupStep1Layout, tfaSetupStep2Layout))
            v.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }


}
