/*
 * Drives the message library screen against the portal and the shared notification handler.
 * twoMessages posts two messages, delivers a push and waits until the one message notification
 * lists them. Each test then starts LibraryActivity and reads list rows through row. The tests
 * cover newest-first order, reading one message and logging in from it, marking all messages read,
 * a pull refresh that fetches a message no push announced, and opening the screen from the
 * notification.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.communications.NotificationHandler;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Portal;
import standin.PushDelivery;

public class LibraryActivityTest extends AppTest {
    /**
     * The shared instance that the screen also updates, so checks on allMessages see what the
     * activity did.
     */
    private final NotificationHandler handler = NotificationHandler.shared;

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Two messages, a second apart, announced and fetched. */
    private void twoMessages() throws Exception {
        PushDelivery push = registered();
        Portal.postMessage("sanne.bakker", "Uitslag", "Uw uitslag is binnen", true);
        // The one-second gap gives the two messages different times, so the newest-first order
        // below has a clear winner.
        Thread.sleep(1000);
        Portal.postMessage("sanne.bakker", "Afspraak", "Morgen om 10 uur", true);
        push.deliver();
        // One notification whose text-lines array is set means both messages were fetched and
        // summarized into a single notification.
        waitFor(() -> shadowOf(notifications()).size() == 1 && shadowOf(notifications()).getNotification(NotificationHandler.MESSAGE_NOTIFICATION_ID)
                .extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null);
    }

    private static View row(LibraryActivity library, int position) {
        RecyclerView list = library.findViewById(R.id.rvMessages);
        // Measuring and laying out the list at a fixed 480x800 makes the RecyclerView create its
        // visible rows, so getChildAt finds the row at that position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    @Test
    public void theMessagesNewestFirstATapReadsOneAndItsLoginLeadsToTheDossier() throws Exception {
        twoMessages();
        LibraryActivity library = start(LibraryActivity.class);
        assertEquals(View.GONE, library.findViewById(R.id.llNoMessages).getVisibility());
        // Row 0 is "Afspraak", the later of the two posts, so the list is newest first, and it
        // still shows its unread marker.
        assertEquals("Afspraak", texts(row(library, 0).findViewById(R.id.messageSubject)).trim());
        assertEquals(View.VISIBLE, row(library, 0).findViewById(R.id.imgUnread).getVisibility());

        row(library, 0).performClick();
        AlertDialog shown = (AlertDialog) dialog();
        assertTrue(text(shown).contains("Morgen om 10 uur"));
        // Index 0 of allMessages is the tapped message, so the handler keeps the same newest-first
        // order as the list.
        assertTrue(handler.allMessages.get(0).read);
        assertEquals(View.GONE, row(library, 0).findViewById(R.id.imgUnread).getVisibility());
        Notification summary = shadowOf(notifications()).getNotification(NotificationHandler.MESSAGE_NOTIFICATION_ID);
        // With "Afspraak" read, the summary text names only the message that is still unread.
        assertEquals("Uitslag", summary.extras.getString(Notification.EXTRA_TEXT));

        // The dialog's positive button asks for a login; answering LoginActivity with RESULT_OK
        // must lead the library on to DossierActivity.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(library).receiveResult(login, Activity.RESULT_OK, new Intent());
        started(DossierActivity.class);
    }

    @Test
    public void allMarkedReadAndAPullFetchesWhatWasMissed() throws Exception {
        twoMessages();
        LibraryActivity library = start(LibraryActivity.class);
        // The mark-all confirmation is a framework AlertDialog, unlike the AppCompat dialog that
        // shows a message.
        shadowOf(library).clickMenuItem(R.id.item_mark_all_as_read);
        idle();
        ((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the notification and marks both messages read.
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(handler.allMessages.get(0).read && handler.allMessages.get(1).read);

        // This message is posted without a push, so only the pull below can fetch it; the sleep
        // gives it a later time than the other two.
        Thread.sleep(1000);
        Portal.postMessage("sanne.bakker", "Nieuw", "Niet aangekondigd", true);
        SwipeRefreshLayout swipe = library.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private field "mListener" and called as a
        // pull gesture would. Setting refreshing to true first lets the wait below detect the end
        // of the fetch when the screen turns it off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // Three messages now, with "Nieuw" on top as the newest.
        assertEquals(3, handler.allMessages.size());
        assertEquals("Nieuw", texts(row(library, 0).findViewById(R.id.messageSubject)).trim());
    }

    @Test
    public void openedFromTheNotificationItShowsThatMessage() throws Exception {
        // Started before any message exists, the screen shows its empty-state view.
        LibraryActivity empty = start(LibraryActivity.class);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.llNoMessages).getVisibility());

        twoMessages();
        // The notification's content PendingIntent is unwrapped to the Intent it saved; starting
        // the library with that intent must open the newest message at once.
        Intent tapped = shadowOf(shadowOf(notifications()).getNotification(NotificationHandler.MESSAGE_NOTIFICATION_ID).contentIntent).getSavedIntent();
        start(LibraryActivity.class, tapped);
        assertTrue(text(dialog()).contains("Morgen om 10 uur"));
    }
}
