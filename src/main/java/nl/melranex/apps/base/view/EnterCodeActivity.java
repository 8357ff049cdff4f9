/*
 * Screen for entering a five-digit code. Ten digit buttons append to code, a read-only rating bar
 * shows how many digits are entered and undo removes the last one. At five digits the code goes
 * back in the "code" extra of the launching intent with RESULT_OK, and the screen closes. An
 * optional "hint" extra replaces the prompt text. A "login" extra shows a forgotten-PIN button
 * that sets two preference flags and starts registration again.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.spirogram.R;

/**
 * Invoerscherm voor een code
 */
public class EnterCodeActivity extends BaseActivity {

    /**
     * The digits typed so far, as text; its length stays between 0 and 5.
     */
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_code);

        code = "";

        String hint = getIntent().getStringExtra("hint");
        if (hint != null) {
            TextView text = findViewById(R.id.pinText);
            text.setText(hint);
        }

        // The position in this list is the digit that button enters, so the order must stay pin0
        // to pin9.
        List<Integer> ids = Arrays.asList(R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9);


        final RatingBar entered = findViewById(R.id.pinEntered);
        // Every touch is consumed, so the user can't change the rating; it only mirrors the code
        // length.
        entered.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        for (int i = 0; i < 10; i++) {
            final int digit = i;
            View button = findViewById(ids.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard stops a sixth digit, even from taps that arrive after finish. For
                    // example, pressing 1, 2, 3, 4 and 5 leaves "12345" and a rating of 5.
                    if (code.length() < 5) {
                        code += digit;
                        entered.setRating(code.length());
                    }
                    if (code.length() == 5) {
                        // The result reuses the launching intent, so its other extras travel back
                        // along with code.
                        getIntent().putExtra("code", code);
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                }
            });
        }

        View undo = findViewById(R.id.pinUndo);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (code.length() > 0) {
                    code = code.substring(0, code.length() - 1);
                    entered.setRating(code.length());
                }
            }
        });

        View btnForgotPinCode = findViewById(R.id.btnForgotPin);
        // The launching intent must carry extras; getExtras() returning null would throw here.
        if (getIntent().getExtras().get("login") != null) {
            btnForgotPinCode.setVisibility(View.VISIBLE);
            btnForgotPinCode.setEnabled(true);
            btnForgotPinCode.setOnClickListener(v -> {
                //Creating alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.FORGOTTEN_PIN_ALERT_TITLE));
                alertDialogBuilder.setMessage(getString(R.string.FORGOTTEN_PIN_ALERT_DESC));
                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.setPositiveButton(getString(R.string.register_again), (dialog, which) -> {
                    // Both flags are written before Register starts, so they are already stored
                    // when it runs.
                    Preferences.setIntPref(this, "firsttime", 0);
                    Preferences.setIntPref(this, "resetAccount", 1);
                    Intent i = new Intent();
                    i.setClass(this, Register.class);
                    startActivity(i);
                    finish();
                });

                alertDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

                alertDialogBuilder.show();
            });
        } else {
            btnForgotPinCode.setVisibility(View.INVISIBLE);
            btnForgotPinCode.setEnabled(false);
            btnForgotPinCode.setOnClickListener(v -> {
            });
        }

    }

}
