/*
 * Asks for a fixed set of runtime permissions on behalf of an activity and runs a caller's
 * callback when the answer arrives. obtain checks every permission. If any is missing,
 * requestPermissions stores the grant and failure callbacks under a fresh request code and asks
 * the system. The activity must forward its permission results to onRequestPermissionsResult,
 * which takes the callbacks out by that code and runs one of them.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class PermissionObtainer implements ActivityCompat.OnRequestPermissionsResultCallback {

    private final Activity activity;
    private final String[] permissions;
    /**
     * Keyed by request code; an entry is removed when its answer arrives.
     */
    private Map<Integer, Runnable> onGrants = new HashMap<>();
    private Map<Integer, Runnable> onFailures = new HashMap<>();
    private final String onFailure;
    /**
     * Static, so codes stay distinct across all instances in the process and each instance can
     * tell its own answers apart.
     */
    private static int requestNumber;

    public PermissionObtainer(Activity activity, String[] permissions, String onFailure) {
        this.activity = activity;
        this.permissions = permissions;
        this.onFailure = onFailure;
    }

    private static synchronized int nextRequestNumber() {
        return ++requestNumber;
    }

    private void requestPermissions(Runnable onGrant, Runnable onFailure) {
        final int requestCode = nextRequestNumber();
        onGrants.put(requestCode, onGrant);
        // A null failure callback is not stored, so a refusal then only shows the toast.
        if(onFailure != null) {
            onFailures.put(requestCode, onFailure);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);


    }

    public boolean obtain(Runnable onGrant, Runnable onFailure) {
        Log.d("Pouce", "Checking permissions " + permissions[0] + "...");
        boolean granted = true;
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        Log.d("Pouce", "Permissions " + granted);
        // When everything is already granted this returns true without running onGrant, so callers
        // must act on the return value.
        if (granted) {
            return true;
        }
        else {
            Log.d("Pouce", "Requesting permissions");
            requestPermissions(onGrant, onFailure);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable onGrant = onGrants.remove(requestCode);
        // Codes this instance did not issue are ignored, so an activity can forward every result
        // to it.
        if (onGrant == null) return;
        System.out.println("Grant results: " + grantResults);
        // An interrupted or cancelled request answers with no results, and grants nothing.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            System.out.println("Permission not granted");
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        Log.d("Pouce", "granted " + granted + " " + requestCode);
        // One refused permission makes the whole request a failure.
        if (!granted) {
            Toast.makeText(activity.getBaseContext(), onFailure, Toast.LENGTH_SHORT).show();
            Runnable onFailure = onFailures.remove(requestCode);
            if(onFailure != null) {
                onFailure.run();
            }
        }
        else {
            Log.d("Pouce", "Calling runnable!");
            onGrant.run();
        }
    }
}
