/*
 * Shows and edits the patient profile: name, birth date, height, weight, gender, ethnicity and an
 * optional FVC target, all kept in SpiroPreferences. onCreate fills the form from the stored
 * values once "patientStored" is 1 or more, and sets up keyboard flow: Next on the name opens the
 * birth date picker, which then focuses weight, and Next on height opens the ethnicity dropdown
 * and then the gender dropdown. Save checks the inputs, writes the preferences, marks the patient
 * as stored and shows predicted reference values from the Patient built from those preferences.
 * The back button and back key both check the stored flag before leaving.
 */
package nl.melranex.apps.spiro.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsaren.spirobanksmartsdk.Patient;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.melranex.apps.base.view.BaseActivity;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spirogram.R;

public class ProfileActivity extends BaseActivity
{
    /**
     * Set by Next on height and read and cleared by the ethnicity selection listener, so only the
     * selection that follows that Next goes on to open the gender dropdown.
     */
    boolean goingFromHeight = false; // whether is going to the gender dropdown from the height field

    /**
     * Holds the birth date for the whole screen: loaded from preferences in onCreate, changed by
     * the date picker, used as the picker's start date and saved from here rather than from the
     * button text.
     */
    Calendar cal = Calendar.getInstance();

    /**
     * Create and initialize the view
     */
    @Override
    protected void onCreate(final Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_create_user);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.patient_details);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        final DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(this);

        final Button buttonBirthdate = this.findViewById(R.id.birthdate);
        // Loaded before the stored check so the picker starts on the saved date; with no saved
        // value it falls back to 0 millis, the epoch.
        cal.setTimeInMillis(SpiroPreferences.getLongPref(this, "patientBirthdate", 0L));

        final EditText name = this.findViewById(R.id.name);
        final EditText height = this.findViewById(R.id.height);
        final EditText weight = this.findViewById(R.id.weight);
        final Spinner gender = this.findViewById(R.id.gender);
        final Spinner ethnicity = this.findViewById(R.id.ethnicity);
        final EditText target = this.findViewById(R.id.target);
        final View root = this.findViewById(R.id.root);

        final LinearLayout llTargetAndResults = this.findViewById(R.id.llTargetAndResults);
        // The reference values stay hidden until a stored profile exists or a save succeeds.
        llTargetAndResults.setVisibility(View.GONE);


        // read stored patient data from the preferences
        int patientStored = SpiroPreferences.getIntPref(this, "patientStored", -1);
        // The default -1 means no profile was ever saved; Save writes 1.
        if (patientStored >= 1)
        {
            name.setText(SpiroPreferences.getStringPref(this, "patientName", ""));
            buttonBirthdate.setText(dateFormat.format(cal.getTime()));
            height.setText(String.format(Locale.getDefault(), "%d", SpiroPreferences.getIntPref(this, "patientHeightCm", 0)));
            weight.setText(String.format(Locale.getDefault(), "%d", SpiroPreferences.getIntPref(this, "patientWeightKg", 0)));
            gender.setSelection(SpiroPreferences.getIntPref(this, "patientGender", 0));
            ethnicity.setSelection(SpiroPreferences.getIntPref(this, "patientEthnicity", 0));

            Patient patient = SpiroPreferences.getPatientPref(this);
            if (SpiroPreferences.hasPref(this, "FVCTarget"))
            {
                float fvcTarget = SpiroPreferences.getFloatPref(this, "FVCTarget", 0.0F);
                // A locale with a decimal comma would print 3.5 as "3,50"; the replace gives
                // "3.50", which the save parser also takes.
                target.setText(String.format(Locale.getDefault(), "%.02f", fvcTarget).replace(",", "."));
            } else
            {
                // With no saved target the field stays empty and shows the predicted FVC only as a
                // hint, so saving it unchanged keeps "no target".
                target.setHint(String.format(Locale.getDefault(), "%.02f", patient.getFvcPredicted_L()).replace(",", "."));
            }

            updateReferenceValues(SpiroPreferences.getPatientPref(this));
            llTargetAndResults.setVisibility(View.VISIBLE);
        }

        // The on-screen back goes through tryToGoBack, which also sets the activity result.
        this.findViewById(R.id.back).setOnClickListener(v -> tryToGoBack());


        // function for showing the birthday date picker dialog
        DatePickerDialog.OnDateSetListener picked = (DatePicker view, int year, int month, int day) ->
        {
            // DatePicker months are zero-based like Calendar's, so they pass straight through; the
            // time-of-day fields of cal are left as they were.
            cal.set(year, month, day);
            buttonBirthdate.setText(dateFormat.format(cal.getTime()));

            // focus on the next element on the form if a date has been selected
            weight.setFocusableInTouchMode(true);
            // requestFocusFromTouch only takes focus if the view is focusable in touch mode, hence
            // the line before it.
            weight.requestFocusFromTouch();

            // show the virtual keyboard, if any
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(weight, 0);
        };

        // birthday button/field
        buttonBirthdate.setOnClickListener((View v) -> onBirthdayPress(picked));

        // name input field
        name.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) ->
        {
            // Returning true for every action consumes it, so the default Next focus move to
            // height never happens.
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                // next should go to the next view, that is the birthdate, not the height
                runOnUiThread(() ->
                {
                    name.clearFocus();
                    buttonBirthdate.requestFocus();
                    onBirthdayPress(picked);
                });
            }
            return true;
        });

        // height input
        height.setOnEditorActionListener((v, actionId, event) ->
        {
            // move on to the dropdowns when using the keyboard
            if (actionId == EditorInfo.IME_ACTION_NEXT)
            {
                // Focus is moved off height first so the keyboard hides and the EditText does not
                // keep it while the dropdown opens.
                root.requestFocus();
                hideKeyboard();

                // open the ethnicity dropdown first
                goingFromHeight = true;
                ethnicity.requestFocus();
                ethnicity.performClick();
            }
            return true;
        });

        // when ethnicity is selected after height, open gender dropdown
        ethnicity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> v, View view, int position, long id)
            {
                // Without this flag, selections not made through the height Next would also open
                // the gender dropdown.
                if (goingFromHeight)
                {
                    goingFromHeight = false;
                    ethnicity.clearFocus();
                    runOnUiThread(() ->
                    {
                        gender.requestFocus();
                        gender.performClick();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> v)
            {
            }
        });

        // save button
        this.findViewById(R.id.save).setOnClickListener((v) ->
        {
            hideKeyboard();

            final String sName = name.getText().toString();
            final String sBirthDate = buttonBirthdate.getText().toString();
            final String sWeight = weight.getText().toString();
            final String sHeight = height.getText().toString();
            final String sTarget = target.getText().toString();

            boolean allInputsValid = true;

            // The 0 defaults fail the 10 to 1000 range below, so a field that won't parse is
            // cleared there as well.
            int iWeight = 0, iHeight = 0;
            try
            {
                iWeight = Integer.parseInt(sWeight);
            }
            catch (NumberFormatException e)
            {
                allInputsValid = false;
            }
            try
            {
                iHeight = Integer.parseInt(sHeight);
            }
            catch (NumberFormatException e)
            {
                allInputsValid = false;
            }
            // The target takes a decimal comma as well as a point; one that is no number is
            // cleared like the fields above.
            try
            {
                // The value is parsed only to check it here; it is parsed again when saved.
                if (!sTarget.isEmpty()) Float.parseFloat(sTarget.replace(",", "."));
            }
            catch (NumberFormatException e)
            {
                allInputsValid = false;
                target.setText("");
            }

            // Bounds are inclusive: 1000 passes, while 5 or 1001 fails and clears the field.
            if (iWeight < 10 || iWeight > 1000)
            {
                allInputsValid = false;
                weight.setText("");
            }
            if (iHeight < 10 || iHeight > 1000)
            {
                allInputsValid = false;
                height.setText("");
            }

            // The birth date is checked through the button text, not through cal.
            if (allInputsValid && !sName.isEmpty() && !sBirthDate.isEmpty())
            {
                // save to settings
                SpiroPreferences.setStringPref(this, "patientName", sName);
                SpiroPreferences.setLongPref(this, "patientBirthdate", cal.getTimeInMillis());
                SpiroPreferences.setIntPref(this, "patientEthnicity", ethnicity.getSelectedItemPosition());
                SpiroPreferences.setIntPref(this, "patientGender", gender.getSelectedItemPosition());

                // These parses cannot throw here, because allInputsValid means both already
                // parsed.
                SpiroPreferences.setIntPref(this, "patientWeightKg", Integer.parseInt(sWeight));
                SpiroPreferences.setIntPref(this, "patientHeightCm", Integer.parseInt(sHeight));

                if (sTarget.isEmpty())
                {
                    // Removing the key makes hasPref false on the next open, so the predicted FVC
                    // hint shows again.
                    SpiroPreferences.removePref(this, "FVCTarget");
                } else
                {
                    SpiroPreferences.setFloatPref(this, "FVCTarget", Float.parseFloat(sTarget.replace(",", ".")));
                }

                // mark the patient as stored
                SpiroPreferences.setIntPref(this, "patientStored", 1);
                final Patient patient = SpiroPreferences.getPatientPref(this);
                updateReferenceValues(patient);

                // show the predicted FVC as target hint
                target.setHint(String.format(Locale.getDefault(), "%.02f", patient.getFvcPredicted_L()).replace(",", "."));
                target.setVisibility(View.VISIBLE);
                llTargetAndResults.setVisibility(View.VISIBLE);

                // show alert for saving
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.java_create_user_profile_saved_title));
                builder.setMessage(getString(R.string.java_create_user_profile_saved_body));
                builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // A failed save hides the reference values even if a stored profile was shown, but
                // leaves the stored preferences as they were.
                llTargetAndResults.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.emptyFieldsTitle));
                builder.setMessage(getString(R.string.emptyFieldsBody));
                builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> dialog.dismiss());
                final AlertDialog alert = builder.create();
                alert.show();
            }

        });
    }

    /**
     * Action for when the hardware back button is pressed
     */
    @Override
    public void onBackPressed()
    {
        // Unlike tryToGoBack, with no stored profile this only shows the alert and stays, and it
        // never sets a result.
        int patientStored = SpiroPreferences.getIntPref(this, "patientStored", -1);
        if (patientStored < 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.java_create_user_profile_needed_title));
            builder.setMessage(getString(R.string.java_create_user_profile_needed_body));
            builder.setPositiveButton("Ok", (DialogInterface dialog, int which) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            finish();
        }
    }

    /**
     * If user taps outside an editText, hide the keyboard
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        View view = this.getCurrentFocus();
        if (view != null &&
                (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                view instanceof EditText &&
                !view.getClass().getName().startsWith("android.webkit."))
        {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinates of the view's parent. Example: a
            // view at left 20 placed at screen x 100 with a touch at raw x 90 gives 90 + 20 - 100
            // = 10, below left, so the touch is outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            // Only touches outside the focused EditText hide the keyboard; touches inside it keep
            // the keyboard.
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                hideKeyboard();
        }
        // The event is always passed on, so hiding the keyboard never swallows a touch.
        return super.dispatchTouchEvent(event);
    }

    //******************************************************** routines ************************************************************** */

    /**
     * Show the birthday date picker
     *
     * @param picked Action when a date has been picked
     */
    private void onBirthdayPress(DatePickerDialog.OnDateSetListener picked)
    {
        hideKeyboard();
        // Opens on the date held in cal, so reopening the picker shows the last pick or the saved
        // date.
        DatePickerDialog dialog = new DatePickerDialog(this, picked, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // Hidden again on show, since focus can change between the click and the dialog appearing.
        dialog.setOnShowListener((DialogInterface dialog1) -> hideKeyboard());
        dialog.show();
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With nothing focused a fresh View is used, so the call still has a view to take a window
        // token from.
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Try to go back to the previous screen. If the profile is not saved, show an alert first
     */
    private void tryToGoBack()
    {
        int patientStored = SpiroPreferences.getIntPref(this, "patientStored", -1);
        if (patientStored < 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.java_create_user_profile_needed_title));
            builder.setMessage(getString(R.string.java_create_user_profile_needed_body));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // The result is set to cancelled and the screen closes only after the user
                    // confirms the alert.
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            // With a stored profile the screen closes at once with RESULT_OK and the intent it was
            // started with.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }
    }

    private void updateReferenceValues(final Patient patient)
    {
        // The result rows are made visible only when the layout has them; the text views below are
        // filled in either way.
        if (this.findViewById(R.id.resultLayout1) != null)
        {
            this.findViewById(R.id.resultLayout1).setVisibility(View.VISIBLE);
            this.findViewById(R.id.resultLayout2).setVisibility(View.VISIBLE);
        }
        ((TextView) this.findViewById(R.id.ref_FVC)).setText(String.format(Locale.getDefault(), "%.02f L", patient.getFvcPredicted_L()));
        ((TextView) this.findViewById(R.id.ref_fev1)).setText(String.format(Locale.getDefault(), "%.02f L", patient.getFev1Predicted_L()));
        ((TextView) this.findViewById(R.id.ref_fev6)).setText(String.format(Locale.getDefault(), "%.02f L", patient.getFev6Predicted_L()));
        ((TextView) this.findViewById(R.id.ref_FEV1_FVC)).setText(String.format(Locale.getDefault(), "%s%%", (int) patient.getFev1_FvcPredicted_perc()));
        ((TextView) this.findViewById(R.id.ref_FEF2575)).setText(String.format(Locale.getDefault(), "%.02f L/s", patient.getFef2575Predicted_Ls()));
        ((TextView) this.findViewById(R.id.ref_PEF)).setText(String.format(Locale.getDefault(), "%s L/m", (int) patient.getPefPredicted_Lm()));
    }
}
