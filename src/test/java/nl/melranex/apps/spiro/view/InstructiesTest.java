/*
 * Checks the in-app manual end to end: the devices screen opens it, its WebView sends links either
 * to itself, to outside apps or to closing, a finished PDF download is opened through the app's
 * FileProvider, the legacy file-chooser hook relays a picked file, and the back button closes it.
 * Each test drives the activity through Robolectric shadows and reads back the intents it starts.
 */
package nl.melranex.apps.spiro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class InstructiesTest extends AppTest {

    @Test
    public void theDevicesScreenOpensTheManualWhoseExternalLinksOpenOutside() {
        // Clicking the manual button on the devices screen must start Instructies, which started()
        // then picks up for the rest of the test.
        start(DeviceManagerActivity.class).findViewById(R.id.btn_instructies).performClick();
        Instructies manual = started(Instructies.class);
        WebView page = manual.findViewById(R.id.webview);
        // The shadow records the last URL passed to loadUrl, so this pins the address the manual
        // opens on.
        assertEquals("https://www.spiro-portal.example/phx/ipfstudy/spirometer/Handleiding-android-nl.html", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // False means the WebView loads the link itself: pages on the manual's own site, whether
        // absolute or relative, stay inside the app.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.spiro-portal.example/phx/ipfstudy/spirometer/blazen.html"));
        assertFalse(client.shouldOverrideUrlLoading(page, "blazen.html"));
        // Links to other sites are claimed (true) and each must start exactly one ACTION_VIEW
        // intent whose data is the same URI, so nextStarted() is read once per link.
        for (String external : new String[] {"http://www.spiro-portal.example/phx/", "https://www.longfonds.example/"}) {
            assertTrue(client.shouldOverrideUrlLoading(page, external));
            Intent outside = nextStarted();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(external), outside.getData());
        }
        // The app's own logout scheme is claimed and, instead of opening anything, makes the
        // manual finish.
        assertTrue(client.shouldOverrideUrlLoading(page, "gzmapp://logout"));
        assertTrue(manual.isFinishing());
    }

    @Test
    public void aFinishedDownloadOpensThroughTheAppsFileProvider() {
        // Both storage permissions are granted before start, so the download handling runs with
        // them already in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Instructies manual = start(Instructies.class);
        // The download listener is called directly as the WebView would call it, with a PDF and a
        // content length of 2048 bytes.
        shadowOf((WebView) manual.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                "https://www.spiro-portal.example/phx/ipfstudy/spirometer/handleiding.pdf", "GzmApp/1.0", "attachment", "application/pdf", 2048);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first enqueued request gets id 0; marking it successful lets the receiver treat the
        // broadcast below as a completed download.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        // Each receiver registered for DOWNLOAD_COMPLETE is invoked by hand with the id 0L of that
        // request.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(complete)) receiver.onReceive(manual, complete);
        Intent open = nextStarted();
        assertEquals("content", open.getData().getScheme());
        assertEquals("nl.melranex.apps.spirogram.provider", open.getData().getAuthority());
        // The content URI must come from the app's provider authority and keep the file name, and
        // the intent must grant read access so the viewing app can open it.
        assertTrue(open.getData().getPath().endsWith("/handleiding.pdf"));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theOldUploadEntryOpensAFileChooser() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Instructies manual = start(Instructies.class);
        WebChromeClient chrome = shadowOf((WebView) manual.findViewById(R.id.webview)).getWebChromeClient();
        // openFileChooser is reached by reflection on the concrete client class because
        // WebChromeClient itself does not declare it; getMethod finds only public methods.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        // A one-element array holds the picked URI because the lambda can only capture effectively
        // final locals.
        Uri[] picked = {null};
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) uri -> picked[0] = uri);
        ShadowActivity.IntentForResult chooser = shadowOf(manual).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // Returning RESULT_OK with a content URI to the chooser request must hand that same URI to
        // the callback passed above.
        shadowOf(manual).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/meting.pdf")));
        assertEquals(Uri.parse("content://files/meting.pdf"), picked[0]);
    }

    @Test
    public void theBackButtonClosesTheManualWhichLeavesNoDownloadReceiverBehind() {
        // setup() takes the activity through create, start and resume, so any receiver it
        // registers is in place before the back button is pressed.
        ActivityController<Instructies> controller = Robolectric.buildActivity(Instructies.class).setup();
        controller.get().findViewById(R.id.terugknop).performClick();
        assertTrue(controller.get().isFinishing());
        // Only after destroy is it checked that no DOWNLOAD_COMPLETE receiver remains registered
        // with the application.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }
}
