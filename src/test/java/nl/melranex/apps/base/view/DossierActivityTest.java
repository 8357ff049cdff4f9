/*
 * Tests DossierActivity, which shows the portal page in a WebView under the current session. Each
 * test first refreshes the shared Session and starts the screen, then works through the WebView's
 * clients as Robolectric's shadows expose them. The tests cover link handling and logout,
 * downloads queued with the session cookie and opened once complete, and the file chooser with its
 * storage permission request. Download completion is handed to the registered receivers by hand.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.spirogram.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class DossierActivityTest extends AppTest {

    /**
     * The start page the screen loads; the cookie check looks up this address.
     */
    private static final String PORTAL = "https://www.portal-host.example/app/index.jsp";

    private DossierActivity dossier;
    private WebView page;

    @Before
    public void openTheDossierWithASession() {
        // The page and the download headers take the session's token, so a valid session must
        // exist before the screen starts.
        Session.getInstance().refresh("some-token");
        dossier = start(DossierActivity.class);
        page = dossier.findViewById(R.id.webview);
    }

    @Test
    public void thePortalPageOpensWithTheSessionAndItsLinksGoWhereTheyBelong() {
        // The page loads with a language parameter appended.
        assertEquals(PORTAL + "?lang=nl", shadowOf(page).getLastLoadedUrl());
        // The token is set as the portal's JSESSIONID cookie.
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).contains("JSESSIONID=some-token"));

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning false keeps pages on the portal's own host inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.portal-host.example/app/uitslagen.jsp"));

        // A page on another host is taken over and handed to WebViewActivity, with the address as
        // its URL extra.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.longfonds.example/uitleg"));
        Intent site = nextStarted();
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://www.longfonds.example/uitleg", site.getStringExtra(WebViewActivity.URL));

        // This host goes to the system as ACTION_VIEW with the address as data, not to
        // WebViewActivity.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://zoom.us/j/123456789"));
        Intent zoom = nextStarted();
        assertEquals(Intent.ACTION_VIEW, zoom.getAction());
        assertEquals(Uri.parse("https://zoom.us/j/123456789"), zoom.getData());

        // The app's own scheme logs out: the session becomes invalid and the screen finishes.
        assertTrue(client.shouldOverrideUrlLoading(page, "gzmapp://logout"));
        assertFalse(Session.getInstance().isValid());
        assertTrue(dossier.isFinishing());

        // back on the first page logs out as well
        Session.getInstance().refresh("some-token");
        // A fresh session and a new screen, since the first one has finished.
        DossierActivity again = start(DossierActivity.class);
        again.onBackPressed();
        assertFalse(Session.getInstance().isValid());
        assertTrue(again.isFinishing());
    }

    @Test
    public void aDownloadIsQueuedWithTheSessionAndOpenedOnceComplete() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The arguments are the address, user agent, content disposition, MIME type and a length
        // of 2048 bytes.
        shadowOf(page).getDownloadListener().onDownloadStart("https://www.portal-host.example/app/docs/longfunctie.pdf",
                "GzmApp/1.0", "attachment", "application/pdf", 2048);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The title is the file name at the end of the address.
        assertEquals("longfunctie.pdf", shadowOf(request).getTitle().toString());
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());
        // The request carries the session as a cookie header, just as the page did.
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("JSESSIONID=some-token"));
        assertEquals(dossier.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
        // a second download starts before the first completes
        shadowOf(page).getDownloadListener().onDownloadStart("https://www.portal-host.example/app/docs/brief.pdf",
                "GzmApp/1.0", "attachment", "application/pdf", 1024);

        // A completion that reports a running status must open nothing.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        complete();
        assertNull(nextStarted());

        // Only a successful status leads to the file being opened.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete();
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The file is shared through the app's FileProvider authority, and the viewer is granted
        // read access through the intent flag.
        assertEquals("nl.melranex.apps.spirogram.provider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/longfunctie.pdf"));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * The download's completion as Android delivers it: to the receivers registered for it, with
     * the context that registered them, the dossier (Robolectric would hand them its ContextImpl).
     */
    private void complete() {
        // Download id 0 is the first request, the one whose status the test sets.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(complete)) receiver.onReceive(dossier, complete);
    }

    @Test
    public void theUploadChooserOpensAndACancelAnswersThePage() throws Exception {
        // asked for the storage permission first, a request interrupted before the user answered grants nothing
        assertFalse(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, null));
        // The request raised by the first chooser call; its code is used to answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(dossier).getLastRequestedPermission();
        // Empty arrays grant nothing, so the screen shows its refusal toast.
        dossier.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(dossier.getString(R.string.perm_files_no), ShadowToast.getTextOfLatestToast());

        // With storage granted, the chooser entries below open the picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the WebView's older, single-file entry
        Uri[] picked = {null};
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // The declared type WebChromeClient does not expose this single-file entry, so it is
        // looked up by reflection on the client's own class.
        java.lang.reflect.Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) uri -> picked[0] = uri);
        // The legacy entry starts a GET_CONTENT picker for a result; an OK result with a content
        // URI must reach the single-URI callback.
        ShadowActivity.IntentForResult oldStyle = shadowOf(dossier).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, oldStyle.intent.getAction());
        shadowOf(dossier).receiveResult(oldStyle.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/longfunctie.pdf")));
        assertEquals(Uri.parse("content://files/longfunctie.pdf"), picked[0]);

        // Starts as an empty array rather than null, so a null afterwards proves that the callback
        // was answered.
        Uri[][] chosen = {new Uri[0]};
        // Returning true means the screen takes over the chooser; the params object supplies the
        // picker intent.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        ShadowActivity.IntentForResult chooser = shadowOf(dossier).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // A cancel without data must still answer the page, with null, as WebView expects each
        // chooser callback to be answered.
        shadowOf(dossier).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
