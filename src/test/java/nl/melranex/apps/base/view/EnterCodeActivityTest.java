/*
 * Tests the PIN screen. The hint comes from the intent, digits and undo are entered by clicking
 * its keys, and the finished code comes back as the result intent. The forgotten-PIN dialog clears
 * the registration preferences and moves on to Register.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;

public class EnterCodeActivityTest extends AppTest {

    @Test
    public void fiveDigitsWithAnUndoAreTheCode() {
        EnterCodeActivity screen = start(EnterCodeActivity.class, new Intent(app, EnterCodeActivity.class).putExtra("hint", "Kies een pincode")).get();
        assertEquals("Kies een pincode", text(screen, R.id.pinText));
        // Without the login extra, the forgotten-PIN button stays hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btnForgotPin).getVisibility());
        RatingBar stars = screen.findViewById(R.id.pinEntered);
        // 1, 2, undo, 3, 0 leaves 1, 3, 0, so three stars show.
        for (int key : new int[] {R.id.pin1, R.id.pin2, R.id.pinUndo, R.id.pin3, R.id.pin0}) screen.findViewById(key).performClick();
        assertEquals(3, stars.getRating(), 0);
        // Two more nines make five digits, which ends entry at once with RESULT_OK and code 13099.
        screen.findViewById(R.id.pin9).performClick();
        screen.findViewById(R.id.pin9).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("13099", shadowOf(screen).getResultIntent().getStringExtra("code"));
    }

    @Test
    public void aForgottenPinOffersToRegisterAgain() {
        // firsttime 1 marks a registered app; confirming the dialog must set it back to 0 and set
        // resetAccount to 1.
        Preferences.setIntPref(app, "firsttime", 1);
        EnterCodeActivity screen = start(EnterCodeActivity.class, new Intent(app, EnterCodeActivity.class).putExtra("login", true)).get();
        screen.findViewById(R.id.btnForgotPin).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that the work the confirmation queued has run before the
        // preferences are read.
        idle();
        assertEquals(0, Preferences.getIntPref(app, "firsttime", -1));
        assertEquals(1, Preferences.getIntPref(app, "resetAccount", 0));
        // Fails unless Register is among the activities the screen started.
        started(Register.class);
    }
}
