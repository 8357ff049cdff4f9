package nl.melranex.apps.spiro.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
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
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import java.io.File;

import nl.melranex.apps.base.view.BaseActivity;
import nl.melranex.apps.base.view.PermissionObtainer;
import nl.melranex.apps.spirogram.R;

public class Instructies extends BaseActivity {
	private final static String mainPhxUrl="https://www.spiro-portal.example/phx/";
	private WebView webview; 
	/**
	 * Single-Uri callback set by the openFileChooser entries. At most one of this and
	 * uploadCallback is set per picker, and each one set is answered with the picked value or with
	 * null.
	 */
	private ValueCallback<Uri> uploadCallbackOldStyle;
	private ValueCallback<Uri[]> uploadCallback;
	private final static int REQUEST_SELECT_FILE=1;	
	private PermissionObtainer storagePermission;
	/**
	 * Kept so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private BroadcastReceiver downloadReceiver;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructies);
		
		webview = findViewById(R.id.webview);
		
		webview.setWebViewClient(new MyWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient());
		webview.setDownloadListener(new MyDownloadListener());
		
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setScrollbarFadingEnabled(false);
		WebSettings webSettings = webview.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // Appends a marker to the stock user agent, so requests from this view carry an
        // identifiable suffix.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" GzmApp/1.0");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
        // The page name follows the lang string resource: with lang "en" it is
        // ipfstudy/spirometer/Handleiding-android-en.html under mainPhxUrl.
        String url=mainPhxUrl+"ipfstudy/spirometer/Handleiding-android-"+getString(R.string.lang)+".html";
        Log.v("URL", url);
		webview.loadUrl(url);

		Button btTerug=findViewById(R.id.terugknop);
		btTerug.setVisibility(View.VISIBLE);
		btTerug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// From Tiramisu on, the flag-taking overload is used through ReceiverCompat, so the
		// receiver is registered as not exported. Both branches keep the receiver in
		// downloadReceiver.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			ReceiverCompat.registerReceiver(this, downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onDownloadComplete(context, intent);
				}
			}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(downloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onDownloadComplete(context, intent);
				}
			}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}

		// Asks for read and write external storage, with perm_files_no as the refusal message. The
		// upload and download paths both call obtain on this object.
		this.storagePermission=new PermissionObtainer(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, getString(R.string.perm_files_no));
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] res) {
		// Forwards every permission result, so the obtainer can finish the request it started.
		this.storagePermission.onRequestPermissionsResult(reqCode, perms, res);
	}
	
	private void onDownloadComplete(Context context, Intent intent) {
        // A missing extra yields id 0. When the query returns no row, everything is skipped except
        // closing the cursor.
        long downloadId = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, 0 );
        DownloadManager downloadManager = getDownloadManager();
        Query query = new Query().setFilterById( downloadId );
        Cursor c = downloadManager.query( query );
        if ( c.moveToFirst() ) {
            // Only a row with a successful status is opened; other statuses are ignored.
            int columnIndex = c.getColumnIndex( DownloadManager.COLUMN_STATUS );
            // TODO columnIndex kan -1 zijn als niet gevonden!
            if ( DownloadManager.STATUS_SUCCESSFUL == c.getInt( columnIndex ) ) {
                String localUri = c.getString( c.getColumnIndex( DownloadManager.COLUMN_LOCAL_URI ) );
                Log.v("Pouce", "Download "+localUri+" is klaar.");
                String mediaType=c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                
                Intent viewIntent=new Intent(Intent.ACTION_VIEW);
                // The read grant lets the viewer open the content URI without storage permission
                // of its own.
                viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Rebuilds the path from the public Downloads directory and the last segment of
                // the local URI, the same place onDownloadStart chose. For example, a local URI
                // ending in Download/report.pdf becomes Download/report.pdf under external
                // storage.
                File file=new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS+"/"+Uri.parse(localUri).getLastPathSegment());
                // getUriForFile needs a provider declared with the authority packageName.provider
                // whose paths cover this file; otherwise it throws IllegalArgumentException.
                viewIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName()+".provider", file), mediaType);
                try {
                	context.startActivity(viewIntent);
                } catch(ActivityNotFoundException e) {
                	Toast.makeText(this, getString(R.string.download_cannot_open), Toast.LENGTH_LONG).show();
                }
            }
        }
        c.close();
	}
	
	private DownloadManager getDownloadManager() {
        return (DownloadManager) getSystemService( Context.DOWNLOAD_SERVICE );
    }	

	
	@Override
	public void onBackPressed() {
		// Back walks the WebView history first and closes the screen only when no earlier page
		// remains.
		if(webview!=null && webview.canGoBack()) {
			webview.goBack();
		} else {
			finish();
		}
	}

	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       Log.v("Pouce", "activity");
    	// Only an OK result for the chooser request is delivered. parseResult turns the returned
    	// intent into the Uri array for the newer callback, and the older callback gets the single
    	// data Uri.
    	if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_FILE) {   
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadCallback = null;
            }         
            if (uploadCallbackOldStyle != null) {
            	uploadCallbackOldStyle.onReceiveValue(intent.getData());
                uploadCallbackOldStyle = null;
            }
        }
        // Answers anything still pending with null, whether the picker was cancelled or the
        // request code differs, so the page's file input is released.
        resetUploadCallbacks();  
    }    
    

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
    
    private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
    		Uri url=Uri.parse(urlStr);
    		if("gzmapp".equals(url.getScheme())) {
    			// App-command
    			String cmd=url.getHost();
    			if("logout".equals(cmd)) {
    				finish();
    			} else {
    				Log.v("Pouce", "Onbekend app-commando "+cmd);
    			}
    			return true;
    		}
    		// Relative links, and https links on the portal host, stay in the WebView. Plain http
    		// to the same host counts as external.
    		boolean isInternal=url.isRelative()||("www.spiro-portal.example".equals(url.getHost())&&"https".equals(url.getScheme()));
    		if(!isInternal) {
    			// Externe links dienen geopend te worden in een externe browser
    			Log.v("Pouce", "Open externally");
    			// ACTION_VIEW lets the system pick a browser or another handler, and returning
    			// true keeps the WebView on its current page.
    			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, url));
    			return true;
    		} else {
    			// Alle interne links mogen gewoon geopend worden.
    			Log.v("Pouce", "Just open normally");
    			return false;
    		}
    	}
    }

    // Laat de gebruiker bestanden kiezen voor uploads in de webview.
    private class MyWebChromeClient extends WebChromeClient {
    	 
        @RequiresApi(api = 21)
		@Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return onShowFileChooser(webView, filePathCallback, null, fileChooserParams);
        }
         
        private boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMsg, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            resetUploadCallbacks();
            // Without storage permission no picker opens. The obtainer receives
            // showFileChooserAgainRunnable, which only shows a toast, so the user must start the
            // upload again.
            if(!storagePermission.obtain(showFileChooserAgainRunnable,  null))
            	return false;
            // The openFileChooser entries pass no params: any openable file then.
            Intent intent = fileChooserParams != null ? fileChooserParams.createIntent()
                    : new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            uploadCallback = filePathCallback;
            uploadCallbackOldStyle = uploadMsg;
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(Instructies.this, getString(R.string.upload_unsupported), Toast.LENGTH_LONG).show();
                // returning false hands the callback back to the caller, which answers it
                uploadCallback = null;
                uploadCallbackOldStyle = null;
                return false;
            }
            return true;
        }
         
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }
         
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }
         
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // When the chooser does not start, uploadMsg is answered with null here.
            if (onShowFileChooser(webview, null, uploadMsg, null) == false) {
                uploadMsg.onReceiveValue(null);
            }
        }
    }
    
    private final Runnable showFileChooserAgainRunnable=new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getBaseContext(), getString(R.string.perm_files_yes), Toast.LENGTH_SHORT).show();
		}
	};

	private class MyDownloadListener implements DownloadListener  {
		@Override
		public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
			// Without permission the download stops here; the runnable handed to obtain replays
			// this call with the same arguments.
			if(!storagePermission.obtain(new Runnable() {
				@Override
				public void run() {
					onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			}, null))
				return;
			Log.v("Pouce", "Bestand downloaden: "+url+" ("+mimetype+")");

			Uri uri=Uri.parse(url);
			DownloadManager.Request req=new DownloadManager.Request(uri);
			// DownloadManager fetches the file itself, so the WebView's cookies for this URL are
			// copied into a Cookie header.
			String cookies=CookieManager.getInstance().getCookie(url);
			req.addRequestHeader("Cookie", cookies);
			req.setMimeType(mimetype);
			String bestandsNaam=null;
			try {
				bestandsNaam=uri.getPathSegments().get(uri.getPathSegments().size()-1);
			} catch(NullPointerException|IndexOutOfBoundsException e) {
				Log.e("Pouce", e.getMessage());
			}
			if(bestandsNaam==null) {
				Log.e("Pouce", "Geen bestandsnaam");
				Toast.makeText(Instructies.this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
				return;
			}
			req.setTitle(bestandsNaam);
			
			try {
				// Uses the same name that onDownloadComplete later rebuilds. This call throws
				// IllegalStateException when the public Downloads directory cannot be created.
				req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, bestandsNaam);
			} catch(IllegalStateException ise) {
				Log.e("Pouce", "External dir zetten lukte niet", ise);
				Toast.makeText(Instructies.this, getString(R.string.download_failed), Toast.LENGTH_LONG).show();
				return;
			}
			req.allowScanningByMediaScanner();
			req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			// The id returned by enqueue is not stored; onDownloadComplete reads the id from the
			// completion broadcast.
			getDownloadManager().enqueue(req);
			Toast.makeText(Instructies.this, getString(R.string.download_start), Toast.LENGTH_LONG).show();
		}
	}
    
    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
	}
}
