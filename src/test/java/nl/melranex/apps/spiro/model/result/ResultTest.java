/*
 * Tests Result's FVC quality grade and ResultsActivity's choice of a day's results and the best
 * one among them. grade builds an FVC result for a fixed patient whose FEV1 and FEV6 lie a given
 * number of cL under the predicted values. fvc builds results at set times from a day's start. The
 * tests trace the grade's limits and how a list is cut off at the first result from an earlier
 * day.
 */
package nl.melranex.apps.spiro.model.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.utils.DateTimeUtils;
import nl.melranex.apps.spiro.view.ResultsActivity;

import org.junit.Test;

public class ResultTest extends AppTest {

    private final Patient patient = new Patient(new Date(0), 180, 80, 0, 18);
    /**
     * The predicted values in litres are turned into whole cL by multiplying by 100 and
     * truncating, so shortfalls can be given in cL.
     */
    private final int fev1Predicted = (int) (patient.getFev1Predicted_L() * 100), fev6Predicted = (int) (patient.getFev6Predicted_L() * 100);

    /** The grade of an FVC test with the tip code and the FEV1 and FEV6 the given cL under the predicted values. */
    private char grade(int quality, int fev1Under, int fev6Under) {
        Result result = new Result(new Date(), Device.TestType.Fvc, 10);
        result.setPatient(patient);
        int fev6 = fev6Predicted - fev6Under;
        // Only FEV1, FEV6 and the tip code vary here; FEV6 fills two score slots, and the other
        // scores stay fixed.
        result.setScores(300, fev1Predicted - fev1Under, 80f, fev6, fev6, 700, quality, 6000);
        return result.calculateFvcQualityControlGrade();
    }

    @Test
    public void theGradeIsFUnlessTheTipIsGoodThenByTheShortfallUnderThePrediction() {
        // A tip code of 1 gives F whatever the values. With code 4, shortfalls under 10 cL in both
        // give A, 10 to 14 in either give B, 15 to 19 give C and 20 gives D; (9, 10) is B, so the
        // FEV6 shortfall counts too.
        assertEquals('F', grade(1, 0, 0));
        assertEquals('A', grade(4, 9, 9));
        assertEquals('B', grade(4, 9, 10));
        assertEquals('B', grade(4, 10, 0));
        assertEquals('B', grade(4, 14, 0));
        assertEquals('C', grade(4, 15, 0));
        assertEquals('C', grade(4, 19, 0));
        assertEquals('D', grade(4, 20, 0));

        // A PefFev1 test has no FVC grade, so the grade is null.
        Result pefFev1 = new Result(new Date(), Device.TestType.PefFev1, 10);
        pefFev1.setPatient(patient);
        pefFev1.setScores(90, 330, 690, 110, 4, 1500);
        assertNull(pefFev1.calculateFvcQualityControlGrade());
    }

    private static Result fvc(Calendar day, int hour, int minutes, int fvc) {
        Calendar at = (Calendar) day.clone();
        // The time is the day's start plus hour*60+minutes minutes; hour 0 with minutes -1 lands
        // one minute before the day.
        at.add(Calendar.MINUTE, hour * 60 + minutes);
        Result result = new Result(at.getTime(), Device.TestType.Fvc, 10);
        result.setScores(300, 350, 80f, fvc, fvc, 700, 4, 6000);
        return result;
    }

    @Test
    public void aDaysResultsEndAtTheFirstOlderOneAndTheHighestFvcIsBest() {
        Calendar day = Calendar.getInstance();
        DateTimeUtils.asDate(day);
        Result evening = fvc(day, 18, 0, 420), midnight = fvc(day, 0, 0, 450), tie = fvc(day, 0, 0, 450);
        Result dayBefore = fvc(day, 0, -1, 500), outOfOrder = fvc(day, 12, 0, 480);
        // The list is read from the start and stops at dayBefore, so outOfOrder, though at noon of
        // the same day, is left out.
        List<Result> ofTheDay = ResultsActivity.getResultsForDate(day, Arrays.asList(evening, midnight, dayBefore, outOfOrder));
        assertEquals(Arrays.asList(evening, midnight), ofTheDay);

        // The highest FVC wins, 450 over 420; with an equal FVC the earlier entry in the list,
        // midnight, is kept.
        assertSame(midnight, ResultsActivity.getBestResult(ofTheDay));
        assertSame(midnight, ResultsActivity.getBestResult(Arrays.asList(evening, midnight, tie)));
    }
}
