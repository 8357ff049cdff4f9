/*
 * Runs FVC tests against the simulated Bluetooth spirometer and checks what the test screen stores
 * and shows. Before each test a patient profile is stored and the spirometer connected; each test
 * then sets the breath, starts MirFvcTestActivity and lets the device's worker thread and the main
 * looper run before asserting. It covers a good blow with its stored curve and location, a weak
 * blow, a test with no flow and a link lost mid-test.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.zalsaren.spirobanksmartsdk.Device;

import java.time.Duration;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spirogram.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Spirometer.Breath;

public class MirFvcTestActivityTest extends AppTest {

    @Before
    public void connectTheSpirometer() throws Exception {
        // The connection is made after a patient is stored; the arguments are passed as they
        // stand.
        storePatient(1970, 0, 1, 0, 0);
        spirometer();
        // the start button leaves the devices screen
        connected().pause().stop();
    }

    @Test
    public void aGoodBlowIsStoredWithItsProfileCurveAndLocationAndTheResultsFollow() throws Exception {
        // Location sharing is switched on and the network provider enabled, so the result can
        // carry the position simulated below.
        Preferences.setBoolPref(app, "key_share_location", true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GOOD is 5.0 L with a 0.5 s time constant over 6 s; at the 10 ms volume step that is 6000
        // / 10 = 600 samples, already a multiple of 6, so 100 flow packets are sent and 600 data
        // points are stored.
        spirometer.breath = Breath.GOOD;
        MirFvcTestActivity test = start(MirFvcTestActivity.class);
        android.location.Location here = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.09);
        here.setLongitude(5.12);
        // The location is simulated after the activity starts, so it reaches whatever listener the
        // activity registered.
        shadowOf(locations).simulateLocation(here);
        // The main looper runs first, then the test waits for the breath scheduled 300 ms after
        // the start command, then runs the main looper again so work posted by the packets is done
        // before asserting.
        idle();
        spirometer.awaitIdle();
        idle();

        // The newest stored FVC result sits at index 0.
        Result result = ((ResultsTable) Database.getInstance().getTable("spiro_scores")).getResults(Device.TestType.Fvc).get(0);
        assertEquals(4, result.getQualityCode());
        assertEquals(600, result.getDataPoints().size());
        assertEquals(52.09, result.getLocation().getLatitude(), 1e-9);
        assertEquals(5.12, result.getLocation().getLongitude(), 1e-9);
        assertEquals(SpiroPreferences.getPatientPref(app).getBirthdate(), result.getPatient().getBirthdate());
        assertEquals(SpiroPreferences.getPatientPref(app).getFvcPredicted_L(), result.getFvcTarget(), 1e-5);
        // the live value: all that was blown against the target, the predicted FVC
        assertEquals(result.getFvc() / result.getFvcTarget(), Float.parseFloat(text(test, R.id.actual_value)), 0.5);
        assertEquals(test.getString(R.string.qual_msg_good), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, test.findViewById(R.id.starView).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Advancing the main looper clock by 2 s must move the time bar to at least 2000 and then
        // open ResultsActivity.
        assertTrue(((VerticalSeekBar) test.findViewById(R.id.time_progress)).getProgress() >= 2000);
        started(ResultsActivity.class);
    }

    @Test
    public void aWeakBlowGetsItsTipAndNoStar() throws Exception {
        // WEAK peaks at 100 * 2.5 / 1.5 ≈ 167 cL/s against 100 * 5.0 / 0.5 = 1000 cL/s for GOOD,
        // so the tip asks for a faster blow and no star is shown.
        MirFvcTestActivity test = blow(Breath.WEAK);
        assertEquals(test.getString(R.string.qual_msg_faster), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, test.findViewById(R.id.starView).getVisibility());
    }

    @Test
    public void aTestStoppedBeforeAnyFlowShowsTheDialog() throws Exception {
        // With NONE the device sends only a single packet with command 27, with no flow packets
        // and no results packet.
        MirFvcTestActivity test = blow(Breath.NONE);
        assertTrue(text(dialog()).contains(test.getString(R.string.test_stopped_message)));
    }

    @Test
    public void unpluggingDuringTheTestShowsTheDialog() throws Exception {
        MirFvcTestActivity test = start(MirFvcTestActivity.class);
        // unplug() drops the link on the device's worker thread; awaitIdle() waits for that task
        // and idle() then lets the activity react to the disconnection.
        spirometer.unplug();
        spirometer.awaitIdle();
        idle();
        assertTrue(text(dialog()).contains(test.getString(R.string.device_unplugged)));
    }
}
