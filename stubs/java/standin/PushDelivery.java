package standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Stand-in (README): Firebase's push delivery, which can't be had here. At the app's first start it
 * hands the messaging service that the manifest names a token; deliver() hands it each
 * pre-announcement that the portal stand-in queued for that token, as Firebase would.
 */
public class PushDelivery {
    public final String token = UUID.randomUUID().toString();
    private final FirebaseMessagingService service;

    @SuppressWarnings("unchecked")
    public PushDelivery(Application app) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo named = app.getPackageManager().queryIntentServices(event, 0).get(0);
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(named.serviceInfo.name);
        service = (FirebaseMessagingService) Robolectric.buildService(type, event).create().get();
        service.onNewToken(token);
    }

    /**
     * Delivers the queued pre-announcements; returns how many.
     */
    public int deliver() throws Exception {
        JSONArray announcements = Portal.push(token);
        for (int i = 0; i < announcements.length(); i++) {
            service.onMessageReceived(new RemoteMessage.Builder(token + "@fcm.googleapis.com")
                    .addData("message-id", announcements.getJSONObject(i).getString("message-id")).build());
        }
        return announcements.length();
    }
}
