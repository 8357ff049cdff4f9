/*
 * Sends unsubmitted results to the portal after registration and login, and checks what the portal
 * received. The first send leads to registration; after that a send leads to login, whose result
 * is fed back by hand into the results screen. The test then compares the observations the portal
 * holds for the user with the stored results and confirms the final dialog.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalsaren.spirobanksmartsdk.Device;

import java.util.List;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.view.DossierActivity;
import nl.melranex.apps.base.view.LoginActivity;
import nl.melranex.apps.base.view.Register;
import nl.melranex.apps.spiro.dal.ResultsTable;
import nl.melranex.apps.spiro.model.result.Result;
import nl.melranex.apps.spirogram.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.Portal;

public class SendResultsTest extends AppTest {

    /** The quantity of the contained observation with the id. */
    private static JSONObject quantity(JSONObject observation, String id) throws Exception {
        JSONArray contained = observation.getJSONArray("contained");
        for (int i = 0; i < contained.length(); i++) {
            if (contained.getJSONObject(i).getString("id").equals(id)) {
                return contained.getJSONObject(i).getJSONObject("valueQuantity");
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void afterLoggingInEachUnsubmittedResultIsSentAndMarked() throws Exception {
        blowAGoodAndAWeakTest();

        ResultsActivity results = start(ResultsActivity.class);
        // Without a registration, pressing send must open Register.
        results.findViewById(R.id.btnSend).performClick();
        started(Register.class);

        registered();
        results.findViewById(R.id.btnSend).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginScreen = start(LoginActivity.class, login).get();
        // The login screen's own next started activity is answered with RESULT_OK and a code; only
        // then does it finish with a result.
        shadowOf(loginScreen).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("code", "12345"));
        waitFor(loginScreen::isFinishing);
        // That result is fed back to the results screen under the login intent it started, which
        // begins the upload.
        shadowOf(results).receiveResult(login, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        waitFor(() -> dialog() instanceof AlertDialog && text(dialog()).contains(results.getString(R.string.java_results_all_results_send_body)));

        List<Result> stored = ((ResultsTable) Database.getInstance().getTable("spiro_scores")).getResults(Device.TestType.Fvc);
        // The portal's observations for the user are fetched over HTTP and must number two, one
        // for each stored result, in the same order.
        JSONArray sent = Portal.observations("sanne.bakker");
        assertEquals(2, sent.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(stored.get(i).isSubmitted());
            // Stored volumes are in cL and the portal values in L, hence the division by 100.
            assertEquals(stored.get(i).getFvc() / 100.0, quantity(sent.getJSONObject(i), "FVC").getDouble("value"), 1e-9);
            assertEquals(stored.get(i).getFev1() / 100.0, quantity(sent.getJSONObject(i), "FEV1").getDouble("value"), 1e-9);
            assertEquals("L/s", quantity(sent.getJSONObject(i), "FEF2575").getString("code"));
        }
        // After sending, the button text is back to the sign-in label.
        assertEquals(results.getString(R.string.xml_main_menu_view_signin), text(results, R.id.sendButtonText));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        started(DossierActivity.class);
    }
}
