/*
 * Checks Session's validity window by refreshing the shared session and then moving its private
 * validUntil back, so no real time has to pass.
 */
package nl.melranex.apps.base.model.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import nl.melranex.apps.AppTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SessionTest extends AppTest {

    /** The session as it stands once the given seconds have passed since its refresh. */
    private static Session after(int seconds) {
        Session session = Session.getInstance();
        session.refresh("some-token");
        // Reflection hands back the session's own Calendar, so moving it back by the given seconds
        // ages the session in place.
        Calendar validUntil = ReflectionHelpers.getField(session, "validUntil");
        validUntil.add(Calendar.SECOND, -seconds);
        return session;
    }

    @Test
    public void aRefreshOpensAFifteenMinuteWindowAndInvalidateClosesIt() {
        // Five seconds either side of fifteen minutes pins down the length of the window.
        assertTrue(after(15 * 60 - 5).isValid());
        assertFalse(after(15 * 60 + 5).isValid());

        Session session = after(0);
        assertTrue(session.isValid());
        session.invalidate();
        assertFalse(session.isValid());
        assertNull(session.getToken());
    }
}
