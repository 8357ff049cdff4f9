/*
 * Tests the PIN login after the app has been registered. LoginActivity opens EnterCodeActivity;
 * enter checks that request and answers it with the PIN, and the test then waits for the outcome
 * in the session, a toast or a dialog. The tests cover a correct PIN with its update of the app
 * info on the portal, a failed network followed by a successful retry, and the countdown of wrong
 * PINs that ends in a lock.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.net.ServerSocket;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.base.utils.LockLoginHelper;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Portal;

public class LoginActivityTest extends AppTest {

    /** Answers the PIN screen that the login opened with the PIN. */
    private static void enter(LoginActivity login, Intent asked, String pin) {
        assertEquals(EnterCodeActivity.class.getName(), asked.getComponent().getClassName());
        // The PIN travels back under the extra key "code" as the result of the very intent the
        // login started.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("code", pin));
    }

    @Test
    public void theRightPinStartsASessionAndUpdatesTheAppInfo() throws Exception {
        registered();
        LoginActivity login = start(LoginActivity.class);
        enter(login, nextStarted(), "12345");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Session.getInstance().isValid());
        // No log line may contain the new session token.
        for (ShadowLog.LogItem logged : ShadowLog.getLogs()) assertFalse(logged.msg, logged.msg.contains(Session.getInstance().getToken()));
        // The portal's first registration must end up with AppVersion "2.3.4 286", version name
        // and code joined by a space. JSON errors are rethrown unchecked because the lambda may
        // not throw checked exceptions.
        waitFor(() -> {
            try {
                return Portal.registrations("sanne.bakker").getJSONObject(0).getString("AppVersion").equals("2.3.4 286");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void aLoginWithoutTheNetworkSaysSoAndAsksForThePinAgain() throws Exception {
        registered();
        LoginActivity login = start(LoginActivity.class);
        // the network is down: each connection goes through a proxy port where nothing listens
        ServerSocket nothing = new ServerSocket(0);
        nothing.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(nothing.getLocalPort()));
        try {
            enter(login, nextStarted(), "12345");
            waitFor(() -> login.getString(R.string.login_act_mislukt).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The login asks for the PIN again after the failure, and with the network back the same
        // PIN succeeds.
        enter(login, nextStarted(), "12345");
        waitFor(login::isFinishing);
        assertTrue(Session.getInstance().isValid());
    }

    @Test
    public void wrongPinsCountDownAndThenTheLoginLocks() throws Exception {
        registered();
        LoginActivity login = start(LoginActivity.class);
        // The toast counts down the tries left, 2 and then 1; left is copied because the lambda
        // needs an effectively final value.
        for (int tries = 2; tries > 0; tries--) {
            enter(login, nextStarted(), "99999");
            int left = tries;
            waitFor(() -> login.getString(R.string.login_act_verkeerd, left).equals(ShadowToast.getTextOfLatestToast()));
        }
        enter(login, nextStarted(), "99999");
        // The third wrong PIN shows the too-many-tries dialog instead of a toast.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing() && text(dialog()).contains(login.getString(R.string.login_act_te_vaak_verkeerd)));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button leaves the login locked.
        idle();
        assertTrue(LockLoginHelper.isLocked());
        // While locked, even the correct PIN only gives the wait-five-minutes toast and starts no
        // session.
        enter(login, nextStarted(), "12345");
        assertEquals(login.getString(R.string.wait_five_minutes), ShadowToast.getTextOfLatestToast());
        assertFalse(Session.getInstance().isValid());
    }
}
