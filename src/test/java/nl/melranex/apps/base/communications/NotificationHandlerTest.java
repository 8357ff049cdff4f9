/*
 * Drives NotificationHandler end to end through the Portal and PushDelivery helpers. A push to a
 * registered app makes the handler fetch the announced messages, keep those flagged for storage in
 * allMessages and allMessageIDs, and post them under MESSAGE_NOTIFICATION_ID, while an unstored
 * message gets a notification of its own. A push that arrives while firsttime is 0 fetches
 * nothing, and opening MainMenuActivity later fetches what was missed. Saving and reloading the
 * list must keep the newest-first order and the read marks.
 */
package nl.melranex.apps.base.communications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Arrays;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.push.PushMessage;
import nl.melranex.apps.base.view.MainMenuActivity;

import org.json.JSONObject;
import org.junit.Test;

import standin.Portal;
import standin.PushDelivery;

public class NotificationHandlerTest extends AppTest {
    /**
     * The app-wide instance, which AppTest empties after each test; the assertions read its public
     * lists directly.
     */
    private final NotificationHandler handler = NotificationHandler.shared;

    /**
     * Reads a posted notification through Robolectric's NotificationManager shadow; it is null
     * until something is posted under that id, which is what the waits below poll for.
     */
    private Notification shown(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void aPreAnnouncementFetchesStoresAndShowsTheMessage() throws Exception {
        PushDelivery push = registered();
        // registered() leaves the push token stored under GCM_regid before any message is sent.
        assertEquals(push.token, Preferences.getStringPref(app, "GCM_regid", ""));
        // The final true asks for a stored message; the returned id is what the handler should
        // then hold in allMessageIDs.
        int first = Portal.postMessage("sanne.bakker", "Uitslag", "Uw uitslag is binnen", true);
        assertEquals(1, push.deliver());
        // Fetching runs off the main thread, so the test polls until the summary notification
        // appears instead of asserting at once.
        waitFor(() -> shown(NotificationHandler.MESSAGE_NOTIFICATION_ID) != null);
        assertEquals(Arrays.asList(first), new java.util.ArrayList<>(handler.allMessageIDs));
        assertEquals("Uitslag", shown(NotificationHandler.MESSAGE_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));

        // Waits a second so the two messages are not posted at the same moment.
        Thread.sleep(1000);
        int second = Portal.postMessage("sanne.bakker", "Afspraak", "Morgen om 10 uur", true);
        push.deliver();
        // Text lines appear only once the notification lists more than one message, so the wait is
        // on them.
        waitFor(() -> shown(NotificationHandler.MESSAGE_NOTIFICATION_ID).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null);
        assertTrue(handler.allMessageIDs.contains(second));
        // Newest first: the second subject heads the lines.
        assertArrayEquals(new CharSequence[] {"Afspraak", "Uitslag"}, shown(NotificationHandler.MESSAGE_NOTIFICATION_ID).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        // a repeated id is ignored
        handler.processPushMessageFromJSON(handler.allMessages.get(0).toJson(), app);
        // The count stays at the two fetched messages.
        assertEquals(2, handler.allMessages.size());

        // The final false asks for an unstored message, which is shown under notification id 1 and
        // never enters allMessageIDs.
        int notStored = Portal.postMessage("sanne.bakker", "Even weg", "Tot straks", false);
        push.deliver();
        waitFor(() -> shown(1) != null);
        assertEquals("Even weg", shown(1).extras.getString(Notification.EXTRA_TEXT));
        assertFalse(handler.allMessageIDs.contains(notStored));
        // the summary's tap still opens the newest stored message
        assertEquals(second, shadowOf(shown(NotificationHandler.MESSAGE_NOTIFICATION_ID).contentIntent).getSavedIntent().getIntExtra("messageIDToOpen", 0));
    }

    @Test
    public void anUnregisteredAppFetchesNothingAndTheMainMenuFetchesWhatWasMissed() throws Exception {
        PushDelivery push = registered();
        int message = Portal.postMessage("sanne.bakker", "Uitslag", "Uw uitslag is binnen", true);
        // With firsttime at 0 the app counts as unregistered, so the push that follows must fetch
        // nothing.
        Preferences.setIntPref(app, "firsttime", 0);
        push.deliver();
        // Nothing should happen, so there is no condition to wait for; a fixed pause and a drained
        // main looper come before checking that the list stays empty.
        Thread.sleep(500);
        idle();
        assertTrue(handler.allMessages.isEmpty());

        Preferences.setIntPref(app, "firsttime", 1);
        // Once firsttime is restored, opening the main menu fetches the message that the ignored
        // push announced.
        start(MainMenuActivity.class);
        waitFor(() -> shown(NotificationHandler.MESSAGE_NOTIFICATION_ID) != null);
        assertTrue(handler.allMessageIDs.contains(message));
    }

    @Test
    public void savedMessagesComeBackNewestFirstWithTheirReadMarks() throws Exception {
        // Two messages go in oldest first, and only the newer one is marked read, so the reload
        // must reverse their order and keep each mark with its own message.
        handler.allMessages.add(new PushMessage(new JSONObject("{MessageID: 1, Subject: 'a', Content: 'x', MessageDate: '2026-11-30 09:00:00'}")));
        PushMessage newer = new PushMessage(new JSONObject("{MessageID: 2, Subject: 'b', Content: 'y', MessageDate: '2026-12-01 08:00:00'}"));
        newer.read = true;
        handler.allMessages.add(newer);
        handler.saveMessages(app);
        // Clearing between save and load means the assertions see only what loadMessages read
        // back.
        handler.allMessages.clear();
        handler.loadMessages(app);
        // Ids 2 then 1: the message with the later date comes first after loading.
        assertEquals(Arrays.asList(2, 1), Arrays.asList(handler.allMessages.get(0).getId(), handler.allMessages.get(1).getId()));
        assertEquals(Arrays.asList(true, false), Arrays.asList(handler.allMessages.get(0).read, handler.allMessages.get(1).read));
    }
}
