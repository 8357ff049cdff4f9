/*
 * Lists the push messages held in the shared NotificationHandler, opens a tapped message in a
 * dialog and marks it read. The adapter is given the handler's allMessages list. While the screen
 * is resumed it is the handler's delegate, so each new notification re-sorts that list newest
 * first and refreshes the adapter, the menu and the empty-state view. Pull-to-refresh asks the
 * handler for missed notifications. A message dialog can lead to login and then to the dossier
 * screen.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;

import nl.melranex.apps.base.communications.MessageAdapter;
import nl.melranex.apps.base.communications.NotificationHandler;
import nl.melranex.apps.base.constants.REQUEST_CODES;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.push.PushMessage;
import nl.melranex.apps.spirogram.R;

public class LibraryActivity extends AppCompatActivity implements MessageAdapter.ItemClickListener, NotificationHandler.MessageDelegate {
    /**
     * Null until onCreate runs, which is why the menu and notification callbacks check it.
     */
    private MessageAdapter adapter;
    private RecyclerView rvMessages;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the dialog opened by the last list tap, so a new tap can cancel it before showing
     * another one.
     */
    private Dialog dialog;
    private LinearLayout llNoMessages;

    /**
     * The mark-all-as-read item is shown only while the adapter holds messages. notificationUpdate
     * calls invalidateOptionsMenu so this check runs again when the list changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_library_view, menu);
        if (adapter != null) {
            MenuItem item = menu.findItem(R.id.item_mark_all_as_read);
            item.setVisible(!adapter.messages.isEmpty());
        }

        return true;
    }

    /**
     * Returns true for every item, including unmatched ones, so all selections count as handled
     * here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.item_mark_all_as_read) {
            showAlertMarkAllMessagesRead();
        }

        return true;
    }

    /**
     * Yes clears every notification through the shared handler and redraws the whole list, while
     * Cancel or tapping outside changes nothing. The show call is posted to the main looper once
     * more, so it runs after the outer posted task has finished building the dialog.
     */
    private void showAlertMarkAllMessagesRead() {
        if (Looper.getMainLooper() == null) {
            Looper.prepare();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(R.string.MARK_ALL_AS_READ_TITLE);
            builder.setTitle(title);

            String message = getString(R.string.MARK_ALL_AS_READ_DESCRIPTION);
            builder.setMessage(message);
            String positiveText = getString(R.string.Yes);
            builder.setPositiveButton(positiveText, (dialog, which) -> {
                NotificationHandler.shared.clearAllNotifications(this);
                adapter.notifyDataSetChanged();
            });
            String negativeText = getString(R.string.cancel);
            builder.setNegativeButton(negativeText, (dialog, which) -> {
                // Do nothing
            });

            builder.setCancelable(true);

            try {
                if (Looper.getMainLooper() == null) {
                    Looper.prepare();
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (builder.getContext() != null) {
                        builder.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_library_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.frag_main_menu_messages);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);

        // Set up the RecyclerView
        rvMessages = findViewById(R.id.rvMessages);
        rvMessages.setLayoutManager(new LinearLayoutManager(this));

        // Stored messages are loaded only when the shared list is still empty, so messages already
        // in memory are not read again each time this screen opens.
        if (NotificationHandler.shared.allMessages.isEmpty()) {
            NotificationHandler.shared.loadMessages(this);
        }
        adapter = new MessageAdapter(this, NotificationHandler.shared.allMessages);
        adapter.setClickListener(this);
        rvMessages.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swipeRefresh);
        // The spinner stops only when the handler calls the completion callback, and that callback
        // is moved to the UI thread before it touches the view.
        swipeRefresh.setOnRefreshListener(() ->
                NotificationHandler.shared.requestMissedNotifications(this, () ->
                        runOnUiThread(() -> swipeRefresh.setRefreshing(false))));
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.ios_blauw, null));
        llNoMessages = findViewById(R.id.llNoMessages);
        updateLLNoMessages();

        // Runs after the list is set up, so a message opened from a push appears over the filled
        // list.
        checkIfOpenedFromPush();
    }

    /**
     * Needs the "fromPopup" key to be present (its value is never read) and uses
     * "messageIDToOpen", which reads as 0 when absent. The id is first checked against
     * allMessageIDs, then the first message with that id is shown. The message is not marked read
     * on this path, unlike onItemClick.
     */
    private void checkIfOpenedFromPush() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("fromPopup")) {
                int messageId = getIntent().getExtras().getInt("messageIDToOpen");
                if (NotificationHandler.shared.allMessageIDs.contains(messageId)) {
                    for (PushMessage message : NotificationHandler.shared.allMessages) {
                        if (message.getId() == messageId) {
                            showMessage(message).show();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void updateLLNoMessages() {
        if (NotificationHandler.shared.allMessages.isEmpty()) {
            llNoMessages.setVisibility(View.VISIBLE);
        } else {
            llNoMessages.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delegate is set only while this screen is in the foreground. onPause clears it, so a
        // paused screen gets no updates.
        NotificationHandler.shared.setDelegate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NotificationHandler.shared.setDelegate(null);
    }

    /**
     * Only creates the dialog, and callers call show themselves. The title falls back to a fixed
     * string when the subject is null or empty. The login button is added only when the
     * "firsttime" pref is non-zero, so with the default 0 the dialog has just Cancel. Login
     * results come back to onActivityResult.
     */
    private androidx.appcompat.app.AlertDialog showMessage(PushMessage message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        String gcmtitle = message.getSubject();
        if (message.getSubject() == null || message.getSubject().equals("")) {
            gcmtitle = getResources().getString(R.string.MESSAGE_FROM_MELRANEX);
        }
        builder.setTitle(gcmtitle);
        builder.setMessage(message.getContent());
        if (Preferences.getIntPref(this, "firsttime", 0) != 0)
            builder.setPositiveButton(R.string.inloggen, (dialog, whichButton) -> {
                Intent intent = new Intent();
                intent.setClass(LibraryActivity.this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_CODES.LOG_IN);
                dialog.dismiss();
            });
        builder.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * LoginActivity returns the intent it was started with as its result, so the extras passed on
     * to DossierActivity are the ones that intent carried. Any result other than RESULT_OK stays
     * on this screen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(getClass().toString(), "Return from startActivityForResult with requestCode=" + requestCode + " and resultCode=" + resultCode);
        if (requestCode == REQUEST_CODES.LOG_IN) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                intent.setClass(this, DossierActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // -1 is RecyclerView's NO_POSITION, which a tap can report when the row no longer has an
        // adapter position; such taps are ignored.
        if (position == -1) return;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        PushMessage message = adapter.getItem(position);
        dialog = showMessage(message);
        dialog.show();
        // Only the first opening of an unread message sets the flag, refreshes the handler's
        // notification and saves the list. Opening a message that is already read skips the save,
        // but its row is still redrawn.
        if (!message.read) {
            message.read = true;
            NotificationHandler.shared.updateNotification(false, getBaseContext());
            NotificationHandler.shared.saveMessages(this);
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * The work is moved to the UI thread before the views change. The comparator puts o2 before
     * o1, so dates sort newest first: a Wednesday message lands above a Monday one. The
     * empty-state view is updated even when the adapter is null.
     */
    @Override
    public void notificationUpdate() {
        System.out.println("new notification while on library !!! ");
        runOnUiThread(() -> {
            if (adapter != null) {
                System.out.println("New notification recieved while in library - sorting notifications and refreshing adapter.");
                Collections.sort(NotificationHandler.shared.allMessages, (o1, o2) -> o2.getDate().compareTo(o1.getDate()));
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }
            updateLLNoMessages();
        });

    }
}
