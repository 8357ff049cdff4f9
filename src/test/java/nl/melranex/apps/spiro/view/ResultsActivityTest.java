/*
 * Checks the results screen and the main menu against two stored FVC results, a good blow and a
 * weak one. The setup reads both back from the results table together with the patient's predicted
 * FVC, and the tests compare the screens' percentages, quality letters and volumes with values
 * computed from those results, then check that ratings and notes are saved and that a submitted
 * result is locked.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalsaren.spirobanksmartsdk.Device;

import java.util.List;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.view.MainMenuActivity;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spirogram.R;

import org.junit.Before;
import org.junit.Test;

public class ResultsActivityTest extends AppTest {

    private ResultsTable table;
    private Result weak, good;
    private double predictedFvc;

    @Before
    public void twoResults() throws Exception {
        // getResults lists the weak result at index 0 and the good one at index 1.
        blowAGoodAndAWeakTest();
        table = (ResultsTable) Database.getInstance().getTable("spiro_scores");
        List<Result> stored = table.getResults(Device.TestType.Fvc);
        weak = stored.get(0);
        good = stored.get(1);
        predictedFvc = SpiroPreferences.getPatientPref(app).getFvcPredicted_L();
    }

    @Test
    public void theNewestResultInFullAndOlderOnesListed() {
        ResultsActivity results = start(ResultsActivity.class);
        assertEquals("F", text(results, R.id.txt_kwaliteit));
        // FVC is stored in cL and the prediction in L, so the plain quotient is already a
        // percentage: 332 cL / 3.32 L gives 100; the cast truncates it.
        assertEquals((int) (weak.getFvc() / predictedFvc) + "%", text(results, R.id.scoreFvc));
        assertEquals((int) (weak.getFev1() / SpiroPreferences.getPatientPref(app).getFev1Predicted_L()) + "%", text(results, R.id.score_fev1));
        LinearLayout older = results.findViewById(R.id.resultsList);
        assertEquals(2, older.getChildCount());
        // These fields show the good result: its letter, its tip, and its FVC turned from cL to L.
        assertEquals("A", text(results, R.id.txt_score));
        assertEquals(results.getString(R.string.qual_msg_good), text(results, R.id.txt_tip));
        assertEquals(good.getFvc() / 100. + "L", text(results, R.id.val_FVC));

        // the ratings and the note are saved as they change
        ((RadioGroup) results.findViewById(R.id.scoreCough)).check(R.id.ratingAlot);
        ((EditText) results.findViewById(R.id.note)).setText("benauwd");
        // The weak result is read back by its start time in ms to check that the cough rating
        // (stored as 3) and the note were saved without any save button.
        Result saved = table.getResult(weak.getStartedAt().getTime());
        assertEquals(3, saved.getHoesten(), 0);
        assertEquals("benauwd", saved.getNote());

        // a row opens that result, which is locked once submitted
        good.setSubmitted(true);
        // Marking the good result submitted before clicking its row makes the detail screen
        // disable the note and the ratings.
        table.updateSubmitted(good);
        older.getChildAt(1).performClick();
        ResultsActivity detail = started(ResultsActivity.class);
        assertEquals("A", text(detail, R.id.txt_kwaliteit));
        assertFalse(detail.findViewById(R.id.note).isEnabled());
        assertFalse(detail.findViewById(R.id.ratingAlot).isEnabled());
    }

    @Test
    public void theMainMenuShowsTheBestResultOfTheLatestDay() {
        MainMenuActivity menu = start(MainMenuActivity.class);
        // The main menu shows the good result's percentages, computed the same truncating way, as
        // the best of the latest day.
        int best = (int) (good.getFvc() / predictedFvc);
        assertEquals(menu.getString(R.string.java_main_menu_fvc_perc, best), text(menu, R.id.mainMenuFvcScore));
        assertEquals(menu.getString(R.string.java_main_menu_fev1_perc, (int) (good.getFev1() / SpiroPreferences.getPatientPref(app).getFev1Predicted_L())), text(menu, R.id.mainMenuFev1Score));
    }
}
