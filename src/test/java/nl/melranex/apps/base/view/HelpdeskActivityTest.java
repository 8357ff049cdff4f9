/*
 * Checks that the helpdesk screen shows the app version, hosts the helpdesk fragment and loads the
 * bundled helpdesk page. It then checks that the page's web client hands its mail, site and phone
 * links on to other apps as intents. Starting the screen, reading its text and taking the next
 * started intent all go through AppTest's start, text and nextStarted helpers.
 */
package nl.melranex.apps.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.melranex.apps.AppTest;
import nl.melranex.apps.base.config.CONFIG;
import nl.melranex.apps.spirogram.R;

import org.junit.Test;

public class HelpdeskActivityTest extends AppTest {

    @Test
    public void theVersionAndTheHelpdeskPageWithItsLinksShow() throws Exception {
        HelpdeskActivity helpdesk = start(HelpdeskActivity.class);
        // The expected text is the localized label, then the version name with the version code in
        // parentheses: "2.3.4 (286)" for this build.
        assertEquals(helpdesk.getString(R.string.APP_VERSION) + ": 2.3.4 (286)", text(helpdesk, R.id.txtVersion));
        assertTrue(helpdesk.getSupportFragmentManager().findFragmentById(R.id.helpdeskFragment) instanceof HelpdeskFragment);
        WebView page = helpdesk.findViewById(R.id.webview);
        assertEquals("file:///android_asset/helpdesk.html", shadowOf(page).getLastLoadedUrl());

        String mail = "mailto:" + CONFIG.EMAIL;
        // Reads the raw asset to prove that the page itself carries the configured mailto link, so
        // the mail case below is a link the page really offers.
        try (InputStream asset = helpdesk.getAssets().open("helpdesk.html")) {
            assertTrue(new String(asset.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"" + mail + "\""));
        }
        WebViewClient client = shadowOf(page).getWebViewClient();
        String[] links = {mail, CONFIG.DEVELOPER_SITE, "tel:0201234567"};
        String[] actions = {Intent.ACTION_SENDTO, Intent.ACTION_VIEW, Intent.ACTION_DIAL};
        // links and actions are paired by index. For each link the client must take over the URL
        // (return true) and start an intent with the matching action and the same URI, e.g.
        // "tel:0201234567" gives ACTION_DIAL.
        for (int i = 0; i < links.length; i++) {
            assertTrue(client.shouldOverrideUrlLoading(page, links[i]));
            Intent handedOn = nextStarted();
            assertEquals(actions[i], handedOn.getAction());
            assertEquals(Uri.parse(links[i]), handedOn.getData());
        }
    }
}
