package nl.melranex.apps.base.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import nl.melranex.apps.spirogram.R;

/**
 * Helpdesk Fragment.
 */
@SuppressWarnings({"deprecation", "unused"})
public class HelpdeskFragment extends Fragment {
	// Stays empty when the fragment has no arguments, so the asset folder address itself is
	// loaded.
	private String urlend = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_helpdesk, container, false);

		WebView webView = v.findViewById(R.id.webview);

		webView.setWebViewClient(new MyWebViewClient());

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setBuiltInZoomControls(true);

		Bundle bundle = getArguments();

		// the asset page to show is passed in as "url"
		if (bundle != null) {
			// A bundle without the "url" key gives null here, and the string concatenation below
			// turns that into the text "null".
			urlend = bundle.getString("url");
		}

		webView.loadUrl("file:///android_asset/" + urlend);

		return v;
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("http://")) {
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

			} else if (url != null && url.contains("tel:")) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
			} else if (url != null && url.contains("mailto:")) {
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}
			// Returning true means the client has handled every navigation itself, including the
			// last branch, which reloads through loadUrl.
			return true;
		}
	}

}
