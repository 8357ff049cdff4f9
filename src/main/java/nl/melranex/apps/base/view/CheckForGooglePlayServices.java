/*
 * Gate screen that checks Google Play services when it is created and on every resume. If the
 * library offers an error dialog for the result, the dialog is shown; otherwise the user moves on
 * to the main menu and this screen finishes. The dialog field is static, so a dialog left over
 * from an earlier check is dismissed before a new one is made.
 */
package nl.melranex.apps.base.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

import nl.melranex.apps.base.constants.REQUEST_CODES;

public class CheckForGooglePlayServices extends BaseActivity {
    static Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkForGooglePlayServices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForGooglePlayServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one passed to getErrorDialog below.
        if (requestCode == REQUEST_CODES.CHECK_FOR_GOOGLE_PLAY_SERVICES && resultCode == RESULT_OK) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void checkForGooglePlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = googleAPI.getErrorDialog(this, result,
                REQUEST_CODES.CHECK_FOR_GOOGLE_PLAY_SERVICES);
        // No dialog for this result counts as a pass.
        if (dialog != null) {
            dialog.show();
        } else {
            Intent i = new Intent();
            i.setClass(this, MainMenuActivity.class);
            startActivity(i);
            finish();
        }
    }
}
