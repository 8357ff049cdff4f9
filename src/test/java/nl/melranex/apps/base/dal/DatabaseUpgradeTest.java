/*
 * Writes a version-one database by hand, with one FVC and one PEF result, each with a profile row
 * and a three-point flow curve, and then lets the application's onCreate open and upgrade it. The
 * results are read back through ResultsTable, and the test checks every measure, the note and
 * symptom scores, the submitted flag, the linked profile and the curve. It also checks that each
 * result still has exactly one profile row. Database's singleton is closed and cleared first so
 * the file can be replaced before the app reopens it.
 */
package nl.melranex.apps.base.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zalsaren.spirobanksmartsdk.Device;
import com.zalsaren.spirobanksmartsdk.Patient;

import java.util.Arrays;
import java.util.List;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.model.result.Result;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class DatabaseUpgradeTest extends AppTest {

    /**
     * The start times of the two results, which also serve as the keys joining scores, profiles
     * and curve rows, plus a birth time in milliseconds.
     */
    private static final long FVC = 1600000000000L, PEF = 1600000600000L, BORN = 8000000000L;

    @Test
    public void aVersionOneDatabaseKeepsEveryResultWithItsProfileAndCurveOnce() {
        // The singleton may already hold the file open from the app's start; closing it and
        // clearing instance lets the file be deleted and makes getInstance build a new one after
        // onCreate.
        Database.getInstance().close();
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        app.deleteDatabase("gezondheidsmeter.jet");
        // Opened with the plain SQLite API, so none of the app's schema code runs while the
        // version-one tables are written.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("gezondheidsmeter.jet"), null);
        v1.execSQL("CREATE TABLE spiro_scores (date INTEGER PRIMARY KEY , test_type VARCHAR(20) , flow_step INTEGER , e_vol INTEGER ,"
                + " fef2575 INTEGER , fev1 INTEGER , fev6 INTEGER , fvc INTEGER , fev1_fvc REAL , pef_flow INTEGER , pef_time INTEGER ,"
                + " quality_code INTEGER , duration INTEGER , note VARCHAR(20) , buiten_adem INTEGER DEFAULT 0 , hoesten INTEGER DEFAULT 0 ,"
                + " piepen INTEGER DEFAULT 0 , pijn_op_borst INTEGER DEFAULT 0 , sputum INTEGER DEFAULT 0 , maagzuur INTEGER DEFAULT 0 , submitted INTEGER )");
        v1.execSQL("CREATE TABLE spiro_profile (date INTEGER , date_of_birth INTEGER , weight INTEGER , height INTEGER , gender INTEGER ,"
                + " ethnic_background INTEGER , fvc_target REAL )");
        v1.execSQL("CREATE TABLE spiro_data (date INTEGER , seq_nr INTEGER , flow REAL , PRIMARY KEY(date, seq_nr))");
        // The FVC row leaves e_vol and pef_time unset, and the PEF row below leaves fef2575, fev6,
        // fvc and fev1_fvc unset.
        v1.execSQL("INSERT INTO spiro_scores (date, test_type, flow_step, fef2575, fev1, fev6, fvc, fev1_fvc, pef_flow, quality_code, duration,"
                + " note, buiten_adem, hoesten, piepen, pijn_op_borst, sputum, maagzuur, submitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {FVC, "Fvc", 10, 310, 350, 420, 430, 81.5, 720, 4, 6000, "benauwd", 1, 2, 3, 0, 1, 2, 1});
        v1.execSQL("INSERT INTO spiro_scores (date, test_type, flow_step, e_vol, fev1, pef_flow, pef_time, quality_code, duration,"
                + " note, buiten_adem, hoesten, piepen, pijn_op_borst, sputum, maagzuur, submitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {PEF, "PefFev1", 10, 90, 330, 690, 110, 2, 1500, "hoest", 0, 3, 0, 2, 0, 0, 0});
        // Each result gets curve points at seq 10, 20 and 30, with flow equal to seq times 12.5
        // for FVC (125, 250, 375) and seq times 3.25 for PEF (32.5, 65, 97.5), which are the lists
        // asserted at the end.
        for (long date : new long[] {FVC, PEF}) {
            // Values in column order: date, birth, weight 80, height 180, gender 0, ethnic
            // background 18, and an fvc_target of 4.5 or 4.25 so the two profiles can be told
            // apart.
            v1.execSQL("INSERT INTO spiro_profile VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {date, BORN, 80, 180, 0, 18, date == FVC ? 4.5 : 4.25});
            for (int seq = 10; seq <= 30; seq += 10) {
                v1.execSQL("INSERT INTO spiro_data VALUES (?, ?, ?)", new Object[] {date, seq, seq * (date == FVC ? 12.5 : 3.25)});
            }
        }
        // Version 1 makes the app's helper treat the file as an old database to upgrade when it
        // opens it.
        v1.setVersion(1);
        v1.close();

        // The app's start again, which opens the replaced file through Database.
        RuntimeEnvironment.getApplication().onCreate();

        ResultsTable results = (ResultsTable) Database.getInstance().getTable("spiro_scores");
        List<Result> fvcs = results.getResults(Device.TestType.Fvc), pefs = results.getResults(Device.TestType.PefFev1);
        // Exactly one of each type, so the upgrade neither dropped nor duplicated a result.
        assertEquals(1, fvcs.size());
        assertEquals(1, pefs.size());
        Result fvc = fvcs.get(0), pef = pefs.get(0);
        assertEquals(FVC, fvc.getStartedAt().getTime());
        assertEquals(Arrays.asList(310, 350, 420, 430, 720, 4, 6000),
                Arrays.asList(fvc.getFef2575(), fvc.getFev1(), fvc.getFev6(), fvc.getFvc(), fvc.getPef(), fvc.getQualityCode(), fvc.getDuration()));
        // Compared with zero tolerance, which works because 81.5 is exact as a float.
        assertEquals(81.5f, fvc.getFev1_fvc(), 0);
        assertEquals(Arrays.asList(90, 330, 690, 110, 2, 1500),
                Arrays.asList(pef.getEVol(), pef.getFev1(), pef.getPef(), pef.getPefTime(), pef.getQualityCode(), pef.getDuration()));
        // The note followed by the six symptom scores, which are read back as floats.
        assertEquals(Arrays.asList("benauwd", 1f, 2f, 3f, 0f, 1f, 2f), remarks(fvc));
        assertEquals(Arrays.asList("hoest", 0f, 3f, 0f, 2f, 0f, 0f), remarks(pef));
        assertTrue(fvc.isSubmitted());
        assertFalse(pef.isSubmitted());
        for (Result result : new Result[] {fvc, pef}) {
            Patient patient = result.getPatient();
            // 180 and 80 must come back as height and weight, even though the profile row stored
            // weight first.
            assertEquals(Arrays.asList(BORN, 180, 80, 0, 18), Arrays.asList(patient.getBirthdate().getTime(),
                    patient.getHeigth(), patient.getWeigth(), patient.getGender(), patient.getEthnicCode()));
            // Exactly one profile row per result date after the upgrade.
            assertEquals(1, DatabaseUtils.queryNumEntries(Database.getInstance().getReadableDatabase(), "spiro_profile",
                    "date = ?", new String[] {"" + result.getStartedAt().getTime()}));
        }
        assertEquals(4.5f, fvc.getFvcTarget(), 0);
        assertEquals(4.25f, pef.getFvcTarget(), 0);
        assertEquals(Arrays.asList(125f, 250f, 375f), fvc.getDataPoints());
        assertEquals(Arrays.asList(32.5f, 65f, 97.5f), pef.getDataPoints());
    }

    /**
     * The note and the six symptom values, in the order the version-one columns listed them.
     */
    private static List<Object> remarks(Result result) {
        return Arrays.asList(result.getNote(), result.getBuitenAdem(), result.getHoesten(), result.getPiepen(),
                result.getPijnOpBorst(), result.getSputum(), result.getMaagzuur());
    }
}
