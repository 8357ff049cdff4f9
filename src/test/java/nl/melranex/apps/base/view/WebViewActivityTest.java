/*
 * Tests WebViewActivity's two entry points, each started from HelpdeskActivity. openFile shows a
 * bundled asset under the given title, and the toolbar's back arrow closes it. openSite loads a
 * web address; its client hands tel, mailto and plain http links to other apps as intents, while
 * https links load in the same view.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;

public class WebViewActivityTest extends AppTest {

    @Test
    public void anAssetPageShowsItsTitleAndTheToolbarGoesBack() {
        HelpdeskActivity helpdesk = start(HelpdeskActivity.class);
        WebViewActivity.openFile(helpdesk, helpdesk.getString(R.string.main_menu_helpdesk), "helpdesk.html");
        WebViewActivity page = started(WebViewActivity.class);
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertEquals(page.getString(R.string.main_menu_helpdesk), toolbar.getTitle().toString());
        assertEquals("file:///android_asset/helpdesk.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // the toolbar's back arrow, its one image button
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicking each image button in the toolbar presses its navigation button, which must
            // finish the screen.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void aSiteOpensAndItsPhoneMailAndHttpLinksAreHandedOn() {
        HelpdeskActivity helpdesk = start(HelpdeskActivity.class);
        WebViewActivity.openSite(helpdesk, Uri.parse("https://www.longfonds.example/uitleg"));
        WebViewActivity site = started(WebViewActivity.class);
        WebView page = site.findViewById(R.id.webview);
        assertEquals("https://www.longfonds.example/uitleg", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Paired by index with actions; a plain http link goes out with ACTION_VIEW instead of
        // loading in the view.
        String[] links = {"tel:0201234567", "mailto:info@developer.example", "http://developer.example"};
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW};
        for (int i = 0; i < links.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(page, links[i]));
            Intent handedOn = nextStarted();
            assertEquals(actions[i], handedOn.getAction());
            assertEquals(Uri.parse(links[i]), handedOn.getData());
        }
        // a secure link stays in the page
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.longfonds.example/meer"));
        // The client still returns true for the https link because it loads the URL into the view
        // itself, which the last loaded URL shows.
        assertEquals("https://www.longfonds.example/meer", shadowOf(page).getLastLoadedUrl());
    }
}
