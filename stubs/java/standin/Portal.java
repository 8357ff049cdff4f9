package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in (README): the run's side of the portal stand-in (stubs/portal/PortalStandIn.java),
 * which runs as a process of its own: what an SMS brought, messages posted, what the portal holds.
 */
public class Portal {
    private static final String RUN = "https://www.portal.example/stand-in/";

    /**
     * Waits until the portal stand-in answers, then puts its state back to the accounts file's.
     */
    public static void reset() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                call("POST", "reset", "{}");
                return;
            } catch (java.io.IOException e) {
                if (tries == 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** The last code sent by SMS to the phone. */
    public static String sms(String phone) throws Exception {
        return new JSONObject(call("GET", "sms?phone=" + java.net.URLEncoder.encode(phone, "UTF-8"), null)).getString("code");
    }

    /** Posts a message for the user's app registrations, which the portal announces by push. */
    public static int postMessage(String username, String subject, String content, boolean storeInApp) throws Exception {
        JSONObject message = new JSONObject().put("username", username).put("Subject", subject)
                .put("Content", content).put("StoreInApp", storeInApp);
        return new JSONObject(call("POST", "messages", message.toString())).getInt("MessageID");
    }

    /** The pre-announcements queued for a push token, taken from the queue. */
    public static JSONArray push(String token) throws Exception {
        return new JSONArray(call("GET", "push?token=" + token, null));
    }

    public static JSONArray observations(String username) throws Exception {
        return new JSONArray(call("GET", "observations?username=" + username, null));
    }

    public static JSONArray registrations(String username) throws Exception {
        return new JSONArray(call("GET", "registrations?username=" + username, null));
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(RUN + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            in.transferTo(answer);
            if (code >= 400) throw new IllegalStateException(method + " " + path + ": " + code + " " + answer);
            return answer.toString("UTF-8");
        }
    }
}
