package nl.melranex.apps;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalsaren.spirobanksmartsdk.DeviceManager;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import nl.melranex.apps.base.communications.CommunicationsUtil;
import nl.melranex.apps.base.communications.Hash;
import nl.melranex.apps.base.communications.NotificationHandler;
import nl.melranex.apps.base.dal.Preferences;
import nl.melranex.apps.base.dal.Database;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.base.utils.LockLoginHelper;
import nl.melranex.apps.spiro.dal.SpiroPreferences;
import nl.melranex.apps.spiro.view.GzmDeviceCallback;
import nl.melranex.apps.spiro.view.GzmDeviceManagerCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import nl.melranex.apps.spiro.view.DeviceManagerActivity;
import nl.melranex.apps.spiro.view.MirFvcTestActivity;
import nl.melranex.apps.spirogram.R;

import standin.Portal;
import standin.PushDelivery;
import standin.ShadowPlayServices;
import standin.Spirometer;

/**
 * Runs the app as its start does (SpiroApp from the manifest, Play services present) and puts the
 * app's singletons back after each test, as a new process would find them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Spirometer spirometer;

    @After
    public void newProcess() throws Exception {
        if (spirometer != null) spirometer.switchOff();
        Database.getInstance().close();
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setField(GzmDeviceCallback.getInstance(), "callback", null);
        ReflectionHelpers.setField(GzmDeviceManagerCallback.getInstance(), "callback", null);
        Session.getInstance().invalidate();
        LockLoginHelper.lockDate = null;
        NotificationHandler.shared.allMessages.clear();
        NotificationHandler.shared.allMessageIDs.clear();
        NotificationHandler.shared.setDelegate(null);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Runs what the main thread has queued. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, as background work comes in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity that the app started last, as a running activity. */
    protected <T extends Activity> T started(Class<T> type) {
        Intent intent = nextStarted();
        assertNotNull("nothing started", intent);
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = nextStarted();
            assertNotNull(type.getSimpleName() + " not started", intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Every text the view shows. */
    protected static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** A patient as the profile screen stores one: born on the given day, 180 cm, 80 kg. */
    protected void storePatient(int year, int month, int day, int gender, int ethnicity) {
        Calendar birth = Calendar.getInstance();
        birth.set(year, month, day);
        SpiroPreferences.setStringPref(app, "patientName", "Jan");
        SpiroPreferences.setLongPref(app, "patientBirthdate", birth.getTimeInMillis());
        SpiroPreferences.setIntPref(app, "patientHeightCm", 180);
        SpiroPreferences.setIntPref(app, "patientWeightKg", 80);
        SpiroPreferences.setIntPref(app, "patientGender", gender);
        SpiroPreferences.setIntPref(app, "patientEthnicity", ethnicity);
        SpiroPreferences.setIntPref(app, "patientStored", 1);
    }

    /** The spirometer in range and the Bluetooth permissions granted. */
    protected Spirometer spirometer() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        spirometer = new Spirometer(app).putInRange();
        return spirometer;
    }

    /** The devices screen once it has found and connected the spirometer. */
    protected static ActivityController<DeviceManagerActivity> connected() throws InterruptedException {
        ActivityController<DeviceManagerActivity> screen = Robolectric.buildActivity(DeviceManagerActivity.class).setup();
        waitFor(() -> screen.get().findViewById(R.id.btnStarten).getVisibility() == View.VISIBLE);
        return screen;
    }

    private ActivityController<MirFvcTestActivity> test;

    /**
     * An FVC test on the connected spirometer, blown with the breath, up to its stored result. The
     * screen of an earlier test is left first.
     */
    protected MirFvcTestActivity blow(Spirometer.Breath breath) throws Exception {
        if (test != null) test.pause().stop();
        spirometer.breath = breath;
        test = Robolectric.buildActivity(MirFvcTestActivity.class).setup();
        spirometer.awaitIdle();
        idle();
        return test.get();
    }

    /** A profile, the spirometer connected, and a good and then a weak FVC test blown. */
    protected void blowAGoodAndAWeakTest() throws Exception {
        storePatient(1970, 0, 1, 0, 0);
        spirometer();
        connected().pause().stop();
        blow(Spirometer.Breath.GOOD);
        blow(Spirometer.Breath.WEAK);
    }

    /**
     * The account that needs no second factor, registered with PIN 12345 through the portal's own
     * calls, as Register leaves the app; returns the push delivery that gave the app its token.
     */
    protected PushDelivery registered() throws Exception {
        Portal.reset();
        PushDelivery push = new PushDelivery(app);
        StringBuilder answer = new StringBuilder();
        CommunicationsUtil.doPost(CommunicationsUtil.getInlogLink("sanne.bakker", "Grachten88"),
                new JSONObject().put("AppId", "10").put("DeviceID", push.token).put("AppVersion", "2.3.4 286"), answer);
        JSONObject registration = new JSONObject(answer.toString());
        String secret = registration.getString("SharedSecret"), userAppId = registration.getString("UserAppID");
        String pin = Hash.encodeMd5("12345");
        CommunicationsUtil.doPost("https://www.health-portal.example/gzm/appreg/code_reg", new JSONObject().put("UserAppID", userAppId)
                .put("Code", pin).put("CodeVerify", pin).put("Signature", Hash.encodeSha256_HMAC(secret, pin + "#" + pin + "#" + userAppId)), answer);
        Preferences.setStringPref(app, "sharedsecret", secret);
        Preferences.setStringPref(app, "userappid", userAppId);
        Preferences.setIntPref(app, "firsttime", 1);
        Session.getInstance().invalidate();
        return push;
    }
}
