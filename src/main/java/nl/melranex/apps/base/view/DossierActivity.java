/*
 * Shows the portal in a WebView and passes the session token as a JSESSIONID cookie. It opens the
 * default page or the URL in the WEBVIEW_URL extra, with the language appended. MyWebViewClient
 * routes links: it runs app-scheme commands, keeps portal links inside, hands one outside host's
 * /j/ links to another app and opens all other links in a separate WebView screen. Uploads go
 * through the chrome client to a system picker, whose result arrives in onActivityResult.
 * Downloads are queued in DownloadManager, and its completion broadcast opens the saved file
 * through a FileProvider. Uploads and downloads first go through one shared storage
 * PermissionObtainer.
 */
package nl.melranex.apps.base.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import nl.melranex.apps.KotlinUtils;
import nl.melranex.apps.base.model.security.Session;
import nl.melranex.apps.spirogram.R;

public class DossierActivity extends BaseActivity {
    private WebView webview;

    /**
     * Default page, replaced by the WEBVIEW_URL extra when that extra is present.
     */
    private String mainUrl = "https://www.portal-host.example/app/index.jsp";
    private Session session;
    private ValueCallback<Uri> uploadCallbackOldStyle;
    private ValueCallback<Uri[]> uploadCallback;
    private static final int REQUEST_SELECT_FILE = 1;
    private PermissionObtainer storagePermission;
    private String filename = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dossier);
        KotlinUtils.Companion.clearCache(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra must be a Uri; a value of any other type throws ClassCastException at this
            // cast.
            Uri newUrl = (Uri) extras.get("WEBVIEW_URL");
            if(newUrl != null) {
                 mainUrl = newUrl.toString();
            }
        }
        // For example, the default page becomes index.jsp?lang= followed by the lang string
        // resource.
        String url = mainUrl + "?lang=" + getString(R.string.lang);
        session = Session.getInstance();
        // Only an https URL on the portal host gets the token cookie; any other start URL loads
        // without it.
        if (isPortalUrl(Uri.parse(mainUrl))) {
            CookieManager.getInstance().setCookie(mainUrl, "JSESSIONID=" + session.getToken());
        }
        webview = findViewById(R.id.webview);
        webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.setDownloadListener(new MyDownloadListener());
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
        WebSettings s = webview.getSettings();
        s.setBuiltInZoomControls(true);
        s.setUserAgentString(s.getUserAgentString() + " GzmApp/1.0");
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        Log.v("URL", url);
        webview.loadUrl(url);
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the call without
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // One obtainer serves both the upload and the download paths.
        storagePermission = new PermissionObtainer(this, new String[]
                {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, getString(R.string.perm_files_no));

    }

    /**
     * Scheme and host must both match exactly: an http URL or a subdomain does not count.
     */
    private static boolean isPortalUrl(Uri uri) {
        return "https".equals(uri.getScheme()) && "www.portal-host.example".equals(uri.getHost());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every permission result goes to the obtainer, whatever its request code.
        storagePermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class MyWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String spec) {
            Uri url = Uri.parse(spec);
            if ("gzmapp".equals(url.getScheme())) {
                String command = url.getHost();
                if ("logout".equals(command)) {
                    session.invalidate();
                    finish();
                } else {
                    Log.v("Pouce", "Onbekend app-commando " + command);
                }
                return true;
            } else {
                try {
                    // Relative URLs and https portal URLs return false, so the WebView loads them
                    // itself.
                    if (url.isRelative() || (url.getHost().equals("www.portal-host.example") && url.getScheme().equals("https"))){
                        Log.v("Pouce", "Just open normally");
                    } else if(url.getHost().equals("zoom.us") && url.getPath().startsWith("/j/")) {
                        Intent appOpenIntent = new Intent(Intent.ACTION_VIEW, url );
                        view.getContext().startActivity( appOpenIntent );
                        return true;
                    } else {
                        Log.v("Pouce", "Open in new webview");
                        WebViewActivity.openSite(DossierActivity.this, url);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        //allows file chooser (upload)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Forwards to the shared chooser with no single-Uri callback.
            return MyWebChromeClient.this.onShowFileChooser(webView, filePathCallback, null, fileChooserParams);
        }

        /**
         * Via open file chooser kan ook upload gebeuren
         */
        private boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                          ValueCallback<Uri> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {
            // A callback still waiting from an earlier chooser is first answered with null.
            resetUploadCallbacks();
            // Without permission the picker is not opened. The runnable passed along only shows a
            // toast and does not reopen the chooser.
            if(!storagePermission.obtain(showFileChooserAgainRunnable, null)) {
                return false;
            }
            // The single-Uri overloads pass no params: any openable file then.
            Intent intent = fileChooserParams != null ? fileChooserParams.createIntent()
                    : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            // Callbacks are stored only once permission is held, and they are cleared again if no
            // picker app exists.
            uploadCallback = filePathCallback;
            uploadCallbackOldStyle = uploadMsg;
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(DossierActivity.this, getString(R.string.upload_unsupported), Toast.LENGTH_LONG).show();
                // returning false hands the callback back to the caller, which answers it
                uploadCallback = null;
                uploadCallbackOldStyle = null;
                return false;
            }
            return true;
        }

        /**
         * These overloads take a single-Uri callback and forward to the three-argument form, which
         * ignores acceptType and capture.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // The shared chooser leaves this callback unanswered when it returns false, so it is
            // answered here.
            if (!onShowFileChooser(webview, null, uploadMsg, null)) {
                uploadMsg.onReceiveValue(null); //ook hier kunnen we beter iets beters zeggen tegen gebruiker
            }
        }
    }


    /**
     * Answers each waiting callback with null and clears it; when nothing is waiting, this does
     * nothing.
     */
    private void resetUploadCallbacks() {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }

        if (uploadCallbackOldStyle != null) {
            uploadCallbackOldStyle.onReceiveValue(null);
            uploadCallbackOldStyle = null;
        }
    }


    private class MyDownloadListener implements DownloadListener {
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // obtain returns true when permission is already held. The lambda passed along would
            // repeat this download with the same arguments.
            if(storagePermission.obtain(() -> onDownloadStart(url, userAgent,
                    contentDisposition, mimetype, contentLength),null)) {
                Log.v("Pouce", "Bestand downloaden: " + url + " (" + mimetype + ")");
                Uri source = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(source);
                // The WebView's cookies for this URL go with the request, so the download manager
                // sends the same session as the page.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.setMimeType(mimetype);
                filename = null;
                try {
                    // The name is the last path segment, so .../docs/report.pdf gives report.pdf.
                    // An empty path throws IndexOutOfBoundsException, which leaves filename null.
                    filename = source.getPathSegments().get(source.getPathSegments().size() - 1);
                } catch (NullPointerException|IndexOutOfBoundsException e) {
                    Log.e("Pouce", e.getMessage());
                }
                if (filename == null) {
                    Log.e("Pouce", "Geen bestandsnaam");
                    Toast.makeText(DossierActivity.this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                } else {
                    System.out.println("filename: " + DossierActivity.this.filename);
                    request.setTitle(filename); // Titel in notificatielijst
                    try {
                        // Throws IllegalStateException when the public Downloads directory can't
                        // be used; the download is then dropped.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    } catch (IllegalStateException e) {
                        // kan niet schrijven naar external storage
                        Log.e("Pouce", "External dir zetten lukte niet", e);
                        Toast.makeText(DossierActivity.this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
                        return;
                    }
                    request.allowScanningByMediaScanner();
                    // VISIBILITY_VISIBLE shows the notification only while the download runs.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    getDownloadManager().enqueue(request);
                    Toast.makeText(DossierActivity.this, getString(R.string.download_start), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DossierActivity.this.onDownloadComplete(context, intent);
        }
    };

    private void onDownloadComplete(Context context, Intent intent) {
        // The broadcast names the finished download by id; only a row with status SUCCESSFUL is
        // opened.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = getDownloadManager().query(query);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                Log.v("Pouce", "Download " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) + " is klaar.");
                String type = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
                // The read grant lets the viewer app open the content Uri without storage access
                // of its own.
                viewFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The name is this download's own, from COLUMN_LOCAL_URI: another download may
                // have started since, and the download manager renames a file whose name is taken.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
                        + Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getLastPathSegment());
                // The authority must match a FileProvider declared as the package name plus
                // ".provider", and that provider's paths must cover Downloads; otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri fileProviderUri = FileProvider.getUriForFile(DossierActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                viewFileIntent.setDataAndType(fileProviderUri, type);
                try {
                    context.startActivity(viewFileIntent);
                    System.out.println("Trying to open this file " + file.toURI() + " this was the fileprovideruri: " + fileProviderUri);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.download_cannot_open), Toast.LENGTH_LONG).show();
                }
            }
        }
        // The cursor is closed whether or not a row matched.
        cursor.close();
    }

    /**
     * Only shows a toast; it does not open the chooser again.
     */
    private final Runnable showFileChooserAgainRunnable= new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getBaseContext(), getString(R.string.perm_files_yes), Toast.LENGTH_SHORT).show();
        }
    };

    private DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }


    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first. When no history is left, it ends the
        // session and closes the screen, as the logout command does.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            session.invalidate();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("Pouce", "activity");
        // The picked file goes to whichever callback style is waiting. For the array style,
        // parseResult turns the returned intent into a Uri array.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_FILE) {
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                uploadCallback = null;
            }

            if (uploadCallbackOldStyle != null) {
                uploadCallbackOldStyle.onReceiveValue(data.getData());
                uploadCallbackOldStyle = null;
            }
        }
        // Runs after every result, so a cancelled pick or another request code still answers any
        // waiting callback with null.
        resetUploadCallbacks();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Matches the registerReceiver call in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

}
