// Stand-in (README): the portal, two-factor sign-in and message service that the app calls, which
// can't be had here; written from the app's callers (TwoFactorAuthentication, Register,
// LoginActivity, CommunicationsUtil, ResultsActivity, NotificationHandler). An HTTPS server on
// 127.0.0.1:443 whose state lives in memory, starting from the accounts file, with /stand-in/
// endpoints for the tests and the app's start (reset, SMS codes, messages, pushes, what was stored).
//   java -cp json.jar PortalStandIn.java <PKCS12 key store, password "standin"> <accounts file>

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalStandIn {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final long COOLDOWN_MILLIS = 3_000;
    private static final long SESSION_MILLIS = 15 * 60 * 1000;
    private static final String RECEIVER_PATH = "/app/api/auth/2fa/tokenreceiver";
    private static final Pattern AUTHORIZATION =
            Pattern.compile("GZM-USERNAME-AND-PASSWORD username=\"([^\"]*)\", password=\"([^\"]*)\"");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{10,15}");
    private static final DateTimeFormatter MESSAGE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    static class Account {
        final String username, password, userId, externalId;
        String phone, twoFactor;   // twoFactor: yes (set up), no (needs setup) or none (not needed)
        String code;               // the last code initiation sent, until app_reg uses it
        long codeSentAt;
        Receiver pending;          // the token receiver waiting for its code

        Account(String username, String password, String phone, String twoFactor) {
            this.username = username;
            this.password = password;
            this.phone = phone;
            this.twoFactor = twoFactor;
            this.userId = UUID.nameUUIDFromBytes(("user:" + username).getBytes(UTF_8)).toString();
            this.externalId = UUID.nameUUIDFromBytes(("patient:" + username).getBytes(UTF_8)).toString();
        }
    }

    static class Registration {
        String userAppId, sharedSecret, deviceId, appVersion, pinHash;
        Account account;
    }

    static class Session {
        final Registration registration;
        long lastUse = System.currentTimeMillis();

        Session(Registration registration) {
            this.registration = registration;
        }
    }

    record Receiver(String phone, String code) {}

    record Message(int id, JSONObject json, Set<String> userAppIds) {}

    record Request(String method, String path, Map<String, String> query, Headers headers, String body) {}

    record Reply(int status, Object body) {}

    /** Ends a request early with the reply it carries. */
    static class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(Reply reply) {
            this.reply = reply;
        }
    }

    private final Path accountsFile;
    private Map<String, Account> accounts;
    private Map<String, Registration> registrations;
    private Map<String, Session> sessions;
    private Map<String, String> sms;
    private Map<String, List<JSONObject>> pushes;
    private Map<String, List<JSONObject>> observations;
    private List<Message> messages;
    private int nextUserAppId, nextMessageId, nextObservationId;

    PortalStandIn(Path accountsFile) throws IOException {
        this.accountsFile = accountsFile;
        reset();
    }

    public static void main(String[] args) throws Exception {
        PortalStandIn standIn = new PortalStandIn(Path.of(args[1]));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("portal stand-in ready");
    }

    /** Every piece of state back to the accounts file's. */
    private void reset() throws IOException {
        accounts = new LinkedHashMap<>();
        for (String line : Files.readAllLines(accountsFile)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length != 4 || !Set.of("yes", "no", "none").contains(f[3])
                    || f[3].equals("yes") && f[2].equals("-")) {
                throw new IOException("bad account line in " + accountsFile + ": " + line);
            }
            accounts.put(f[0], new Account(f[0], f[1], f[2].equals("-") ? null : f[2], f[3]));
        }
        registrations = new LinkedHashMap<>();
        sessions = new HashMap<>();
        sms = new HashMap<>();
        pushes = new HashMap<>();
        observations = new HashMap<>();
        messages = new ArrayList<>();
        nextUserAppId = 1001;
        nextMessageId = nextObservationId = 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            Request r = new Request(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), UTF_8));
            synchronized (this) {
                reply = route(r);
            }
        } catch (Refusal e) {
            reply = e.reply;
        } catch (JSONException | IllegalArgumentException e) {
            // app_reg, code_reg, appLogin and update answer their errors in a 200
            reply = path.startsWith("/gzm/appreg/") || path.startsWith("/api/")
                    ? legacyError("Ongeldig verzoek")
                    : new Reply(400, error("bad request: " + e.getMessage()));
        } catch (RuntimeException | IOException e) {
            reply = new Reply(500, error(e.toString()));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status());
        try {
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
            } else {
                byte[] bytes = reply.body().toString().getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(reply.status(), bytes.length);
                ex.getResponseBody().write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(Request r) throws IOException {
        return switch (r.method() + " " + r.path()) {
            case "POST /app/api/auth/2fa/initiation" -> initiation(r);
            case "POST " + RECEIVER_PATH -> createReceiver(r);
            case "POST /gzm/appreg/app_reg" -> appReg(r);
            case "POST /gzm/appreg/code_reg" -> codeReg(r);
            case "POST /api/appLogin" -> appLogin(r);
            case "POST /api/appreg/update" -> appUpdate(r);
            case "GET /gzm/gzm8/persoon/SPIROMIR/id" ->
                    new Reply(200, new JSONObject().put("externalId", session(r).account.externalId));
            case "POST /gzm/gzm8/api-alias/fhir-v1/Observation" -> observation(r);
            case "GET /gzm/message" -> messages(r);
            case "POST /stand-in/reset" -> {
                reset();
                yield new Reply(200, new JSONObject());
            }
            case "GET /stand-in/sms" -> {
                String phone = r.query().get("phone");
                if (!sms.containsKey(phone)) {
                    throw refuse(404, "no SMS sent to " + phone);
                }
                yield new Reply(200, new JSONObject().put("phone", phone).put("code", sms.get(phone)));
            }
            case "POST /stand-in/messages" -> postMessage(r);
            case "GET /stand-in/push" -> {
                List<JSONObject> queued = pushes.remove(r.query().get("token"));
                yield new Reply(200, new JSONArray(queued == null ? List.of() : queued));
            }
            case "GET /stand-in/observations" ->
                    new Reply(200, new JSONArray(observations.getOrDefault(r.query().get("username"), List.of())));
            case "GET /stand-in/registrations" -> registrations(r.query().get("username"));
            default -> {
                if (r.method().equals("PATCH") && r.path().startsWith(RECEIVER_PATH + "/")) {
                    yield validateReceiver(r, r.path().substring(RECEIVER_PATH.length() + 1));
                }
                yield new Reply(404, error("no such path: " + r.method() + " " + r.path()));
            }
        };
    }

    /** The account that the Authorization header names, or a refusal: 401 malformed, 403 unknown. */
    private Account authenticate(Request r) {
        String header = r.headers().getFirst("Authorization");
        Matcher m = AUTHORIZATION.matcher(header == null ? "" : header);
        String username, password;
        try {
            if (!m.matches()) {
                throw new IllegalArgumentException();
            }
            username = new String(Base64.getUrlDecoder().decode(m.group(1)), UTF_8);
            password = new String(Base64.getUrlDecoder().decode(m.group(2)), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refusal(new Reply(401, errors("BAD_AUTHENTICATION")));
        }
        Account a = accounts.get(username);
        if (a == null || !a.password.equals(password)) {
            throw new Refusal(new Reply(403, errors("INVALID_CREDENTIALS")));
        }
        return a;
    }

    private Reply initiation(Request r) {
        Account a = authenticate(r);
        JSONObject attributes = new JSONObject();
        JSONObject data = new JSONObject().put("type", "2fa_initiation").put("attributes", attributes);
        switch (a.twoFactor) {
            case "none" -> attributes.put("result", "NOT_NEEDED");
            case "no" -> {
                attributes.put("result", "NEEDS_SETUP");
                data.put("relationships", userRelationship(a));
            }
            default -> {
                long left = a.codeSentAt + COOLDOWN_MILLIS - System.currentTimeMillis();
                if (left > 0) {
                    attributes.put("result", "COOLDOWN").put("cooldownSecondsLeft", Math.max(1, (left + 999) / 1000));
                } else {
                    a.code = sendCode(a.phone);
                    a.codeSentAt = System.currentTimeMillis();
                    attributes.put("result", "SENT");
                }
                String hint = a.phone.substring(0, a.phone.length() - 2).replaceAll("[0-9]", "*")
                        + a.phone.substring(a.phone.length() - 2);
                attributes.put("receiverType", "SMS").put("phoneNumberHint", hint);
            }
        }
        return new Reply(200, new JSONObject().put("data", data));
    }

    /** The authenticated account, if its two-factor sign-in is not set up yet. */
    private Account accountToSetUp(Request r) {
        Account a = authenticate(r);
        if (a.twoFactor.equals("yes")) {
            throw new Refusal(new Reply(409, errors("SETUP_ALREADY_DONE")));
        }
        return a;
    }

    private Reply createReceiver(Request r) {
        Account a = accountToSetUp(r);
        String phone = text(new JSONObject(r.body()), "data", "attributes", "phoneNumber");
        if (!PHONE.matcher(phone).matches()) {
            return new Reply(400, errors("PHONE_NUMBER_INVALID"));
        }
        a.pending = new Receiver(phone, sendCode(phone));
        JSONObject attributes = new JSONObject().put("receiverType", "SMS").put("phoneNumber", phone)
                .put("status", "TEMPORARY");
        return new Reply(201, new JSONObject().put("data", new JSONObject().put("type", "2fa_tokenreceiver")
                .put("attributes", attributes).put("relationships", userRelationship(a))));
    }

    /** The app sends its user id as the receiver id. */
    private Reply validateReceiver(Request r, String id) {
        Account a = accountToSetUp(r);
        Receiver pending = a.pending;
        if (pending == null || !id.equals(a.userId)) {
            return new Reply(404, errors("NEEDS_SETUP"));
        }
        JSONObject body = new JSONObject(r.body());
        String phone = text(body, "data", "attributes", "phoneNumber");
        if (!PHONE.matcher(phone).matches()) {
            return new Reply(400, errors("PHONE_NUMBER_INVALID"));
        }
        if (!phone.equals(pending.phone())) {
            return new Reply(400, errors("PHONE_NUMBER_WRONG"));
        }
        if (!text(body, "meta", "token").equals(pending.code())) {
            return new Reply(400, errors("2FA_TOKEN_INVALID"));
        }
        a.phone = phone;
        a.twoFactor = "yes";
        a.pending = null;
        return new Reply(204, null);
    }

    private Reply appReg(Request r) {
        JSONObject body = new JSONObject(r.body());
        Account a = accounts.get(r.query().get("_username"));
        if (a == null || !a.password.equals(r.query().get("_passwd"))) {
            return legacyError("Gebruikersnaam of wachtwoord is onjuist");
        }
        if (a.twoFactor.equals("no")) {
            return legacyError("Tweestapsverificatie is nog niet ingesteld voor dit account");
        }
        if (a.twoFactor.equals("yes")) {
            if (a.code == null || !a.code.equals(r.query().get("_2fa_token"))) {
                return legacyError("De verificatiecode is onjuist of al gebruikt");
            }
            a.code = null;
        }
        Registration reg = new Registration();
        reg.userAppId = String.valueOf(nextUserAppId++);
        reg.sharedSecret = random(32);
        reg.account = a;
        reg.deviceId = body.optString("DeviceID");
        reg.appVersion = body.optString("AppVersion");
        registrations.put(reg.userAppId, reg);
        return new Reply(200, new JSONObject().put("SessionToken", newSession(reg))
                .put("SharedSecret", reg.sharedSecret).put("UserAppID", reg.userAppId));
    }

    private Reply codeReg(Request r) {
        JSONObject body = new JSONObject(r.body());
        Registration reg = registration(body);
        String code = body.optString("Code");
        if (!code.equals(body.optString("CodeVerify"))) {
            return legacyError("De pincodes komen niet overeen");
        }
        if (!hmac(reg.sharedSecret, code + "#" + code + "#" + reg.userAppId).equals(body.optString("Signature"))) {
            return legacyError("Ongeldige handtekening");
        }
        reg.pinHash = code;
        return new Reply(200, new JSONObject().put("Result", "OK"));
    }

    /** IDHash = sha256hex(md5hex(PIN) + slot + SharedSecret + DeviceID), this 30 s slot or the one before. */
    private Reply appLogin(Request r) {
        JSONObject body = new JSONObject(r.body());
        Registration reg = registration(body);
        if (reg.pinHash == null) {
            return legacyError("Er is nog geen pincode ingesteld voor deze app");
        }
        long slot = System.currentTimeMillis() / 30_000;
        String idHash = body.optString("IDHash");
        if (!idHash.equals(sha256(reg.pinHash + slot + reg.sharedSecret + reg.deviceId))
                && !idHash.equals(sha256(reg.pinHash + (slot - 1) + reg.sharedSecret + reg.deviceId))) {
            return legacyError("Onjuiste pincode");
        }
        return new Reply(200, new JSONObject().put("SessionToken", newSession(reg)));
    }

    private Reply appUpdate(Request r) {
        JSONObject body = new JSONObject(r.body());
        Registration reg = registration(body);
        reg.appVersion = body.optString("AppVersion", reg.appVersion);
        return new Reply(200, new JSONObject());
    }

    private Registration registration(JSONObject body) {
        Registration reg = registrations.get(body.optString("UserAppID"));
        if (reg == null) {
            throw new Refusal(legacyError("Onbekende app-registratie"));
        }
        return reg;
    }

    private Reply observation(Request r) {
        Registration reg = session(r);
        JSONObject obs = new JSONObject(r.body());
        String patient = "Patient/" + reg.account.externalId;
        JSONArray contained = obs.optJSONArray("contained");
        JSONArray related = obs.has("related") ? obs.optJSONArray("related") : new JSONArray();
        if (!"Observation".equals(obs.optString("resourceType"))) {
            throw refuse(400, "resourceType must be \"Observation\"");
        }
        if (!text(obs, "subject", "reference").endsWith(patient)) {
            throw refuse(400, "subject.reference must end in " + patient);
        }
        if (contained == null || related == null) {
            throw refuse(400, "contained and related must be arrays");
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < contained.length(); i++) {
            ids.add("#" + text(contained.optJSONObject(i), "id"));
        }
        for (int i = 0; i < related.length(); i++) {
            String target = text(related.optJSONObject(i), "target", "reference");
            if (target.equals("#") || !ids.contains(target)) {
                throw refuse(400, "related[" + i + "].target.reference \"" + target + "\" names no contained resource");
            }
        }
        obs.put("id", String.valueOf(nextObservationId++));
        observations.computeIfAbsent(reg.account.username, k -> new ArrayList<>()).add(obs);
        return new Reply(201, obs);
    }

    /** ?message_id=N: that message if it is the user's; ?from_message_id=N: the user's after N. */
    private Reply messages(Request r) {
        String one = r.query().get("message_id");
        String from = r.query().get("from_message_id");
        if (one == null && from == null) {
            throw refuse(400, "message_id or from_message_id is needed");
        }
        int n = Integer.parseInt(one != null ? one : from);
        JSONArray found = new JSONArray();
        for (Message m : messages) {
            if (m.userAppIds().contains(r.query().get("userapp_id")) && (one != null ? m.id() == n : m.id() > n)) {
                found.put(m.json());
            }
        }
        return new Reply(200, found);
    }

    private Reply postMessage(Request r) {
        JSONObject body = new JSONObject(r.body());
        Account a = accounts.get(body.optString("username"));
        if (a == null) {
            throw refuse(404, "unknown username: " + body.optString("username"));
        }
        int id = nextMessageId++;
        JSONObject json = new JSONObject().put("MessageID", id).put("Subject", body.optString("Subject"))
                .put("Content", body.optString("Content"))
                .put("MessageDate", LocalDateTime.now().format(MESSAGE_DATE))
                .put("StoreInApp", body.optBoolean("StoreInApp", true))
                .put("ActionUrl", body.optString("ActionUrl", ""));
        Message message = new Message(id, json, new HashSet<>());
        for (Registration reg : registrations.values()) {
            if (reg.account == a) {
                message.userAppIds().add(reg.userAppId);
                pushes.computeIfAbsent(reg.deviceId, k -> new ArrayList<>())
                        .add(new JSONObject().put("message-id", String.valueOf(id)));
            }
        }
        messages.add(message);
        return new Reply(201, new JSONObject().put("MessageID", id));
    }

    private Reply registrations(String username) {
        JSONArray found = new JSONArray();
        for (Registration reg : registrations.values()) {
            if (reg.account.username.equals(username)) {
                found.put(new JSONObject().put("AppVersion", reg.appVersion).put("PinSet", reg.pinHash != null));
            }
        }
        return new Reply(200, found);
    }

    /** The registration of the JSESSIONID cookie's session, used now; else a 401 refusal. */
    private Registration session(Request r) {
        long now = System.currentTimeMillis();
        for (String cookies : r.headers().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                cookie = cookie.trim();
                Session s = cookie.startsWith("JSESSIONID=") ? sessions.get(cookie.substring(11)) : null;
                if (s != null && now - s.lastUse <= SESSION_MILLIS) {
                    s.lastUse = now;
                    return s.registration;
                }
            }
        }
        throw refuse(401, "no valid session: sign in first (cookie JSESSIONID)");
    }

    private String newSession(Registration reg) {
        String token = random(16).toUpperCase();
        sessions.put(token, new Session(reg));
        return token;
    }

    private String sendCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        sms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return code;
    }

    private static JSONObject userRelationship(Account a) {
        JSONObject user = new JSONObject().put("type", "user").put("id", a.userId);
        return new JSONObject().put("user", new JSONObject().put("data", user));
    }

    /** The string at the end of path in o, "" where anything on the way is missing. */
    private static String text(JSONObject o, String... path) {
        for (int i = 0; o != null && i < path.length - 1; i++) {
            o = o.optJSONObject(path[i]);
        }
        return o == null ? "" : o.optString(path[path.length - 1]);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    /** A '+' stays a plus: the app encodes spaces as %20, and phone numbers start with '+'. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), UTF_8);
    }

    private static JSONObject errors(String code) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)));
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }

    private static Reply legacyError(String message) {
        return new Reply(200, new JSONObject().put("Error", message));
    }

    private static Refusal refuse(int status, String message) {
        return new Refusal(new Reply(status, error(message)));
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
