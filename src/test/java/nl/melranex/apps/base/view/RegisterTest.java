/*
 * Drives Register through sign-in, two-factor setup or verification, and PIN entry against the
 * portal. Before each test the portal is reset and a fresh Register is started. signIn fills the
 * credentials and presses verify, and submit enters a code in the given layout. enterPin types the
 * PIN on a real EnterCodeActivity and passes its result back to Register. The tests cover a
 * first-time two-factor setup ending in registration, a PIN the portal refuses, the resend
 * cool-down, and refused input.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.spirogram.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;

public class RegisterTest extends AppTest {
    private Register register;

    @Before
    public void openRegister() throws Exception {
        // Resetting first keeps registrations and codes of earlier tests from leaking in.
        Portal.reset();
        register = start(Register.class);
    }

    private void signIn(String username, String password) throws InterruptedException {
        ((EditText) register.findViewById(R.id.usernameinput)).setText(username);
        ((EditText) register.findViewById(R.id.wachtwoordinput)).setText(password);
        register.findViewById(R.id.verifieer_button).performClick();
    }

    /**
     * Each two-factor layout has its own code input and submit button, so they are looked up
     * inside the given layout.
     */
    private void submit(int layout, String code) {
        View shown = register.findViewById(layout);
        ((EditText) shown.findViewById(R.id.tfaCodeInput)).setText(code);
        shown.findViewById(R.id.tfaCodeSubmitButton).performClick();
    }

    private boolean shows(int layout) {
        return register.findViewById(layout).getVisibility() == View.VISIBLE;
    }

    /** Types the PIN on the code screen that Register opened, and hands Register its answer. */
    private void enterPin(String pin) {
        Intent asked = nextStarted();
        assertEquals(EnterCodeActivity.class.getName(), asked.getComponent().getClassName());
        EnterCodeActivity screen = start(EnterCodeActivity.class, asked).get();
        int[] keys = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
        // digit - '0' maps a character to its key, e.g. '3' to index 3 and so pin3.
        for (char digit : pin.toCharArray()) screen.findViewById(keys[digit - '0']).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Register receives the code screen's own result intent, as if that screen had returned
        // it.
        shadowOf(register).receiveResult(asked, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void anAccountWithoutTwoFactorSetUpGetsItAndIsRegisteredWithAConfirmedPin() throws Exception {
        signIn("pieter.jansen", "Molenwiek7");
        // This account has no two-factor setup, so sign-in leads to step 1, where a phone number
        // is asked for.
        waitFor(() -> shows(R.id.tfaSetupStep1Layout));
        ((EditText) register.findViewById(R.id.tfaPhoneNumberInput)).setText("+31687654321");
        register.findViewById(R.id.tfaPhoneNumberSubmitButton).performClick();
        waitFor(() -> shows(R.id.tfaSetupStep2Layout));
        // The code sent by SMS to that number completes step 2; confirming the dialog brings back
        // the sign-in layout.
        submit(R.id.tfaSetupStep2Layout, Portal.sms("+31687654321"));
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shows(R.id.registerLayout));

        signIn("pieter.jansen", "Molenwiek7");
        waitFor(() -> shows(R.id.tfaCodeLayout));
        // The instruction masks the number except the plus sign and the last two digits:
        // "+31687654321" becomes "+*********21".
        assertEquals(register.getString(R.string.java_register_tfa_verification_code_instructions, "+*********21"), text(register, R.id.tfaInstruction));
        submit(R.id.tfaCodeLayout, Portal.sms("+31687654321"));
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        // Each PIN is asked twice. The pair 12345 and 54321 gives the mismatch toast and a new
        // pair is asked. A matching pair finishes Register, sets "firsttime" to 1 and marks PinSet
        // on the portal.
        enterPin("12345");
        enterPin("54321");
        assertEquals(register.getString(R.string.java_register_pin_mismatch), ShadowToast.getTextOfLatestToast());
        enterPin("12345");
        enterPin("12345");
        waitFor(register::isFinishing);
        assertEquals(1, Preferences.getIntPref(app, "firsttime", 0));
        assertTrue(Portal.registrations("pieter.jansen").getJSONObject(0).getBoolean("PinSet"));
    }

    @Test
    public void aPinThePortalRefusesIsReported() throws Exception {
        signIn("sanne.bakker", "Grachten88");
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        // the portal no longer knows the app's registration when the PIN arrives
        Portal.reset();
        enterPin("12345");
        enterPin("12345");
        // The toast carries the portal's refusal text, and "firsttime" stays 0.
        waitFor(() -> register.getString(R.string.register_reg_mislukt, "Onbekende app-registratie").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Preferences.getIntPref(app, "firsttime", 0));
    }

    @Test
    public void theCoolDownRetriesTheInitiationAfterwards() throws Exception {
        signIn("anne.devries", "Tulpen2024");
        waitFor(() -> shows(R.id.tfaCodeLayout));
        String first = Portal.sms("+31612345678");
        // Resend is pressed right after the first code. The test lets 3 seconds pass both in real
        // time and on the main looper, then expects a new, different code to be sent.
        register.findViewById(R.id.tfaCodeLayout).findViewById(R.id.tfaResendButton).performClick();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> {
            try {
                return !Portal.sms("+31612345678").equals(first);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertNotEquals(first, Portal.sms("+31612345678"));
    }

    @Test
    public void emptyFieldsAndWrongCredentialsAreRefused() throws Exception {
        // Empty fields are refused with a toast; a wrong password gets an AppCompat dialog with
        // the invalid-credentials title.
        signIn("", "");
        assertEquals(register.getString(R.string.please_fill_username_password), ShadowToast.getTextOfLatestToast());
        signIn("sanne.bakker", "fout");
        waitFor(() -> dialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(text(dialog()).contains(register.getString(R.string.java_register_invalid_credentials_title)));
    }
}
