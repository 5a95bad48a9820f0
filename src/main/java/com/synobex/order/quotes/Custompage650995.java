/*
 * Hosts a single WebView screen that shows a page from the bundled asset folder named by an intent
 * extra, a saved WebView state, or a default URL from string resources. UrlWebViewClient decides
 * for each navigation whether the WebView loads it or another app gets an intent. It records each
 * target in lastUrl and tracks the page being loaded in reloadUrl for the refresh item and the
 * retry dialog. ChromeClient handles location prompts, keeping the WebView callback in geoCallback
 * and geoOrigin until onRequestPermissionsResult answers request code 1. Lifecycle methods pass
 * pause, resume, state saving and destruction on to the WebView and to cookie syncing, which
 * onCreate must set up first.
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

public class Custompage650995 extends AndromoActivity {

    /**
     * Shared by every instance of this screen; here it is only used to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    WebView webView;

    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, other than about:blank. The refresh item and the
     * retry dialog reload it, and showRetryDialog only reacts to errors on this URL.
     */
    private String reloadUrl;
    /**
     * True between onResume and onPause; showRetryDialog checks it so no dialog is built while the
     * screen is not in front.
     */
    private boolean isResumed;
    int activityIndex = -1;
    private int pendingId = -1;

    /**
     * When true, links that are not internal and not one of the listed schemes are handed to
     * another app. When false, sms and smsto links go through launchIntentForUri and the later
     * branches of handleUrl can be reached.
     */
    private boolean handleExternalSchemes = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can expand the
     * refresh item when the menu is built mid-load.
     */
    private boolean isLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while it is false every location prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending WebView location callback and its origin, held while the permission request or the
     * rationale dialog is open; onRequestPermissionsResult answers the callback and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult looks for.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // Tells whether a navigation page stays within this page's asset folder.
    private static boolean isAssetPage(String page) {
        // The page is appended to the asset folder path with no separator, so an extra of
        // /index.html gives /android_asset/Custompage650995/index.html, while /../other/x.html
        // holds a ".." segment and yields false.
        String path = Uri.parse("file:///android_asset/Custompage650995" + page).getPath();
        if(path == null) {
            return false;
        }
        // Backslashes are turned into slashes first so that backslash-separated parent references
        // are caught by the same segment check; surrounding spaces are trimmed for the same
        // reason.
        for(String segment : path.replace('\\', '/').split("/")) {
            if("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String name) {
        if(webView != null) {
            try {
                // Looked up by reflection, so the call is skipped rather than failing when WebView
                // has no public no-argument method of that name; an exception thrown inside the
                // call is also swallowed.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch(NoSuchMethodException e) {
            } catch(IllegalAccessException e) {
            } catch(InvocationTargetException e) {
            }
        }
    }

    protected final void updateRefreshItem() {
        if(refreshItem != null) {
            // Expanding the action view marks a load in progress; onPageFinished collapses it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage650995_activity_title);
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
        // Names of the screens treated as parents of this one, read from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @SuppressWarnings("unused")
        ChromeClient(byte unused) {
            this();
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size instead of the requested increment; for an estimated
            // 5,000,000 bytes the new quota becomes 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Grants at once only when both fine and coarse location are already granted.
            // Otherwise the callback is stored and answered later, either after the system
            // permission request or from the rationale dialog.
            if(geolocationEnabled) {
                int result = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage650995.this, Manifest.permission.ACCESS_FINE_LOCATION);
                if(result == PackageManager.PERMISSION_GRANTED) {
                    result = android.support.v4.content.ContextCompat.checkSelfPermission(Custompage650995.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if(result == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);
                        return;
                    }
                }
                geoCallback = callback;
                geoOrigin = origin;
                // When the system asks for no rationale for either permission, the request goes
                // out straight away; otherwise the user first sees a message, and only OK leads to
                // the request.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(Custompage650995.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage650995.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Custompage650995.this, locationPermissions, 1);
                } else {
                    String message = Custompage650995.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Leaves geoCallback in place so onRequestPermissionsResult
                                    // can answer it.
                                    ActivityCompat.requestPermissions(Custompage650995.this, locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies the stored origin without asking the system.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                default:
                                    return;
                            }

                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without pressing a button also counts as a
                            // denial, so the page still gets an answer.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage650995.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                }
            } else {
                // With geolocation off, the page gets a denial without any permission check.
                callback.invoke(origin, false, false);
            }
        }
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
        // Keeps a screen index already set and only looks one up while it is still -1.
        if(this.activityIndex == -1) {
            this.activityIndex = ThemeHelper.getActivityIndex(this);
        }

            this.setToolbarTitle(R.string.Custompage650995_activity_title);
            // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
            // onPageFinished, which depend on the instance created here.
            CookieSyncManager.createInstance(this);
            this.webView = (WebView)this.findViewById(R.id.webView1);
            // ChromeClient and UrlWebViewClient are inner classes, so they read and write this
            // activity's fields directly.
            this.webView.setWebChromeClient(new ChromeClient());
            if(this.geolocationEnabled) {
                this.webView.getSettings().setGeolocationEnabled(true);
            }

            this.webView.setWebViewClient(new UrlWebViewClient());
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            this.webView.getSettings().setLightTouchEnabled(true);
            this.webView.getSettings().setDatabaseEnabled(true);
            // Database files go under the app's own data folder, with the path built from the
            // package name.
            this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
            this.webView.getSettings().setDomStorageEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.setAcceptFileSchemeCookies(true);
            // Mixed-content mode and third-party cookies need API 21; older versions keep their
            // defaults.
            if(Build.VERSION.SDK_INT >= 21) {
                this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            }

            if(Build.VERSION.SDK_INT > 7) {
                this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            // The single zoomEnabled flag switches pinch zoom, overview loading and the wide
            // viewport together, while the on-screen zoom buttons stay hidden.
            this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
            this.webView.getSettings().setDisplayZoomControls(false);
            this.webView.getSettings().setSupportZoom(this.zoomEnabled);
            this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
            this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
            this.webView.setDownloadListener(new DownloadListener() {
                @Override
                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads are handed to whatever app views the URL with its MIME type; if
                    // none exists, the URL is opened through IntentUtils instead.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimetype);

                    try {
                        Custompage650995.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        IntentUtils.openUrl(Custompage650995.this.webView.getContext(), url);
                    }

                }
            });
            String page = "";
            Intent intent = this.getIntent();
            if(intent != null) {
                // getStringExtra returns null when the extra is absent, and the checks below treat
                // that like an empty page.
                page = intent.getStringExtra("com.synobex.order.quotes.NAVIGATION_PAGE");
            }

            // An extra that climbs out of the asset folder is discarded, so the screen falls back
            // to saved state or the default URL.
            if(page != null && !isAssetPage(page)) {
                page = null;
            }

            if(page == null || page.equals("")) {
                // Saved WebView state is only restored when no page was requested, so a page extra
                // always wins over it.
                if(savedInstanceState != null) {
                    this.webView.restoreState(savedInstanceState);
                } else {
                    // The default content is a string resource loaded as a URL.
                    this.webView.loadUrl(this.getString(R.string.Custompage650995_webview_content));
                }
            } else {
                String pageUrl = "file:///android_asset/Custompage650995" + page;
                this.webView.loadUrl(pageUrl);
            }


        // onDelayedAdLoad passes the same layout, placement and flag again.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
            this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
            this.refreshItem = menu.findItem(R.id.refresh);
            // If a page began loading before the menu existed, updateRefreshItem had nothing to
            // expand, so it is done here.
            if(this.refreshItem != null && this.isLoading) {
                this.updateRefreshItem();
            }

            return super.onCreateOptionsMenu(menu);

    }

    public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);

    }

    public void onDestroy() {
        // webView can already be null after onRenderProcessGone destroyed it.
        if(this.webView != null) {
            this.webView.destroy();
        }
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back walks the WebView history first, and the activity handles it only when there is
            // no history. After an error page, onPageFinished clears that history, so Back leaves
            // the screen.
            if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(this.webView != null) {
                    // Loading reloadUrl matters after a failed load: the WebView then shows
                    // about:blank, but reloadUrl still holds the page that failed.
                    if(this.reloadUrl != null) {
                        this.webView.loadUrl(this.reloadUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void onPause() {
        super.onPause();
            // Pauses WebView work and stops cookie syncing; setting isResumed to false suppresses
            // retry dialogs until onResume.
            this.invokeWebViewMethod("onPause");
            CookieSyncManager.getInstance().stopSync();
            this.isResumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers the location request made by ChromeClient; other codes, or a result with no
        // pending callback, go to the base class.
        if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean canAccess = true;
            // Access needs every requested permission granted, and an empty result array counts as
            // denied.
            if(grantResults.length > 0) {
                for(int index = 0; index < grantResults.length; ++index) {
                    int result = grantResults[index];
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        canAccess = false;
                        break;
                    }
                }
            } else {
                canAccess = false;
            }

            // Clearing both afterwards means a repeated result with code 1 falls through to the
            // base class.
            this.geoCallback.invoke(this.geoOrigin, canAccess, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    public void onResume() {
        super.onResume();
            this.invokeWebViewMethod("onResume");
            CookieSyncManager.getInstance().startSync();
            this.isResumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if(this.webView != null) {
                // Stores the back/forward history in the bundle that onCreate restores when no
                // page extra is given.
                this.webView.saveState(outState);
            }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // This layout holds webView1 and contentAdLayout, which onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }

    final class UrlWebViewClient extends WebViewClient {
        /**
         * Target of the most recent navigation this client handled or let through; the about:blank
         * branch of handleUrl replays it.
         */
        String lastUrl = "";

        // Blanks the page and offers a retry when the page being loaded failed.
        private void showRetryDialog(final WebView view, String url) {
            // Errors on other URLs, such as sub-resources, are ignored; only a failure of the page
            // whose load started last blanks the view. about:blank never becomes reloadUrl, so
            // Retry loads the failed page.
            if(Custompage650995.this.reloadUrl != null && Custompage650995.this.reloadUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The page is blanked even when no dialog can be shown.
                if(Custompage650995.this.isResumed && !Custompage650995.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage650995.this);
                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");
                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dlg, int btn) {
                            if(Custompage650995.this.reloadUrl != null) {
                                view.loadUrl(Custompage650995.this.reloadUrl);
                            }

                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dlg, int btn) {
                            dlg.dismiss();
                        }
                    });
                    dlgBuilder.create().show();
                }
            }
        }

        private UrlWebViewClient() {
        }

        @SuppressWarnings("unused")
        UrlWebViewClient(byte unused) {
            this();
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            // Recorded before trying, so a failed launch still leaves this URI for the about:blank
            // replay.
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                Custompage650995.this.startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(Custompage650995.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false when the WebView should load it itself. Checks run in order: app URIs, tel, sms
         * when external handling is off, mailto, geo, market, vnd.youtube, the external-handling
         * branch, then the asset webkit URL and about:blank. A mailto link, for example, starts an
         * email intent and returns true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if(UriUtils.isAppUri(uri)) {
                if(!IntentUtils.openAppUri(Custompage650995.this, uri)) {
                    Toast.makeText(Custompage650995.this.getApplicationContext(), Custompage650995.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded even when opening failed, and the WebView is still kept from loading
                // it.
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The phone URI is rebuilt by UriUtils before the intent; ACTION_DIAL opens the
                // dialer without placing the call.
                this.startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage650995.this.handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                // The launch result is not used; the link counts as handled either way.
                this.launchIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Custompage650995.this.handleExternalSchemes) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    // Internal URIs stay in the WebView: returning false lets it load them.
                    if (UriUtils.isInternalUri(uri)) {
                        this.lastUrl = uri.toString();
                        return false;
                    }
                    // Any exception from converting or opening lands in the outer catch, except
                    // ActivityNotFoundException, which gets its own toast.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage650995.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // The catch picks the URL for the failure toast: the original when it is
                    // internal, the converted one when conversion had already succeeded, and
                    // otherwise the original. Every path returns true so the WebView does not load
                    // it.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(Custompage650995.this.getApplicationContext(), Custompage650995.this.getString(R.string.failed_to_open_url, UriUtils.formatUrlForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Custompage650995.this.getApplicationContext(), Custompage650995.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Custompage650995.this.getApplicationContext(), Custompage650995.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the last link, through its handler when it used one of the special schemes.
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isSpecial = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    isSpecial = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                // A special scheme goes back through handleUrl so its app is launched again rather
                // than the URL being loaded; anything else is loaded directly. Both paths block
                // the about:blank load itself.
                if (isSpecial) {
                    this.handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }

                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView.
                this.lastUrl = url;
                return false;
            }


        }

        private boolean startActivityForUrl(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Custompage650995.this.startActivity(intent);
                return true;
            } catch(Exception e) {
                // An id of 0 means no message is shown.
                if(errorMessageId != 0) {
                    Toast.makeText(Custompage650995.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh item that onPageStarted expanded,
            // then flushes cookies.
            Custompage650995.this.isLoading = false;
            if(Custompage650995.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage650995.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                // After showRetryDialog blanks the view, the history is emptied so Back leaves the
                // screen instead of stepping through the blank page.
                view.clearHistory();
            }

        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the URL of a failed page survives for Retry and refresh.
            if(!url.equals("about:blank")) {
                Custompage650995.this.reloadUrl = url;
            }

            Custompage650995.this.isLoading = true;
            Custompage650995.this.updateRefreshItem();
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.showRetryDialog(webView, failingUrl);
        }

        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Takes the URL from the request, so both error callbacks go through the same check in
            // showRetryDialog.
            this.showRetryDialog(view, request.getUrl().toString());
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the WebView and nulls the field, which the null checks in the lifecycle and
            // menu handlers rely on. Returning true tells the system the app dealt with the lost
            // renderer, so the app process is kept.
            if(Custompage650995.this.webView != null) {
                Custompage650995.this.webView.destroy();
                Custompage650995.this.webView = null;
            }

            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Both overloads end in handleUrl, whose return value decides whether the WebView
            // loads the URL.
            return this.handleUrl(view, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrl(view, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
