/*
 * Hosts an in-app web page screen: a WebView with JavaScript, storage, cookies and zoom settings,
 * a toolbar refresh item and a content ad area. The activity lifecycle creates and configures the
 * WebView. PageClient decides for each navigation whether the WebView loads it or another app
 * handles it. ChromeClient answers page geolocation and storage-quota requests. Both inner clients
 * share the activity's fields: currentUrl, the loading flag, the resumed flag and the pending
 * geolocation callback. A location request that needs runtime permission is held in
 * geolocationCallback and geolocationOrigin until onRequestPermissionsResult answers it under
 * request code 1.
 */
package com.synobex.order.quotes;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Custompage648484 extends AndromoActivity {
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches to find
	 * the answer for a pending page geolocation prompt.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ActivityHelper featureHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Gives the WebView its answers to page geolocation prompts and to requests for more database
	 * storage.
	 */
	final class ChromeClient extends WebChromeClient {

		/**
		 * Answers at once when no runtime permission is missing: allow if both location
		 * permissions are held, deny if geolocationEnabled is false. Otherwise the callback stays
		 * pending until the user decides, either in a rationale dialog or in the system permission
		 * request.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				int fineLocation = ContextCompat.checkSelfPermission(
						Custompage648484.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocation = ContextCompat.checkSelfPermission(
						Custompage648484.this, Manifest.permission.ACCESS_COARSE_LOCATION);

				if (fineLocation != PackageManager.PERMISSION_GRANTED || coarseLocation != PackageManager.PERMISSION_GRANTED) {
					// Stored so that onRequestPermissionsResult, or a dialog button, can answer
					// this same prompt later.
					geolocationCallback = callback;
					geolocationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage648484.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Custompage648484.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage648484.this, locationPermissions, 1);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies the page right away and asks the system
										// for nothing.
										geolocationCallback.invoke(geolocationOrigin, false, false);
										return;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with back or an outside tap also denies,
								// so the page's request still gets an answer.
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(Custompage648484.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Custompage648484.this, locationPermissions, 1);
					}
				} else {
					// The final false means the WebView does not keep this grant, so the page is
					// checked again on its next request.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		/**
		 * For example, an estimated size of 5 MB sets the quota to 10 MB, whatever the current
		 * quota is.
		 */
		@Override
		public void onExceededDatabaseQuota(
				String url,
				String databaseIdentifier,
				long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {

			// Increase quota to 2x estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	/**
	 * Routes navigations, tracks load state for the refresh spinner and currentUrl, and reacts to
	 * load errors and renderer crashes.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Last URL handled or handed to another app. The about:blank branch of handleUrlLoad uses
		 * it to replay or reload. It starts as an empty string.
		 */
		String lastUrl = "";

		/**
		 * Only a failure of the page in currentUrl shows the dialog, so failed images or scripts
		 * inside a page are ignored.
		 */
		private void showConnectionError(final WebView view, String url) {
			// connection failed, show warning if the failed URL is the main
			// URL
			if (currentUrl != null && currentUrl.equals(url)) {
				// clear the page
				view.loadUrl("about:blank");

				// this will open the warning dialog
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Custompage648484.this);

					builder.setTitle(
							"No Internet connection");
					builder.setMessage(
							"Please check your connection and try again.");
					builder.setPositiveButton(
							"Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// currentUrl still holds the failed page, because
									// onPageStarted never records about:blank.
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton(
							"Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Records the URI before trying, so that a later about:blank can replay it. Returns true
		 * only if an activity started. Callers ignore the result. An errorMessageId of 0
		 * suppresses the toast.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent newIntent = new Intent(action, uri);
				startActivity(newIntent);
				return true;
			} catch (Exception e) {
				// display no app available message if specified
				if (errorMessageId != 0) {
					Toast.makeText(
							getApplicationContext(),
							errorMessageId,
							Toast.LENGTH_SHORT
					).show();
				}
			}

			return false;
		}

		/**
		 * Builds the intent from the URI and its scheme with IntentUtils.createSmsIntent. Unlike
		 * launchActionIntent, it always shows a toast on failure.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			boolean result = false;

			try {
				Intent newIntent = IntentUtils.createSmsIntent(uri, scheme);
				startActivity(newIntent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT
				).show();
			}

			return result;
		}

		/**
		 * True means the navigation was handled here and the WebView must not load it. False lets
		 * the WebView load it. Checks run in order: app URIs, tel, sms/smsto (only when
		 * openExternally is false), mailto, geo, market, vnd.youtube, then the openExternally
		 * branch. The last branch passes the asset error page and handles about:blank; any other
		 * URL loads in place.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				// open URI in specified app
				if (!IntentUtils.openAppUri(Custompage648484.this, uri))
				{
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT
					).show();
				}

				lastUrl = uri.toString();

				return true;
			} else if ("tel".equals(scheme)) {
				// call phone
				launchActionIntent(
						Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils.getPhoneUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// send SMS
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// compose email message
				launchActionIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// open map view
				launchActionIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// App Store
				launchActionIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube
				launchActionIntent(
						Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Declared before the try so the catch can tell how far the conversion got.
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Internal URIs still load in the WebView even when openExternally is set.
					if (UriUtils.isInternalUri(uri)) {
						lastUrl = url;
						return false;
					}

					// A failure here or in toString is caught below while externalUri is still
					// null.
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try {
						// external URL
						IntentUtils.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						// no activity can open the URL
						Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT
						).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// opening the URL failed, report it
					if (UriUtils.isInternalUri(uri)) {
						// Conversion or opening failed. Each case shows the URL in a toast, and
						// all three then return true, so the WebView never loads the original URI.
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT
						).show();
					} else if (externalUri != null) {
						// A non-null externalUri means conversion succeeded and a later step
						// threw, so the external URL is both shown and recorded.
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT
						).show();

						lastUrl = externalUrl;

						return true;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT
						).show();
					}
				}

				lastUrl = url;
				return true;
			} else {
				// Without openExternally, this bundled error page is let through unchanged.
				if ("file:///android_asset/webkit/".equals(url)) {
					// allow the error page to be displayed
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// about:blank replays the last handled URL. For example, after a mailto link,
					// lastUrl is a mailto URI, so its scheme matches and handleUrlLoad opens the
					// mail composer again. With a plain web URL, the WebView reloads that page
					// instead.
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme)) {
							handleUrlLoad(view, lastUri);
							return true;
						}
					}

					view.loadUrl(lastUrl);

					return true;
				}
			}

			// An ordinary URL is recorded before the WebView loads it in place.
			lastUrl = url;

			// internal URL
			return false;
		}

		/**
		 * Ends the loading state that onPageStarted began and flushes cookies to storage. Clearing
		 * history on about:blank means the back key cannot return to the blank page loaded by
		 * showConnectionError.
		 */
		@Override
		public void onPageFinished(final WebView view, String url) {
			loading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * Keeping about:blank out of currentUrl lets Retry and the refresh item reload the real
		 * page after an error blanked it.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// make sure we don't update with the blank page
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			showLoadingIndicator();
		}

		/**
		 * Older callback, given only the failing URL.
		 */
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		/**
		 * Newer callback, which also fires for sub-resources. The currentUrl comparison in
		 * showConnectionError keeps those from raising the dialog.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			showConnectionError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the app dealt with the crash, so the process is not
		 * killed. Nulling webView makes later refresh, back and lifecycle calls skip it through
		 * their null checks.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.O)
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Handle the crash by destroying the WebView
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer overload: it passes the request URI straight to handleUrlLoad.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoad(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoad(view, Uri.parse(url));
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage648484_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set by onResume and cleared by onPause. It gates the connection error dialog.
	 */
	private boolean resumed;

	/**
	 * Becomes null after a renderer crash. Every later use checks for null.
	 */
	WebView webView;
	/**
	 * URL of the last real page started. Never about:blank.
	 */
	private String currentUrl;

	int activityIndex = -1;

	private int requestCode = -1;
	/**
	 * Picks the handleUrlLoad mode. When false, sms links go to an SMS app and non-special URLs
	 * load inside the WebView.
	 */
	private boolean openExternally = false;

	/**
	 * Null until onCreateOptionsMenu runs, so the spinner helpers check it first.
	 */
	MenuItem refreshMenuItem;
	/**
	 * Lets onCreateOptionsMenu show the spinner when the menu is built while a page is still
	 * loading.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five WebView zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Pending prompt, held between ChromeClient and onRequestPermissionsResult, which clears both
	 * fields once it answers.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or an
	 * exception inside it is silently ignored, and nothing happens while webView is null.
	 */
	@SuppressLint("NewApi")
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException e) {
				// this is usually because this method does not exist
			} catch (IllegalAccessException e) {
				// this will usually also mean the method doesn't exist
			} catch (InvocationTargetException e) {
				// an exception occurred in the method
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows it as a loading indicator. onPageFinished
	 * collapses it.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both clients are attached before the first loadUrl so that the first navigation is already
	 * routed. Content comes from the navigation extra first, then saved state, then the default
	 * URL resource.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means the screen's index has not been looked up yet.
		if (activityIndex == -1) {
			activityIndex = ThemeHelper.getActivityIndex(this);
		}

		setToolbarTitle(R.string.Custompage648484_activity_title);

		// Initialize cookie sync manager
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For example, a package p gives the path /data/data/p/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);

		CookieManager.setAcceptFileSchemeCookies(true);

		// Mixed content and third-party cookie settings exist only from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are opened in an app that takes the URL and MIME type. If none exists, the URL
		// is opened in a browser through IntentUtils.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException activityNotFoundException) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String fileName = null;

		Intent intent = getIntent();

		if (intent != null) {
			fileName = intent.getStringExtra("com.synobex.order.quotes.NAVIGATION_PAGE");
		}

		if (fileName != null && !fileName.equals("")) {
			webView.loadUrl("file:///android_asset/Custompage648484" + fileName);
		} else if (savedInstanceState != null) {
			// Restores the state saved by onSaveInstanceState, including history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage648484_webview_content));
		}

		// set up the content ad layout
		AdLoader.loadAd
				(
						this,
						(LinearLayout) findViewById(R.id.contentAdLayout),
						AdConfig.AdPlacement.NONE,
						false
				);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Find the refresh menu item so that we can enable/disable it
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If we were loading a page, display a spinner
		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Runs the same ad load as onCreate when the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd
				(
						this,
						(LinearLayout) findViewById(R.id.contentAdLayout),
						AdConfig.AdPlacement.NONE,
						false
				);
	}

	@Override
	public void onDestroy() {
		// The null check covers a WebView already destroyed by onRenderProcessGone.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through web history first and leaves the activity only when no earlier page
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is preferred because after a connection error the WebView shows
					// about:blank, and reload would only reload the blank page.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops periodic cookie syncing until onResume.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Location is enabled only if at least one result came back and every result is granted.
		// For example, [GRANTED, DENIED] gives false. An empty array from a cancelled request also
		// denies. The pending fields are then cleared, so a second result passes to the
		// superclass.
		if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
			boolean enabled = false;
			if (grantResults.length > 0) {
				enabled = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						enabled = false;
						break;
					}
				}
			}

			geolocationCallback.invoke(geolocationOrigin, enabled, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause by resuming the WebView and cookie syncing. It also marks the activity
		// as resumed so error dialogs may show again.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save the WebView state
		if (webView != null) {
			// Saved state lets onCreate restore the page and its history after recreation.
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// see if there is any reason to load the parent activity
		return featureHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
