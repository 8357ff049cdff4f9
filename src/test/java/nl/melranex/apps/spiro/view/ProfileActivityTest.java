/*
 * Fills in and saves the patient profile through its form and checks the predicted reference
 * values shown for two patients, the parsing of the FVC target, and the refusal of invalid input.
 * fillIn drives every field, the date picker included, and presses save; references joins the six
 * reference fields into one string for comparison.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;

public class ProfileActivityTest extends AppTest {

    /**
     * The birth date is set age years and 3 more days back, so the patient is exactly age full
     * years old on any run date.
     */
    private void fillIn(ProfileActivity profile, int age, int height, int gender, int ethnicity) {
        ((EditText) profile.findViewById(R.id.name)).setText("Jan");
        profile.findViewById(R.id.birthdate).performClick();
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -age);
        birth.add(Calendar.DAY_OF_MONTH, -3);
        // The click on the birth date field must open a DatePickerDialog; its positive button sets
        // the date, and idle() lets the dialog's work run before the other fields are set.
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) profile.findViewById(R.id.height)).setText(String.valueOf(height));
        ((EditText) profile.findViewById(R.id.weight)).setText("70");
        ((Spinner) profile.findViewById(R.id.gender)).setSelection(gender);
        ((Spinner) profile.findViewById(R.id.ethnicity)).setSelection(ethnicity);
        profile.findViewById(R.id.save).performClick();
    }

    /**
     * Joins FVC, FEV1, FEV6, FEV1/FVC, FEF25-75 and PEF in that order, separated by spaces,
     * matching the expected strings below.
     */
    private static String references(ProfileActivity profile) {
        return text(profile, R.id.ref_FVC) + " " + text(profile, R.id.ref_fev1) + " " + text(profile, R.id.ref_fev6) + " "
                + text(profile, R.id.ref_FEV1_FVC) + " " + text(profile, R.id.ref_FEF2575) + " " + text(profile, R.id.ref_PEF);
    }

    @Test
    public void aSavedProfileShowsThePredictedValuesOfItsPatient() {
        ProfileActivity profile = start(ProfileActivity.class);
        // a woman of 30, African-American, 165 cm: NHANES III adult female rows, e.g. FVC
        // -0.3039 + 0.00536 * 30 - 0.000265 * 30^2 + 0.00013606 * 165^2 = 3.32 L
        fillIn(profile, 30, 165, 1, 1);
        // Saving shows a dialog whose first text line is the saved title, and sets patientStored
        // to 1.
        assertEquals(profile.getString(R.string.java_create_user_profile_saved_title), text(dialog()).split("\n")[0]);
        assertEquals(1, SpiroPreferences.getIntPref(app, "patientStored", -1));
        assertEquals("3.32 L 2.82 L 3.28 L 85% 3.28 L/s 420 L/m", references(profile));
        // a boy of 16, Caucasian, 170 cm: the young male rows, e.g. FVC
        // -0.2584 - 0.20415 * 16 + 0.010133 * 16^2 + 0.00018642 * 170^2 = 4.46 L
        fillIn(profile, 16, 170, 0, 0);
        // Saving a second profile replaces the first, so the reference values change to those of
        // the boy.
        assertEquals("4.46 L 3.82 L 4.45 L 84% 4.13 L/s 480 L/m", references(profile));
        // a target with a decimal comma is saved; a lone separator is refused and cleared
        ((EditText) profile.findViewById(R.id.target)).setText("3,5");
        profile.findViewById(R.id.save).performClick();
        // The decimal comma is accepted: "3,5" is stored as 3.5f under FVCTarget.
        assertEquals(3.5f, SpiroPreferences.getFloatPref(app, "FVCTarget", 0f), 0);
        ((EditText) profile.findViewById(R.id.target)).setText(".");
        profile.findViewById(R.id.save).performClick();
        assertEquals(profile.getString(R.string.emptyFieldsTitle), text(dialog()).split("\n")[0]);
        // A lone "." is refused with the empty-fields dialog and the target field is emptied.
        assertEquals("", text(profile, R.id.target));
    }

    @Test
    public void anInvalidProfileIsRefusedAndLeavingWithoutOneWarns() {
        ProfileActivity profile = start(ProfileActivity.class);
        // A height of 5 cm is refused: the height field is cleared and patientStored keeps its
        // missing default of -1.
        fillIn(profile, 30, 5, 0, 0);
        assertEquals(profile.getString(R.string.emptyFieldsTitle), text(dialog()).split("\n")[0]);
        assertEquals("", text(profile, R.id.height));
        assertEquals(-1, SpiroPreferences.getIntPref(app, "patientStored", -1));

        // Going back without a saved profile shows the profile-needed warning and the activity
        // does not finish.
        profile.onBackPressed();
        assertEquals(profile.getString(R.string.java_create_user_profile_needed_title), text(dialog()).split("\n")[0]);
        assertFalse(profile.isFinishing());
    }
}
