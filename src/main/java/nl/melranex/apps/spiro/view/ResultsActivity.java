/*
 * Shows spirometry FVC results, lets the user rate symptoms and add a note, and uploads results
 * that are not yet submitted. In list mode onCreate loads all FVC results. It shows the first one
 * in full through displayResult and the rest as tappable rows through displayResults. Tapping a
 * row restarts this activity in detail mode, using that result's start time as its id. Rating and
 * note edits are written to the results table as they happen. The send button logs the user in
 * first, opens the dossier, or runs send(), which uploads on a worker thread through
 * fetchExternalIdFromGzm and sendResultToGzm and then offers the dossier.
 */
package nl.melranex.apps.spiro.view;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.Patient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.melranex.apps.base.communications.CommunicationsUtil;
import nl.melranex.apps.base.constants.REQUEST_CODES;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.base.view.BaseActivity;
import nl.melranex.apps.base.view.DossierActivity;
import nl.melranex.apps.base.view.LoginActivity;
import nl.melranex.apps.base.view.Register;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spirogram.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsActivity extends BaseActivity {

    /**
     * Shared database instance, used here only to look up the "spiro_scores" table.
     */
    private Database database;
    /**
     * Assigned only in list mode, where the send button's listener checks it before any upload.
     */
    private Session session;
    /**
     * Patient preferences that supply the predicted FVC and FEV1 values; measured values are
     * divided by these to get percentages.
     */
    private Patient patient;
    private ResultsTable table;
    /**
     * FVC results as loaded from the table. They are reloaded after login and read by the worker
     * thread in send() to pick out the unsubmitted ones.
     */
    private List<Result> results;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.resultaten);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        database = Database.getInstance(this);
        patient = SpiroPreferences.getPatientPref(this);
        table = (ResultsTable) database.getTable("spiro_scores");

        // Detail mode is set by the row click listeners in displayResults; it shows a single
        // result and hides the send button.
        boolean isDetailView = getIntent().getBooleanExtra("isDetailView", false);
        boolean allSubmitted = false;

        if(!isDetailView) {
            results = table.getResults(Device.TestType.Fvc);
            // Starts true, so an empty list also counts as all submitted, which relabels the
            // button and makes it open the dossier.
            allSubmitted = true;

            for (Result r : results) {
                if (!r.isSubmitted()) {
                    allSubmitted = false;
                    break;
                }
            }
            if (allSubmitted) {
                TextView label = findViewById(R.id.sendButtonText);
                label.setText(R.string.xml_main_menu_view_signin);
            }

            // The rating groups are enabled before displayResults runs because displayResult
            // disables them again when the shown result is already submitted; reversing the order
            // would re-enable them.
            if (results.size() > 0) {
                setRatingEnabled(findViewById(R.id.scoreBreath), true);
                setRatingEnabled(findViewById(R.id.scoreCough), true);
                setRatingEnabled(findViewById(R.id.scoreSqueak), true);
                setRatingEnabled(findViewById(R.id.scoreChest), true);
                setRatingEnabled(findViewById(R.id.scoreSputum), true);
                setRatingEnabled(findViewById(R.id.scoreAcid), true);

                displayResults();
            }
            session = Session.getInstance();

            // The flag is captured once here. A successful send() relabels the button but does not
            // change this flag, so a later press calls send() again, which then finds nothing to
            // submit.
            final boolean finalAllSubmitted = allSubmitted;
            findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An invalid session goes through registerOrLogin. After a login,
                    // onActivityResult repeats the submitted check instead of this listener.
                    if (!session.isValid()) {
                        registerOrLogin();
                    } else {
                        if (finalAllSubmitted) {
                            toDossier();
                        } else {
                            send();
                        }
                    }
                }
            });
        } else {
            // The id is a result's start time in milliseconds, as put by displayResults, and is 0
            // when the extra is absent. displayResult does nothing for a null result.
            long resultId = getIntent().getLongExtra("resultId", 0);
            Result result = table.getResult(resultId);
            displayResult(result);
            findViewById(R.id.btnSend).setVisibility(View.GONE);

        }
    }


    /**
     * Enables or disables each direct child of the group rather than the group itself.
     */
    private void setRatingEnabled(RadioGroup group, boolean enabled) {
        for (int j = 0; j < group.getChildCount(); j++) {
            View v = group.getChildAt(j);
            v.setEnabled(enabled);
        }
    }


    /**
     * A "firsttime" preference of 0 opens registration, which returns no result. Otherwise login
     * starts with REQUEST_CODES.LOG_IN, which is the only code onActivityResult acts on.
     */
    private void registerOrLogin() {

        if (Preferences.getIntPref(this, "firsttime", 0) == 0) {
            Intent intent = new Intent();
            intent.setClass(this, Register.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODES.LOG_IN);
        }
    }


    /**
     * Passes the stored "sharedsecret" preference, or an empty string if it is unset, to
     * DossierActivity and finishes this activity so Back does not return to the results.
     */
    private void toDossier() {
        Intent intent = new Intent();
        intent.putExtra("sharedsecret", SpiroPreferences.getStringPref(this, "sharedsecret", ""));
        intent.setClass(this.getApplicationContext(), DossierActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful login started by registerOrLogin is acted on; cancelled logins and
        // other request codes are ignored.
        if (requestCode != REQUEST_CODES.LOG_IN || resultCode != RESULT_OK) {
            return;
        }

        boolean doTransmit = true;

        // Reloads the results so that the check below and send() see the current submitted flags.
        // doTransmit stays true only when every result is already submitted, or the list is empty,
        // and that leads to the dossier instead of an upload.
        results = table.getResults(Device.TestType.Fvc);
        for (Result result : results) {
            if (!result.isSubmitted()) {
                doTransmit = false;
                break;
            }
        }

        if (doTransmit) {
            toDossier();
        } else {
            send();
        }
    }


    /**
     * Needs a non-empty results list, which onCreate guarantees by calling this only when size >
     * 0. The first entry fills the top panel through displayResult. Each later entry gets a date
     * header and a value row appended to resultsList, header first.
     */
    private void displayResults() {
        LinearLayout resultsList = findViewById(R.id.resultsList);

        Result mostRecentResult = results.get(0);
        displayResult(mostRecentResult);

        for (final Result result : results.subList(1, results.size())) {
            Log.v("result", results.toString());
            // The row below shows getFvc divided by 100 with an L unit, so the value is in
            // hundredths of a liter. Dividing it by the predicted liters therefore gives a
            // percentage: 350 / 4.0 = 87.5, shown as 87%.
            double fvc = result.getFvc().intValue() / patient.getFvcPredicted_L();

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            LinearLayout resultItem = (LinearLayout) layoutInflater.inflate(R.layout.result_list_item, null);
            LinearLayout dateView = (LinearLayout) layoutInflater.inflate(R.layout.result_date_header, null);
            // The header and the row open the same detail view. The id passed is the start time in
            // milliseconds, which onCreate hands to table.getResult.
            resultItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ResultsActivity.this.getApplicationContext(), ResultsActivity.class);
                    intent.putExtra("isDetailView", true);
                    intent.putExtra("resultId", result.getStartedAt().getTime());
                    startActivity(intent);
                }
            });

            dateView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ResultsActivity.this.getApplicationContext(), ResultsActivity.class);
                    intent.putExtra("isDetailView", true);
                    intent.putExtra("resultId", result.getStartedAt().getTime());
                    startActivity(intent);
                }
            });

            ((TextView) dateView.findViewById(R.id.txt_date)).setText(
                    DateUtils.formatDateTime(this, result.getStartedAt().getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
            ((TextView) dateView.findViewById(R.id.txt_tip)).setText(result.getQualityMessage(this));
            ((TextView) dateView.findViewById(R.id.txt_score)).setText(
                    String.valueOf(result.calculateFvcQualityControlGrade()));

            ((TextView) resultItem.findViewById(R.id.val_FVC)).setText(String.format("%sL", result.getFvc().intValue() / 100.));
            ((TextView) resultItem.findViewById(R.id.val_ref_FVC)).setText(String.format("%d%%", (int) fvc));

            resultsList.addView(dateView);
            resultsList.addView(resultItem);
        }
    }


    /**
     * Fills the top panel with one result and wires the rating groups and the note to write edits
     * back to the table. A null result leaves the panel unchanged.
     */
    private void displayResult(final Result result) {
        if (result == null) {
            return;
        }

        String qualityControl = String.valueOf(result.calculateFvcQualityControlGrade());
        Log.v("Quality control grade", qualityControl);

        ((TextView) findViewById(R.id.txt_kwaliteit)).setText(qualityControl);

        ((TextView) findViewById(R.id.resultDate)).setText(
                DateUtils.formatDateTime(this, result.getStartedAt().getTime(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));

        // This is the same percentage as in displayResults. The int cast truncates, so 87.5
        // becomes 87 for both the label and the progress bar.
        double fvc = result.getFvc().intValue() / patient.getFvcPredicted_L();
        TextView tvScoreFvc = findViewById(R.id.scoreFvc);
        tvScoreFvc.setText((int) fvc + "%");
        ProgressBar progressFvc = findViewById(R.id.progressFvc);
        progressFvc.setProgress((int)fvc);

        // FEV1 is divided by its own predicted value and shown the same way.
        double fev1 = result.getFev1() / patient.getFev1Predicted_L();
        TextView tvScoreFev1 = findViewById(R.id.score_fev1);
        tvScoreFev1.setText((int) fev1 + "%");
        ProgressBar progressFev1 = findViewById(R.id.progressFEV1);
        progressFev1.setProgress((int)fev1);

        final RadioGroup breath = findViewById(R.id.scoreBreath);
        final RadioGroup cough = findViewById(R.id.scoreCough);
        final RadioGroup squeak = findViewById(R.id.scoreSqueak);
        final RadioGroup chest = findViewById(R.id.scoreChest);
        final RadioGroup sputum = findViewById(R.id.scoreSputum);
        final RadioGroup acid = findViewById(R.id.scoreAcid);


        // The initial checks are set before the listeners below are attached, so loading a result
        // does not trigger updateRemarks. A stored rating outside 1..3 checks ratingNone.
        breath.check(convertRatingToId((int) result.getBuitenAdem()));
        cough.check(convertRatingToId((int) result.getHoesten()));
        squeak.check(convertRatingToId((int) result.getPiepen()));
        chest.check(convertRatingToId((int) result.getPijnOpBorst()));
        sputum.check(convertRatingToId((int) result.getSputum()));
        acid.check(convertRatingToId((int) result.getMaagzuur()));


        // Each change in a group stores the 0..3 rating on the result and saves all of its remarks
        // through updateRemarks.
        breath.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setBuitenAdem(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        cough.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setHoesten(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        squeak.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setPiepen(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        chest.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setPijnOpBorst(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        sputum.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setSputum(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        acid.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                result.setMaagzuur(convertIdToRating(checkedId));
                table.updateRemarks(result);
            }
        });

        EditText note = findViewById(R.id.note);
        // The text is set before the watcher is added, for the same reason as the ratings. After
        // that, every edit, each keystroke included, saves the note.
        note.setText(result.getNote());

        note.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                result.setNote(s.toString());
                table.updateRemarks(result);
            }
        });

        // Submitted results become read-only: the ratings and the note are disabled, although
        // their listeners stay attached.
        if (result.isSubmitted()) {
            setRatingEnabled(breath, false);
            setRatingEnabled(cough, false);
            setRatingEnabled(squeak, false);
            setRatingEnabled(chest, false);
            setRatingEnabled(sputum, false);
            setRatingEnabled(acid, false);
            note.setEnabled(false);
        }
    }


    /**
     * Shows a cancelable spinner, then uploads every unsubmitted result on a background thread and
     * reports the outcome on the UI thread in a dialog that offers the dossier.
     */
    private void send() {
        final ProgressDialog sendingDialog = new ProgressDialog(ResultsActivity.this);
        sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sendingDialog.setCancelable(true);
        sendingDialog.setMessage(getString(R.string.results_act_transmit));
        sendingDialog.show();

        // Dismissal, whether by the worker thread or by the user cancelling, calls onResume
        // directly.
        sendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onResume();
            }
        });

        Thread thread = new Thread(null, new Runnable() {
            public void run() {
                String externalId;
                String dialogTitle;
                String dialogText;
                // Only results whose submitted flag is unset are sent, so this loop never posts
                // results that were uploaded earlier a second time.
                List<Result> needToBeSubmitted = new ArrayList<>();
                for (Result r : results) {
                    if (!r.isSubmitted()) {
                        needToBeSubmitted.add(r);
                    }
                }

                int totalResults = needToBeSubmitted.size();

                boolean isError = false;
                dialogText = "";

                Log.d("send()", "Need to transmit " + totalResults + " results");
                if (totalResults > 0) {
                    try {

                        // Three failure stages each set isError and dialogText and show a toast:
                        // no internet, no external id, or one or more failed posts. An IOException
                        // or JSONException from any call ends the attempt in the catch below and
                        // skips the remaining results.
                        if (!CommunicationsUtil.hasInternet(ResultsActivity.this)) {
                            dialogText = getString(R.string.results_act_no_internet);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Log.d("send()", "No internet available");
                                    Toast.makeText(ResultsActivity.this.getApplicationContext(),
                                            getString(R.string.results_act_no_internet), Toast.LENGTH_LONG).show();
                                }
                            });
                            isError = true;
                        } else {
                            Log.d("send()", "Fetching external id from gzm");
                            externalId = fetchExternalIdFromGzm();
                            Log.d("send()", "External id is: " + externalId);

                            if (externalId == null) {
                                dialogText = getString(R.string.results_act_transmit_not_possible);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Log.d("send()", "Unable to obtain external id");
                                        Toast.makeText(ResultsActivity.this.getApplicationContext(),
                                                getString(R.string.results_act_transmit_not_possible),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                isError = true;
                            } else {
                                // Failed posts are counted but do not stop the loop, and each
                                // successful post marks its result submitted. With 3 pending and 1
                                // failing, errors is 1, and a later send() retries only the one
                                // that is left.
                                int errors = 0;
                                for (int i = 0; i < totalResults; i++) {
                                    Log.d("send()", "Starting transmission: " + String.valueOf(i));
                                    Result result = needToBeSubmitted.get(i);
                                    boolean transmitSuccess = sendResultToGzm(result, externalId);
                                    if (!transmitSuccess) {
                                        errors++;
                                    }
                                    Log.d("send()", "Transmission complete: " + String.valueOf(i));
                                }

                                if (errors > 0) {
                                    isError = true;
                                    dialogText = getString(R.string.java_results_send_error_body);
                                    final int err = errors;
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Log.d("send()", "Unable to send " + err + " results");
                                            Toast.makeText(ResultsActivity.this.getApplicationContext(),
                                                    getString(R.string.results_act_error_transmit), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (IOException | JSONException e) {
                        dialogText = getString(R.string.java_results_send_error_body);
                        isError = true;
                        Log.e("send()", "Caught exception", e);
                    }
                }

                sendingDialog.dismiss();

                // The outcome is chosen in this order: nothing to send, all sent, or otherwise the
                // error title with the dialogText set at the stage that failed.
                if (totalResults == 0) {
                    dialogTitle = getString(R.string.java_results_no_results_to_send_title);
                    dialogText = getString(R.string.java_results_no_results_to_send_body);
                } else if (!isError) {
                    dialogTitle = getString(R.string.java_results_all_results_send_title);
                    dialogText = getString(R.string.java_results_all_results_send_body);
                } else {
                    dialogTitle = getString(R.string.java_results_send_error_title);
                }

                // When there was nothing to send or the upload succeeded, the button gets the same
                // label onCreate uses when all results are submitted.
                final boolean changeToDossier = (totalResults == 0 || !isError);
                final String finalDialogTitle = dialogTitle;
                final String finalDialogText = dialogText;
                runOnUiThread(() -> {
                    if (changeToDossier) {
                        TextView label = findViewById(R.id.sendButtonText);
                        label.setText(R.string.xml_main_menu_view_signin);
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ResultsActivity.this);
                    alertDialogBuilder.setTitle(finalDialogTitle);

                    TextView textView = new TextView(ResultsActivity.this);
                    textView.setText(finalDialogText);
                    alertDialogBuilder.setView(textView);

                    alertDialogBuilder.setPositiveButton(getString(R.string.java_results_to_dossier_pos_answer),
                            (dialog, which) -> {
                                dialog.dismiss();
                                toDossier();
                            });

                    alertDialogBuilder.setNegativeButton(getString(R.string.java_results_to_dossier_neg_answer),
                            (dialog, which) -> dialog.cancel());

                    try {
                        // The dialog is skipped when the activity is finishing, and any exception
                        // from show() is only printed.
                        if (!isFinishing()) {
                            alertDialogBuilder.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });

        thread.start();
    }


    /**
     * Requests the user's external id. On HTTP 200 the JSON field "externalId" is returned; any
     * other status returns null, which send() reports as transmission not possible. A response
     * without that field throws JSONException from getString.
     */
    private String fetchExternalIdFromGzm() throws IOException, JSONException {
        String externalId = null;
        StringBuilder responseBody = new StringBuilder();
        int httpResult = CommunicationsUtil.doGet("https://www.health-portal.example/gzm/gzm8/persoon/SPIROMIR/id", responseBody);
        if (httpResult == HttpURLConnection.HTTP_OK) {
            JSONObject jsonResponse = new JSONObject(responseBody.toString());

            externalId = jsonResponse.getString("externalId");
        } else {
            Log.d("fetchExternalIdFromGzm", "Received HttpResult " + httpResult);
        }
        return externalId;
    }


    /**
     * Posts the result as JSON built with the external id. Only HTTP 201 counts as success, and
     * then the result is flagged submitted both in memory and in the table; other statuses log the
     * response and return false.
     */
    private boolean sendResultToGzm(Result result, String externalId) throws IOException, JSONException {
        boolean resultSent = false;
        JSONObject resultJSON = result.toJson(externalId);
        StringBuilder responseData = new StringBuilder();
        int httpResult = CommunicationsUtil.doPost("https://www.health-portal.example/gzm/gzm8/api-alias/fhir-v1/Observation",
                resultJSON, responseData);
        if (httpResult == HttpURLConnection.HTTP_CREATED) {
            resultSent = true;
            result.setSubmitted(true);
            table.updateSubmitted(result);
        } else {
            Log.d("sendResultToGzm()", "Received HttpResult " + httpResult);
            Log.d("sendResultToGzm()", responseData.toString());
        }
        return resultSent;
    }


    /**
     * Home finishes the activity, and the item is still passed to the superclass afterwards.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Collects results from the start of the list until the first one that started before date, so
     * the list must be ordered newest first. An earlier result ends the scan even if later entries
     * would match. With date set to today's midnight through clearTimeValues, this returns today's
     * results.
     */
    public static List<Result> getResultsForDate(Calendar date, List<Result> results) {
        List<Result> resultList = new ArrayList();

        for (Result r : results) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(r.getStartedAt());

            if (cal.before(date)) {
                break;
            } else {
                resultList.add(r);
            }
        }
        return resultList;
    }


    public static void clearTimeValues(Calendar date) {
        // An afternoon's AM_PM would otherwise make the day start at noon.
        date.clear(Calendar.AM_PM);
        date.clear(Calendar.HOUR);
        date.clear(Calendar.HOUR_OF_DAY);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MILLISECOND);
    }


    /**
     * Returns the result with the highest integer FVC. On ties the earliest in the list wins,
     * because only a strictly greater value replaces it. The list must not be empty, since get(0)
     * throws otherwise.
     */
    public static Result getBestResult(List<Result> results) {
        Result bestResult = results.get(0);

        for (Result r : results) {
            if (r.getFvc().intValue() > bestResult.getFvc().intValue()) {
                bestResult = r;
            }
        }
        return bestResult;
    }


    /**
     * Maps the checked radio id to a rating of 3, 2 or 1. Any other id, including ratingNone and
     * -1 when the group is cleared, gives 0.
     */
    private int convertIdToRating(int checkedId) {
        switch (checkedId) {
            case R.id.ratingAlot:
                return 3;
            case R.id.ratingAverage:
                return 2;
            case R.id.ratingLittle:
                return 1;
        }
        return 0;
    }


    /**
     * Inverse of convertIdToRating for 1..3; 0 or any other value selects ratingNone.
     */
    private int convertRatingToId(int rating) {
        switch (rating) {
            case 3:
                return R.id.ratingAlot;
            case 2:
                return R.id.ratingAverage;
            case 1:
                return R.id.ratingLittle;
        }
        return R.id.ratingNone;
    }

}
