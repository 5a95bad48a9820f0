/*
 * Shows one configured web page, or a bundled asset page chosen by the launching intent, inside a
 * WebView, and wires the WebView into the activity lifecycle, the options menu and location
 * permission requests. The navigation client sends non-web links (dialer, mail, map, market, SMS
 * and app links) to other apps, and records the last URL it let through so it can step back over
 * blank pages. onPageStarted and onPageFinished keep currentUrl and the loading flag current,
 * which the refresh menu item and the retry dialog both rely on. A location prompt from a page
 * parks its callback in two fields until the permission result arrives in
 * onRequestPermissionsResult.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Custompage896631 extends AndromoActivity {

	WebView webView;
    int activityIndex = -1;
    MenuItem refreshMenuItem;
	/**
	 * Last non-blank URL whose load started; refresh and the retry dialog reload it, so blank
	 * pages never replace it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the retry dialog is only shown while this holds.
	 */
	private boolean resumed;
    private int pendingCode = -1;
    /**
     * When true, SMS links skip the dedicated branch and go through the generic external-intent
     * branch of handleUrlLoading.
     */
    private boolean handleIntentSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still show
     * progress.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Prompt waiting for a permission answer; onRequestPermissionsResult invokes it once and then
	 * clears both fields.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method is
     * missing or throws, the call is quietly skipped, and nothing happens when the WebView is null
     * (for example after its render process is gone).
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Ignore
            }
        }
    }

	private static boolean isAssetPageUrl(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expands the refresh item's action view as a loading sign; onPageFinished collapses it again.
	 * It does nothing before the menu exists.
	 */
	protected final void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage896631_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// -1 marks the screen's index as not yet looked up.
		if (activityIndex == -1) {
			activityIndex = ThemeHelper.getActivityIndex(this);
		}
		setToolbarTitle(R.string.Custompage896631_activity_title);
		// Creates the cookie sync singleton that onResume, onPause and onPageFinished later fetch
		// with getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new CustomWebChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Both clients are attached before any loadUrl or restoreState below, so the first load
        // already goes through handleUrlLoading and the page callbacks.
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);	
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // All zoom-related settings follow zoomEnabled together; built-in zoom stays on with its
        // on-screen buttons hidden by the next line.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that can view the URL with its MIME type; if none
        // exists it falls back to IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

		String pageName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // like an empty name.
            pageName = intent.getStringExtra("com.synobex.order.quotes.NAVIGATION_PAGE");
        }

		if (pageName == null || pageName.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage896631_webview_content));
			}
		} else {
			String url = "file:///android_asset/Custompage896631" + pageName;
			if (isAssetPageUrl(url)) {
				webView.loadUrl(url);
			} else {
				webView.loadUrl(getString(R.string.Custompage896631_webview_content));
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.NONE, false);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so the page callbacks can expand and collapse it; if a load
        // began before the menu existed, progress is shown here.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.NONE, false);
	}

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Releases the WebView before the activity is torn down; it is skipped if the render
            // process handler already destroyed it.
            webView.destroy();
        }
        super.onDestroy();	
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is preferred over reload() because after a failed load the WebView
				// shows about:blank, and reload() would just reload the blank page.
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
        super.onPause();
        // Pauses the WebView together with the activity and stops cookie syncing; onResume
        // reverses both in the opposite order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions calls in the chrome client. Access is granted only
        // when the result list is non-empty and every entry is granted. An empty list, as on an
        // interrupted request, counts as denied. The prompt is answered with retain false, so the
        // page will ask again next time.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            geolocationCallback.invoke(geolocationOrigin, allowed, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
		resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward state in the bundle that onCreate hands to
            // restoreState.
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
        this.setContentView(com.synobex.order.quotes.R.layout.webview_main);
    }

	final class CustomWebChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page estimated, e.g. an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: location disabled means deny, both permissions already held means
            // allow, otherwise the callback and origin are stored and the user is asked. The
            // system request is made directly, or after a rationale dialog when Android says a
            // rationale should be shown.
            if (Custompage896631.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage896631.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Custompage896631.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // We need to ask for location permission
                    Custompage896631.this.geolocationCallback = callback;
                    Custompage896631.this.geolocationOrigin = origin;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage896631.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage896631.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // If we don't have any rationale yet, just request right away
                        ActivityCompat.requestPermissions(Custompage896631.this, locationPermissions, 1);
                    } else {
                        // Otherwise display the rationale dialog
                        final String message = Custompage896631.this.getString(R.string.location_permission_request);

                        // Cancel denies at once through the stored callback. OK starts the system
                        // request, whose answer comes back in onRequestPermissionsResult.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Custompage896631.this.geolocationCallback.invoke(Custompage896631.this.geolocationOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage896631.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button counts as a denial, so the page
                        // still gets an answer.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Custompage896631.this.geolocationCallback.invoke(Custompage896631.this.geolocationOrigin, false, false);
                            }
                        };

                        (new AlertDialog.Builder(Custompage896631.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    }
                } else {
                    // We already have the permission
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is disabled, deny all requests
                callback.invoke(origin, false, false);
            }
        }
	}
	
	/**
	 * Decides for each navigation whether the WebView loads it (return false) or the app handles
	 * it (return true). lastLoadedUrl is kept so that an about:blank navigation can go back to the
	 * previous real target.
	 */
	final class CustomWebViewClient extends WebViewClient {

		/**
		 * Starts empty, so an about:blank before any other navigation reloads an empty URL.
		 */
		String lastLoadedUrl = "";

        /**
         * Returns whether an activity was started. lastLoadedUrl is updated before the attempt, so
         * even a failed launch is remembered. Any exception is caught, and a failMessageId of 0
         * suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int failMessageId) {
            boolean result = false;
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (failMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        /**
         * Like launchIntent, but the intent is built from the URI and its scheme by
         * IntentUtils.createSmsIntent, and failures always show the same toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            boolean result = false;
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Branches are checked in order, so an app URI is handled before any scheme test. Each
         * scheme branch hands the link to another app and returns true even when no app could take
         * it, so the WebView never tries to load those schemes.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Custompage896631.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Launch the dialer
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleIntentSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Hand the link to a messaging app
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // Start an email compose activity
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                // Will launch a map view app
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                // Open the market link in an app that handles it
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),  R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                // Open the YouTube link in an app that handles it
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (handleIntentSchemes) {
                Uri targetUri = null;
                String targetUrl = null;

                try {
                    if (UriUtils.isInternalUri(uri)) {
                        lastLoadedUrl = uriString;
                        return false;
                    } else {
                        targetUri = IntentFactory.toExternalUri(uri);
                        targetUrl = targetUri.toString();
                    }
                } catch (Exception e) {
                    // Ignore, handled by the messages below
                }

                if (targetUrl != null) {
                    try {
                        try {
                            IntentUtils.openUrl(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException e) {
                            // There is no app that supports this intent so show a message
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = targetUrl;
                        return true;
                    } catch (Exception e) {
                        // Ignore, handled by the messages below
                    }
                }

                if (UriUtils.isInternalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (targetUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = targetUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uriString;
                return true;
            } else {
                // Only this exact asset URL is loaded by the WebView without being recorded in
                // lastLoadedUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    // Let the WebView load this URL itself
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // Try to go back to last loaded URL instead of loading about:blank
                    boolean lastUriSpecial = false;

                    // Check if the last loaded URL used one of the handled schemes
                    Uri lastUri = Uri.parse(lastLoadedUrl);
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
                                || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
                                || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                            lastUriSpecial = true;
                        }
                    }

                    // If the previous target used a handled scheme, it is handled again by
                    // recursion; because that scheme matches an earlier branch, the recursion does
                    // not reach this about:blank branch again. Any other previous URL is simply
                    // reloaded.
                    if (lastUriSpecial) {
                        handleUrlLoading(view, lastUri);
                    } else {
                        view.loadUrl(lastLoadedUrl);
                    }

                    return true;
                } else {
                    // Ordinary web URLs are recorded and loaded by the WebView.
                    lastLoadedUrl = uriString;
                    return false;
                }
            }
        }

        private void showRetryDialog(final WebView view, final String url) {
            // Only a failure of the URL the page is currently on (as recorded by onPageStarted)
            // triggers this; errors for other URLs are ignored. The WebView is sent to
            // about:blank, which does not overwrite currentUrl, so Retry reloads the failed page.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // No dialog is built while the activity is paused or finishing, but the blank page
                // is still loaded.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Custompage896631.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialogBuilder.create().show();
                }
            }
        }

        @Override
		public void onLoadResource(WebView view, String url) {
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh progress and flushes cookies to
			// storage.
			pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page keeps back navigation from landing on
			// it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out so currentUrl keeps pointing at the page to retry or
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
            pageLoading = true;
            showRefreshProgress();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; it and the request-based one below both go through
			// showRetryDialog.
			showRetryDialog(view, failingUrl);
		}

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells the system the app has handled the lost renderer, and this
            // WebView must not be used again. Nulling the field makes the null-guarded lifecycle
            // and menu code skip it.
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

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer callback that passes the parsed request URI straight to the shared handler.
            return handleUrlLoading(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked, and lastLoadedUrl is set to it as given.
            if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			} else {
                return handleUrlLoading(view, Uri.parse(url));
			}
		}
	}
}
