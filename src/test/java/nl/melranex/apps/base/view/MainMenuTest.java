/*
 * Checks the main menu's navigation and its location dialog. Without a stored patient the menu
 * sends the user to the profile screen. With a patient, each button opens its own screen, and the
 * login button depends on the "firsttime" preference. With location turned off, the menu explains
 * location at start, stores the choice and asks for fine location.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.spiro.view.DeviceManagerActivity;
import nl.melranex.apps.spiro.view.ProfileActivity;
import nl.melranex.apps.spiro.view.ResultsActivity;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends AppTest {

    @Test
    public void withoutAPatientTheProfileOpens() {
        start(MainMenuActivity.class);
        assertEquals(ProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        // A stored patient keeps the menu from going straight to the profile screen.
        storePatient(1970, 0, 1, 0, 0);
        MainMenuActivity menu = start(MainMenuActivity.class);
        // buttons and screens are paired by index. Each click must start the paired screen; the
        // login button opens Register while "firsttime" is not set.
        int[] buttons = {R.id.mainMenuDevices, R.id.mainMenuResults, R.id.mainMenuLogin, R.id.mainMenuLibrary, R.id.mainMenuHelpdesk, R.id.mainMenuProfile};
        Class<?>[] screens = {DeviceManagerActivity.class, ResultsActivity.class, Register.class, LibraryActivity.class, HelpdeskActivity.class, ProfileActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Once "firsttime" is 1, the same login button opens LoginActivity instead of Register.
        Preferences.setIntPref(app, "firsttime", 1);
        menu.findViewById(R.id.mainMenuLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theLocationDialogStoresTheChoiceAndAsksForLocation() {
        storePatient(1970, 0, 1, 0, 0);
        // With location mode off, the menu shows its location explanation when it starts.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        MainMenuActivity menu = start(MainMenuActivity.class);
        // Switching sharing on and confirming must set both preferences and then request fine
        // location.
        AlertDialog explanation = (AlertDialog) dialog();
        ((Switch) explanation.findViewById(R.id.sw_location)).setChecked(true);
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Preferences.getBoolPref(app, "key_share_location"));
        assertTrue(Preferences.getBoolPref(app, "key_showed_location_explanation_dialog"));
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // A denied request gives the permission toast and a dialog asking to turn location on; the
        // dialog text doubles as the failure message.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(menu.getString(R.string.spiro_act_loc_perm), ShadowToast.getTextOfLatestToast());
        assertTrue(text(dialog()), text(dialog()).contains(menu.getString(R.string.toggle_location_message)));
    }
}
