/*
 * Receives push pre-announcements through Firebase Cloud Messaging, fetches the full messages over
 * HTTP on background threads, keeps them in a list persisted as JSON in default shared
 * preferences, and shows unread ones in the notification shade. A stored message refreshes one
 * ongoing summary notification, while a message marked not to be stored gets a one-off dismissible
 * notification instead. Message state lives in the static shared instance: the service object the
 * system creates forwards incoming messages to it, and the fetch threads call into it as well.
 * Loading, saving and processing are synchronized on that instance, and processing saves, which
 * sorts the list newest first, before it rebuilds the summary.
 */
package nl.melranex.apps.base.communications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.model.push.PushMessage;
import nl.melranex.apps.base.view.LibraryActivity;
import nl.melranex.apps.spirogram.R;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler extends FirebaseMessagingService {
    /**
     * The key under which the whole message list is stored as one JSON array string.
     */
    private final String ALL_PUSH_MESSAGES_PREFERENCES_KEY = "ALL_PUSH_MESSAGES_PREFERENCES_KEY";
    /**
     * The highest message ID ever saved; saveMessages only raises it and never lowers it.
     */
    private static final String MOST_RECENT_PUSH_MESSAGE_ID = "MOST_RECENT_PUSH_MESSAGE_ID";


    /**
     * Only updateNotification calls this, and only after a summary is posted, not when the shade
     * is cleared instead.
     */
    public interface MessageDelegate {
        void notificationUpdate();
    }

    /**
     * Single listener: setting a new one replaces the old one, and null turns callbacks off.
     */
    private MessageDelegate delegate;

    /**
     * Every method that touches the message list goes through this instance; the service instance
     * the system creates only forwards to it.
     */
    public static final NotificationHandler shared = new NotificationHandler();


    public static final String NOTIFICATION_CHANNEL_PUSH_MESSAGE = "NOTIFICATION_CHANNEL_PUSH_MESSAGE";
    /**
     * A fixed ID, so each update replaces the summary in place; low-priority notifications use 1
     * instead.
     */
    public static final int MESSAGE_NOTIFICATION_ID = 0;



    /**
     * Each save sorts this newest first, and the summary's tap target and text rely on that order.
     */
    public ArrayList<PushMessage> allMessages = new ArrayList<>();
    /**
     * Mirrors the IDs in allMessages for fast duplicate checks; loading and processing keep both
     * collections in step.
     */
    public final HashSet<Integer> allMessageIDs = new HashSet<>();
    /**
     * Scratch array, reset to empty after each load and save so no data stays here between calls.
     */
    private JSONArray allMessagesJSON = new JSONArray();
    private final DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy, HH:mm:ss");

    public void requestMissedNotifications(Context ctx) {
        requestMissedNotifications(ctx, null);
    }

    /**
     * The callback runs on the fetch thread, not on the caller's, once the attempt ends, whether
     * it succeeded, got a non-OK status or hit an IO or JSON error; it is not run when the user is
     * not registered yet.
     */
    public void requestMissedNotifications(final Context ctx, final Runnable callback) {
        System.out.println("requesting missed notifications");
        // A stored 'firsttime' value of 0 counts as unregistered, and no request is made then.
        if (Preferences.getIntPref(ctx, "firsttime", 0) == 0) {
            System.out.println("User is not registered yet - not looking for old notifications");
            return;
        }
        Thread t = new Thread(null, () -> {
            try {
                // Sent as from_message_id in the query; it is 0 here.
                long lastPushDate = 0;
                System.out.println("Trying to fetch all messages from GZM since : " + lastPushDate);
                StringBuilder sbResponse = new StringBuilder();
                int response = CommunicationsUtil.doGet("https://www.health-service.example/gzm/message?from_message_id=" + lastPushDate + "&userapp_id=" + Preferences.getStringPref(ctx, "userappid", ""), sbResponse);
                if (response == HttpURLConnection.HTTP_OK) {
                    String jsonText = sbResponse.toString();
                    JSONArray jsonArray = new JSONArray(jsonText);
                    System.out.println("Response obtained.");
                    // Entries whose ID is already known are skipped in processPushMessageFromJSON,
                    // so fetching old messages again adds nothing twice. A bad entry ends the loop
                    // there, and the entries before it stay processed.
                    try {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            NotificationHandler.shared.processPushMessageFromJSON(jsonArray.getJSONObject(i),ctx);
                        }
                    } catch (Exception e) {
                        System.out.println("unable to parse json: " + jsonArray.toString());
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("unable to get them, result: " + response);
                }
                if (callback != null) {
                    callback.run();
                }
            } catch (IOException | JSONException e) {
                if (callback != null) {
                    callback.run();
                }
                System.out.println("Error occurred while trying to fetch all messages from GZM");
                e.printStackTrace();
            }
        });
        t.start();
    }

    public void setDelegate(MessageDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Writes the whole list as JSON and raises the stored maximum ID. commit() writes
     * synchronously, so it blocks the calling thread. Like loading, it waits for a message being
     * processed on a fetch thread, whose list it sorts.
     */
    public synchronized void saveMessages(Context context) {
        try {
            System.out.println("About to save all messages " + printAllMessageIDs());
            // Starting from the stored maximum means it only grows: a stored 40 and list IDs 12
            // and 57 give 57, while a stored 90 stays 90.
            long maxMessageID = PreferenceManager.getDefaultSharedPreferences(context).getLong(MOST_RECENT_PUSH_MESSAGE_ID, 0);
            allMessagesJSON = new JSONArray();
            // Newest first: messages dated Mon, Wed and Tue end up as Wed, Tue, Mon.
            Collections.sort(allMessages, (lhs, rhs) -> rhs.getDate().compareTo(lhs.getDate()));
            for(PushMessage message : allMessages) {
                System.out.println("Adding this ID to saved storage: " + message.getId());
                if(message.getId() > maxMessageID) {
                    maxMessageID = message.getId();
                }
                allMessagesJSON.put(message.toJson());
            }
            System.out.println("Saving this json file: "  + allMessagesJSON.toString(5));
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ALL_PUSH_MESSAGES_PREFERENCES_KEY, allMessagesJSON.toString()).putLong(MOST_RECENT_PUSH_MESSAGE_ID, maxMessageID).commit();
            System.out.println("Save all success");
            System.out.println("Just saved " + allMessages.size() + " messages " + printAllMessageIDs());
            allMessagesJSON = new JSONArray();
        } catch (JSONException e) {
            System.out.println("save all error");
            e.printStackTrace();
        }
    }

    public synchronized void loadMessages(Context context) {
        System.out.println("Loading messages " + printAllMessageIDs());
        // Clearing first means an empty stored string leaves both collections empty, and a JSON
        // error midway leaves only the entries parsed before it.
        allMessages.clear();
        allMessageIDs.clear();
        allMessagesJSON = new JSONArray();
        String oldPushMessages= PreferenceManager.getDefaultSharedPreferences(context).getString(ALL_PUSH_MESSAGES_PREFERENCES_KEY, "");
        System.out.println("Loaded this json file: " + oldPushMessages);
        if(!oldPushMessages.isEmpty()) {
            try {
                allMessagesJSON = new JSONArray(oldPushMessages);
                for (int i = 0; i < allMessagesJSON.length(); i++) {
                    JSONObject jsonObject = allMessagesJSON.getJSONObject(i);
                    PushMessage m = new PushMessage(jsonObject);
                    System.out.println("Message found to load. ID: " + m.getId());
                    allMessages.add(m);
                    allMessageIDs.add(m.getId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Just loaded " + allMessages.size() + " messages. AllMessageIDs sizee:" + allMessageIDs.size() + printAllMessageIDs());
        allMessagesJSON = new JSONArray();
    }

    // For user interface stuff - get all notifs
    public StatusBarNotification[] getAllStatusBarNotifications(Context ctx) {
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);

        // The system returns only this app's own active notifications.
        return mNotificationManager.getActiveNotifications();
    }

    public void clearAllNotifications(Context ctx) {
        System.out.println("Clearing all notifications");
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);

        StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();

        // Cancels every notification of this app by ID, both the ongoing summary and any
        // low-priority ones.
        for(StatusBarNotification notif : notifications) {
            mNotificationManager.cancel(notif.getId());
        }

        System.out.println("Cleared via clearall");

        // Now go through all messages and set them to read
        for (PushMessage m : allMessages) {
            m.read = true;
        }

        // Persists the read flags so they survive a reload; saving also sorts the list again.
        shared.saveMessages(ctx);
    }

    public void updateNotification(final boolean newPushNotification, Context ctx) {
        if(ctx == null) {
            return;
        }

        System.out.println("Updating notification shade.");

        // With nothing stored or nothing unread the summary would be empty, so the shade is
        // cleared instead, which also marks every message read and saves.
        if(allMessages.isEmpty()) {
            System.out.println("No messages - clearing shade to be sure");
            clearAllNotifications(ctx);
            return;
        }

        ArrayList<PushMessage> msgs = new ArrayList<>();
        for(PushMessage m : allMessages) {
            if(!m.read) {
                msgs.add(m);
            }
        }

        if(msgs.isEmpty()) { // Unread is empty?
            System.out.println("No unread messages - clearing shade to be sure");
            clearAllNotifications(ctx);
            return;
        }

        int size = msgs.size();

        // High priority - notification stays in shade

        // Intent to open when we tap it
        Intent intent = new Intent(ctx, LibraryActivity.class);

        intent.putExtra("fromPopup", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // After a save the list is newest first, so a tap opens the newest unread message.
        intent.putExtra("messageIDToOpen", msgs.get(0).getId());

        // Request code 0 keeps this PendingIntent apart from the low-priority one, which uses code
        // 1. The two intents differ only in extras, which the system ignores when matching them,
        // so a shared code would overwrite one messageIDToOpen with the other.
        final PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Ongoing and not auto-cancelled, so only clearing the shade removes it; setNumber carries
        // the unread count.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setNumber(size)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentTitle(ctx.getString(R.string.gcm_message))
                .setStyle(null);

        // A new message plays the sound, while a refresh re-posts silently and, with
        // setOnlyAlertOnce, does not alert again.
        if(newPushNotification) {
            mBuilder.setSound(alarmSound).setOnlyAlertOnce(false);
        } else {
            mBuilder.setSound(null).setOnlyAlertOnce(true); // Update generic notif but don't play sound again
        }

        // From Android 8 a channel is required; creating one again with an existing ID keeps that
        // channel's existing settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_PUSH_MESSAGE, "Medora Care", NotificationManager.IMPORTANCE_HIGH));
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_PUSH_MESSAGE);
        }

        if(size == 1) { // One message, just have text of message
            PushMessage m = msgs.get(0);
            if(m.getSubject() != null && !m.getSubject().equals("")) {
                mBuilder.setContentText(m.getSubject());
            } else { // have default string instead of blank
                mBuilder.setContentText(ctx.getResources().getString(R.string.MESSAGE_FROM_MELRANEX));
            }
        } else { // More than one
            // Inbox lines follow the list order, newest first, and the collapsed text shows the
            // last entry, which is the oldest unread message. Example: unread Wed, Tue, Mon give
            // lines Wed, Tue, Mon, Mon's subject as text and the summary "You have 3 messages".
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle()
                    .setBigContentTitle(ctx.getString(R.string.gcm_message))
                    .setSummaryText("You have " + size + " messages");
            for(int i = 0; i < size; i++) {
                if(msgs.get(i).getSubject() != null && !msgs.get(i).getSubject().equals("")) {
                    inbox.addLine(msgs.get(i).getSubject());
                } else {
                    inbox.addLine(ctx.getResources().getString(R.string.MESSAGE_FROM_MELRANEX));
                }
            }
            if(msgs.get(msgs.size()-1).getSubject() != null && !msgs.get(msgs.size()-1).getSubject().equals("")) {
                mBuilder.setContentText(msgs.get(msgs.size()-1).getSubject());
            } else {
                mBuilder.setContentText(ctx.getResources().getString(R.string.MESSAGE_FROM_MELRANEX));
            }

            mBuilder.setStyle(inbox);
        }

        System.out.println("Sending notification now.");

        // The same ID each time, so this replaces the previous summary rather than adding a second
        // one.
        mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, mBuilder.build());

        if(delegate != null) {
            delegate.notificationUpdate();
        }

    }

    public void onNewToken(String token) {
        System.out.println("New token received");
        super.onNewToken(token);
        Log.d("NEW_TOKEN", "New token received");
        // Only stores the token under 'GCM_regid'; nothing here sends it on.
        Preferences.setStringPref(this, "GCM_regid", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The system creates its own instance of this service, so the work is forwarded to shared,
        // where the list lives.
        shared.handleReceivedMessage(remoteMessage, this.getBaseContext());
    }

    public void handleReceivedMessage(final RemoteMessage preAnnouncement, final Context context) {
        System.out.println("OnMessageReceived");
        System.out.println(printAllMessageIDs());

        // After the process was killed the list is empty. Loading first restores the IDs for
        // duplicate checks and keeps the next save, which writes the whole list, from replacing
        // the stored messages with only the new one.
        if(allMessages.isEmpty()) {
            System.out.println("All messages is empty (app is probably killed) - loading old ones");
            loadMessages(context);
        }
        System.out.println("Received preAnnouncement: " + preAnnouncement);
        try {
            // Null extras throw here and land in the catch below, which logs them and fetches
            // nothing.
            if(!preAnnouncement.toIntent().getExtras().isEmpty()) {
                System.out.println("Preannouncemnet has these extras: ");
                for(String key : preAnnouncement.toIntent().getExtras().keySet()) {
                    System.out.println(key + " ----> " + preAnnouncement.toIntent().getExtras().get(key));
                }
                // The payload only announces a message; its 'message-id' data value picks the full
                // message fetched over HTTP.
                requestFullMessage(preAnnouncement.getData().get("message-id"), context);
            } else {
                System.out.println("Data is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error occurred");
        }
    }

    private void requestFullMessage(final String messageID, final Context context) {
        System.out.println("Requesting full message.");
        // The same registration check as for missed notifications; it returns without fetching.
        if (Preferences.getIntPref(context, "firsttime", 0) == 0) {
            System.out.println("User is not registered yet - not going to request the full details on this preannouncement");
            return;
        }
        final Thread t = new Thread(null, () -> {
            try {
                    StringBuilder sbResponse = new StringBuilder();
                    int response = CommunicationsUtil.doGet("https://www.health-service.example/gzm/message?message_id=" + messageID + "&userapp_id=" + Preferences.getStringPref(context, "userappid", ""), sbResponse);
                    // Non-OK responses are ignored here, and IO and JSON errors are only logged.
                    if (response == HttpURLConnection.HTTP_OK) {
                        String jsonText = sbResponse.toString();
                        JSONArray jsonArray = new JSONArray(jsonText);
                        System.out.println("Response obtained from server for full message.");
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                NotificationHandler.shared.processPushMessageFromJSON(jsonArray.getJSONObject(i),context);
                            }
                        } catch (Exception e) {
                            System.out.println("unable to parse json: " + jsonArray.toString());
                            e.printStackTrace();
                        }
                    }

            } catch (IOException | JSONException e) {
                System.out.println("Error occurred while downloading full message with id " + messageID);
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Can throw JSONException before any state changes. In that case nothing is added or shown.
     * Each fetch thread comes here, so one message is processed at a time.
     */
    public synchronized void processPushMessageFromJSON(JSONObject jsonObject, Context context) throws JSONException {
        System.out.println("Trying to convert a JSON object into a PushMessage ");
        PushMessage newPushMessage = new PushMessage(jsonObject);
        // New messages always start unread, whatever the JSON holds.
        newPushMessage.read = false;

        // Only stored IDs are checked. Messages not stored in the app never enter the set, so the
        // same one notifies again each time it arrives.
        if(shared.allMessageIDs.contains(newPushMessage.getId())) {
            System.out.println("Warning - duplicate notification, not saving or anything");
        } else {
            System.out.println("Brand new message - sending a notification now");
            if(newPushMessage.getStoreInApp()) {
                System.out.println("Says to store in app");
                shared.allMessages.add(newPushMessage);
                shared.allMessageIDs.add(newPushMessage.getId());
                System.out.println("Just added to allMessages - " + printAllMessageIDs());
                // Saving comes before the update because the save sorts the list newest first,
                // which the summary's tap target and line order rely on.
                shared.saveMessages(context);
                shared.updateNotification(true, context);
            } else {
                System.out.println("says to not store in app");
                shared.sendLowPriorityNotification(newPushMessage, context);
            }
        }
    }

    private String printAllMessageIDs() {
        // HashSet order is unspecified, so the printed IDs need not follow the list order.
        return Arrays.toString(shared.allMessageIDs.toArray());
    }

    private void sendLowPriorityNotification(PushMessage m, Context ctx) {
        if(ctx == null) {
            return;
        }
        Intent intent = new Intent(ctx, LibraryActivity.class);

        intent.putExtra("fromPopup", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("messageIDToOpen", m.getId());

        // A fixed ID of 1 and request code 1 mean a second low-priority message replaces the first
        // one's notification and tap target.
        final PendingIntent pi = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);

        String text;
        if(m.getSubject() != null && !m.getSubject().equals("")) {
            text = m.getSubject();
        } else {
            text = ctx.getResources().getString(R.string.MESSAGE_FROM_MELRANEX);
        }

        // Auto-cancelled on tap and not ongoing, unlike the summary. This message is not counted
        // or kept in the list.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setNumber(1)
                .setAutoCancel(true) // Tap it and it's gone
                .setOngoing(false)
                .setContentTitle(ctx.getString(R.string.gcm_message))
                .setStyle(null)
                .setSound(alarmSound)
                .setOnlyAlertOnce(false)
                .setContentText(text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_PUSH_MESSAGE, "Medora Care", NotificationManager.IMPORTANCE_HIGH));
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_PUSH_MESSAGE);
        }

        System.out.println("Sending notification now");
        mNotificationManager.notify(1, mBuilder.build()); // 1 means not reusing 0, which is used by generic notifs
    }

}
