/*
 * Shows one page in a WebView under a toolbar with a back arrow. openFile and openSite put the
 * page address, and for files a title, into the intent extras, and onCreate reads them back out.
 * MyWebViewClient keeps most navigation inside the view but sends plain http links to an external
 * viewer and tel or mailto links to the dialer or mail app.
 */
package nl.melranex.apps.base.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import nl.melranex.apps.spirogram.R;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys shared by the two openers and onCreate.
     */
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";


    public static void openFile(final Activity activity, String title, String filename) {
        Intent intent = new Intent();
        intent.setClass(activity, WebViewActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, "file:///android_asset/" + filename);
        activity.startActivity(intent);
    }

    /**
     * No TITLE is added here, so the toolbar keeps its default title.
     */
    public static void openSite(final Activity activity, Uri url) {
        Intent intent = new Intent();
        intent.setClass(activity, WebViewActivity.class);
        intent.putExtra(URL, url.toString());
        activity.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Both openers put the URL extra, so extras is present whenever the activity is started
        // through them.
        if (extras.containsKey(TITLE))
            toolbar.setTitle(getIntent().getStringExtra(TITLE));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        setSupportActionBar(toolbar);

        WebView view = findViewById(R.id.webview);
        view.setWebViewClient(new MyWebViewClient());
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollbarFadingEnabled(false);

        view.getSettings().setBuiltInZoomControls(true);

        if (extras.containsKey(URL)) {
            String url = getIntent().getStringExtra(URL);
            view.loadUrl(url);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.startsWith("http://")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url != null && url.contains("tel:")) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            } else if (url != null && url.contains("mailto:")) {
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            } else {
                // Every other URL is loaded in this same view, and returning true stops the
                // WebView from loading it a second time itself.
                view.loadUrl(url);
                return true;
            }
        }
    }


}
