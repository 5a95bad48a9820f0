/*
 * Hosts one WebView screen that loads a bundled or configured page, shows loading state on a
 * toolbar refresh item, and hands non-web links to other apps. onCreate configures the WebView and
 * attaches CustomWebViewClient and CustomWebChromeClient before the first load, so every
 * navigation passes through them. The client keeps currentUrl (the last non-blank page started)
 * and lastUrl (the last URL it handled or handed off), which the error dialog, the refresh action
 * and the about:blank handling reuse. Geolocation prompts park their callback and origin in fields
 * until onRequestPermissionsResult answers them. Lifecycle callbacks pause and resume the WebView,
 * toggle cookie syncing and isResumed, and save and restore WebView history through the
 * instance-state bundle.
 */
package com.synobex.order.quotes;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage649011 extends AndromoActivity {
	/**
	 * Shared by every instance of this screen; here it is only used to ask whether the parent
	 * screen is reachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
	WebView webView;
	/**
	 * -1 marks the index as not yet looked up; onCreate fills it from ThemeHelper.
	 */
	int activityIndex = -1;
	private int navigationMode = -1;
	/**
	 * When true, links that UriUtils does not treat as internal are opened outside instead of in
	 * the WebView, and sms links skip their direct intent and take that external route too.
	 */
	private boolean openInExternalBrowser = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built mid-load can show the
	 * loading state at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Declared false and not assigned elsewhere here, so the geolocation setting stays off and
	 * each page location prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	// Permissions
	private static final int GEOLOCATION_PERMISSIONS_REQUEST_CODE = 1;
	/**
	 * Both permissions are requested together, and both must be granted before a prompt is
	 * allowed.
	 */
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds the WebView's geolocation callback while the explanation dialog or the system
	 * permission request is open; onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	
	/**
	 * Decides per URL whether the WebView loads it or another app handles it, and turns a failed
	 * main-page load into a retry dialog.
	 */
	final class CustomWebViewClient extends WebViewClient {
		/**
		 * Starts empty; when a navigation to about:blank arrives, this URL is either re-dispatched
		 * or reloaded in its place.
		 */
		String lastUrl = "";

		/**
		 * Only a failure of the main page (currentUrl) is handled; failed sub-resources are
		 * ignored. The view is blanked, and onPageStarted skips about:blank, so currentUrl still
		 * names the failed page. The dialog is shown only while the screen is resumed and not
		 * finishing.
		 */
		private void handleLoadError(final WebView view, String failedUrl) {
			// hide the view (if we're the main page) and display an error dialog
			if (currentUrl != null && currentUrl.equals(failedUrl)) {
				// display an error dialog
				view.loadUrl("about:blank");
				if (isResumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage649011.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Reloads the page that failed, because the blank load left
								// currentUrl unchanged.
								view.loadUrl(currentUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		/**
		 * lastUrl is recorded before the attempt so a later about:blank can re-dispatch it;
		 * returns false and shows a toast if building or starting the intent throws.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in order: app URIs, fixed schemes, external-browser mode, then about:blank.
		 * For example, "tel:123" goes to the dialer and returns true whether or not a dialer
		 * exists.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriStringValue = uri.toString();

			// App URIs are consumed even when opening fails, so the WebView never tries to load
			// them.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Custompage649011.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// ACTION_DIAL opens the dialer with the number filled in instead of placing the call.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!openInExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Internal URIs still load here (false); every other URI is converted by
			// IntentFactory.toExternalUri and opened outside.
			if (openInExternalBrowser) {
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try {
					// only intercept non-web links
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = uriStringValue;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					// A non-null fallbackUri means the conversion succeeded and a later step
					// threw, so its display URL is the one reported and recorded.
					if (UriUtils.isInternalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else {
						// check to see if it's a URI with a fallback
						if (fallbackUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
							lastUrl = fallbackUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
					}

					lastUrl = uriStringValue;
					return true;
				}
			}

			// This exact asset path loads without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(uriStringValue)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriStringValue)) {
				Uri last = Uri.parse(lastUrl);
				boolean lastUriSpecial = false;
				if (last != null) {
					// schemes that are handed to other apps rather than loaded in the WebView
					String lastScheme = last.getScheme();
					lastUriSpecial = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}

				if (lastUriSpecial) {
					// retry the URI
					handleUrlOverride(view, last);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// An ordinary URL is remembered and left to the WebView to load.
				lastUrl = uriStringValue;
				return false;
			}
		}

		/**
		 * An errorStringId of 0 suppresses the toast. Callers in handleUrlOverride ignore the
		 * returned result.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed so the WebView does not try to load them.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ form; goes straight to handleUrlOverride without the empty-URL check.
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Returning true keeps the app alive after the renderer dies; the dead view is destroyed
		 * and nulled, and later code checks webView for null before use.
		 */
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// we must destroy the webview and set it to null
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			// indicate we've handled the exception
			return true;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the loading state by collapsing the refresh item's action view, then flushes
			// cookies with CookieSyncManager.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();

			// Clearing history once the blank page finishes stops the back key from stepping
			// through entries behind it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the real page for retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			// Uses the same refresh item that onPageFinished collapses.
			showRefreshLoading();
		}

		@Override
		@TargetApi(24)
		public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onReceivedError(final WebView view, int errorCode, String description, String failedUrl) {
			// Older-API form of the error callback; both forms go through handleLoadError.
			handleLoadError(view, failedUrl);
		}
	}

	
	/**
	 * Null until the first non-blank page starts; read by the retry dialog and the refresh action.
	 */
	private String currentUrl;
	/**
	 * Null until onCreateOptionsMenu runs, so every user checks it first.
	 */
	MenuItem refreshMenuItem;

	
	/**
	 * True between onResume and onPause; gates the error dialog.
	 */
	private boolean isResumed;

	
	
	/**
	 * Grants storage quota requests and runs the runtime location-permission flow for page
	 * geolocation prompts.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If both location permissions are already held, the origin is allowed without
				// asking again.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage649011.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage649011.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the answer can be given after the asynchronous explanation or
					// permission request.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage649011.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage649011.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show an expanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response! After the user
						// sees the explanation, try again to request the permission.
						String messageText = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// request the permission
										ActivityCompat.requestPermissions(Custompage649011.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining the explanation denies the origin without
										// asking the system.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button also denies, so the
								// pending callback still gets an answer.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Custompage649011.this);
						alert.setMessage(messageText);
						alert.setPositiveButton(android.R.string.ok, clickListener);
						alert.setNegativeButton(android.R.string.cancel, clickListener);
						alert.setOnCancelListener(cancelListener);
						alert.create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Custompage649011.this, locationPermissions, GEOLOCATION_PERMISSIONS_REQUEST_CODE);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; if it cannot be found or
	 * called, the error is ignored and the view is unchanged.
	 */
	private void invokeWebViewMethod(String methodName) {
		// invoke the named no-argument WebView method via reflection
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {}
		}
	}

	/**
	 * Expanding the refresh item's action view shows loading; a null item, before the menu exists,
	 * is skipped.
	 */
	protected final void showRefreshLoading() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// -1 means the screen's index has not been looked up yet.
		if (activityIndex == -1) {
			activityIndex = ThemeHelper.getActivityIndex(this);
		}

		setToolbarTitle(R.string.Custompage649011_activity_title);

		// Must run before onResume and onPageFinished call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new CustomWebChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hands the download URL and MIME type to any app that views them; if none exists, the URL
		// is opened through IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent navigationIntent = getIntent();
		if (navigationIntent != null) {
			navigationPage = navigationIntent.getStringExtra("com.synobex.order.quotes.NAVIGATION_PAGE");
		}

		// we could be loading a new homepage URL via an intent
		if (navigationPage == null || navigationPage.equals("")) {
			// restore the previous URL and history stack
			if (bundle != null) {
				webView.restoreState(bundle);
			} else {
				webView.loadUrl(getString(R.string.Custompage649011_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage649011" + navigationPage;
			webView.loadUrl(url);
		}

		// load ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// If a load is already running when the menu is built, the loading state is shown at once.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			showRefreshLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load from the base class places the ad into the same layout as onCreate
		// does.
		super.onDelayedAdLoad();
		// load ads
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);
	}

	@Override
	public void onDestroy() {
		// May already be null after onRenderProcessGone destroyed it.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only with nothing to go back to does the default
		// handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// reload the page
				if (webView != null) {
					// Loads currentUrl instead of reload, so after an error, while the view shows
					// about:blank, the real page comes back; reload is used only before any page
					// has started.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// Pauses the WebView, stops cookie syncing and clears isResumed, so no error dialog
		// appears while the screen is not in front.
		super.onPause();
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		isResumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case GEOLOCATION_PERMISSIONS_REQUEST_CODE:
				// A result with no pending prompt is passed to the superclass unchanged.
				if (pendingGeoCallback == null || pendingGeoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

				// if the request was cancelled, the result arrays are empty
				boolean permissionsGranted = false;

				// see if all result grants are granted
				if (grantResults.length > 0) {
					permissionsGranted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							permissionsGranted = false;
							break;
						}
					}
				}

				// The last argument false stops the WebView from retaining the decision, so the
				// next prompt runs the check again.
				pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Pairs with the reflective onPause call so WebView activity resumes with the screen.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView back/forward list into the bundle that onCreate restores when no
		// navigation extra is given.
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage649011_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are taken from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" style name.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
