/*
 * Shows one feed item in a web view. In one mode it loads the item's link directly; in the other
 * it renders a local page built from the item's title, date, cleaned content and a button linking
 * to the original article. newInstance stores the values as arguments, and onCreate reads them
 * back and builds the page. This must happen before onCreateView, whose choice of what to load
 * depends on that state. In link mode, a web view client tracks loading to expand or collapse the
 * refresh item and routes special links and tapped links out of the view. Refresh reloads
 * whichever source was chosen, and the web view follows the fragment's pause, resume and destroy.
 */
package com.synobex.order.quotes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class RSSContentFragment extends Fragment implements View.OnClickListener
{
    /**
     * Found in onCreateOptionsMenu. It is null until then, or when the menu has no refresh item,
     * and every use checks for null.
     */
    MenuItem refreshItem;
    private String title = "";
    private String link = "";
    /**
     * The complete page built in onCreate. It is loaded when links do not open in the app.
     */
    private String htmlContent = "";
    private String formattedDate = "";
    private ExtendedWebView webView = null;
    private int currentIndex = -1;
    private boolean openLinkInApp = false;
    /**
     * Set by the web view client while a page loads, so a menu created mid-load still starts the
     * refresh animation.
     */
    private boolean loading = false;

    /**
     * Stores the values in the fragment arguments, which the system keeps when the fragment is
     * recreated. The content text travels under the description key that onCreate reads.
     */
    public static RSSContentFragment newInstance(String title,
                                                 String link,
                                                 String contentText,
                                                 String formattedDate,
                                                 boolean openLinkInApp)
    {
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("description", contentText);
        args.putString("FORMATTED_DATE", formattedDate);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        fragment.setArguments(args);
        return fragment;
    }

    // Wraps YouTube and Vimeo iframes in a container that scales with the page width.
    private static String wrapVideoFrames(final String description) {
        // Parses the page and wraps each matching iframe. The returned text is Jsoup's
        // re-serialization of the document, even when no frame matches, rather than the original
        // string.
        String finalHtml = description;
        Document doc = Jsoup.parse(finalHtml);
        if(doc == null) doc = Jsoup.parseBodyFragment(finalHtml);
        if(doc != null) {
            final Elements elements = doc.select("iframe[src*=youtube.com], " +
                    "iframe[src*=player.vimeo.com]");
            if (elements != null) {
                for (final Element element : elements) {
                    element.wrap("<div class=\"video-container\"></div>");
                }
                finalHtml = doc.toString();
            }
        }
        return finalHtml;
    }

    /**
     * Keeps Jsoup's relaxed set of tags, plus iframes with their sizing attributes and http or
     * https sources, and lets anchors also use tel, geo and market links. Relative links are kept
     * as written rather than made absolute against baseUri, the item's link. Anything outside the
     * whitelist, such as scripts, is removed.
     */
    private static String cleanDescription(final String description, final String baseUri) {
        final Whitelist whitelist = Whitelist.relaxed()
                .addTags("iframe")
                .addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
                .addProtocols("iframe", "src", "http", "https")
                .addProtocols("a", "href", "tel", "geo", "market")
                .preserveRelativeLinks(true);
        return Jsoup.clean(description, baseUri, whitelist);
    }

    protected final void startRefreshAnimation()
    {
        // An expanded action view on the refresh item signals loading; onPageFinished collapses
        // it.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override public void onActivityCreated(final Bundle state) {
        super.onActivityCreated(state);
    }

    @Override public void onClick(final View v) {
    }

    @Override public void onCreate(final Bundle state) {
        super.onCreate(state);
        Bundle args = getArguments();
        if(args != null) {
            title = args.getString("title");
            // Title and link are normalized to "" so the equals checks here, in onCreateView and
            // in onOptionsItemSelected do not meet null.
            if(title == null) title = "";
            link = args.getString("link");
            if(link == null) link = "";
            openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);

            String description = args.getString("description");
            // Missing content shows the literal text Unknown.
            if(description == null) description = "Unknown";

            formattedDate = args.getString("FORMATTED_DATE");
            if(formattedDate == null) formattedDate = "";

            // Only sources beginning with //www or //player.vimeo.com get an explicit http scheme;
            // other protocol-relative sources are left as they are. This runs before cleaning,
            // whose iframe rule admits only http and https sources.
            description = description.replace("src=\"//www", "src=\"http://www")
                    .replace("src=\"//player.vimeo.com",
                            "src=\"http://player.vimeo.com");
            description = cleanDescription(description, link);
            String dateString = "";
            String detailsString = "";
            // The header with the escaped title and date appears only when there is a title, so a
            // date without a title is never shown.
            if(title != null && !title.equals("")) {
                detailsString += "<p><span><span style=\"font-weight:bold; font-size:20px;\">" +
                        TextUtils.htmlEncode(title) +
                        "</span><br><span style=\"color:#999; " +
                        "font-weight:bold; font-size:16px;\">" +
                        TextUtils.htmlEncode(formattedDate) + "</span></span></p>";
            }

            String buttonsString = "";
            // The button to the original article is added only for a non-empty link, and the link
            // is HTML-escaped before it goes into the href.
            if(link != null && !link.equals("") &&
                    (buttonsString.equals("") ||
                            !buttonsString.equals("")))
            {
                buttonsString =
                        "<div id=\"content\"><div class=\"buttons\">" +
                                "<br><a href=\"" + TextUtils.htmlEncode(link) + "\" " +
                                "class=\"regular\"><!-- class=\"regular\"-->" +
                                getString(R.string.go_to_original_article) +
                                "</a></div>" +
                                "</div>";
            }

            // The page is assembled as styles, header, cleaned content and button. The
            // video-container rule keeps a 16:9 box because its bottom padding is 56.25% of the
            // width (9 / 16 = 0.5625), and the iframe fills that box absolutely. #content is fixed
            // at 230px wide and centered, which sizes the button block.
            htmlContent =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" />" +
                    "<style type=\"text/css\"> " +
                   "body {margin:20px;} " +
                    "img {max-width: 100%; width:auto; height: auto;} " +
                    "div {max-width: 100%; width:auto; height: auto;} " +
                    ".video-container { position: relative; padding-bottom: 56.25%; padding-top: " +
                    "30px; height: 0;} " +
                    ".video-container iframe { position: absolute; top:0; left: 0; width: 100%; height:" +
                    " 100%;} " +
                   "#content{ width:230px; margin: auto auto} " +
                    ".buttons a, .buttons button {" +
                    "\tdisplay:block;" +
                    "\tmargin:0 auto;" +
                    "\tbackground-color:#e5e5e5;" +
                    "\tfont-family:\"Lucida Grande\", Tahoma, Arial, Verdana, sans-serif;" +
                    "\tfont-size:17px;" +
                    "\tline-height:130%;" +
                    "\ttext-decoration:none;" +
                    "\tfont-weight:bold;" +
                    "\tcolor:#565656;" +
                    "\tcursor:pointer;" +
                    "\tpadding: 18px 15px 15px 13px; /* Links */ text-align: center;" +
                    "} " +
                    ".buttons a:active{" +
                    "\tbackground-color:#6299c5;" +
                    "\tborder:1px solid #6299c5;" +
                    "\tcolor:#fff;" +
                    "} " +
                    "button.regular, .buttons a.regular{ background-color:#e5e5e5;" +
                    "\tcolor:#336699;" +
                    "} " +
                    ".buttons a.regular:active{" +
                    "\tbackground-color:#6299c5;" +
                    "\tborder:1px solid #6299c5;" +
                    "\tcolor:#fff;" +
                    "} " +
                    "</style></head><body>" + detailsString + description + dateString +
                    buttonsString + "</body></html>";

            // Wrapping runs on the finished page after cleaning, so the added div never passes
            // through the whitelist.
            htmlContent = wrapVideoFrames(htmlContent);

            // Only a fragment created with arguments joins the options menu, so the refresh
            // handling applies only then.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The refresh item comes from the menu the activity inflated. If a load started before the
        // menu existed, the loading flag starts the animation here.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            startRefreshAnimation();
        }
    }

    /**
     * Installed only when the fragment loads the item's link directly, so loading tracking and
     * link routing apply only in that mode.
     */
    final class ContentWebViewClient extends WebViewClient {
        @Override
        public final void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Dialer links go to ACTION_DIAL, and other apps' links go to ACTION_VIEW. If starting
            // the activity fails, the web view loads the URL itself. Every branch returns true, so
            // the web view never navigates on its own, only through these explicit loadUrl calls.
            if(url.startsWith("tel:")) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    view.loadUrl(url);
                    return true;
                }
            } else if(url.startsWith("mailto:") || url.startsWith("geo:") ||
                      url.startsWith("market://"))
            {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch(Exception e) {
                    view.loadUrl(url);
                    return true;
                }
            } else {
                // A hit-test result of a known type means the last touch landed on content such as
                // a link. Those URLs leave the view through IntentUtils.openUrl unless they are
                // asset URLs. Navigations with no such touch load in place.
                final WebView.HitTestResult hitTestResult = view.getHitTestResult();
                if (hitTestResult != null && hitTestResult.getType() != WebView.HitTestResult.UNKNOWN_TYPE)
                {
                    try
                    {
                        if(URLUtil.isAssetUrl(url))  view.loadUrl(url);
                        else
                        {
                            try
                            {
                                IntentUtils.openUrl(view.getContext(), url);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                view.loadUrl(url);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                    }
                    return true;
                }
                else
                {
                    view.loadUrl(url);
                    return true;
                }
            }
        }

    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                       final Bundle state)
    {
        View view = inflater.inflate(R.layout.rss_details_fragment, container, false);
        if(view != null)
        {
            webView = (ExtendedWebView)view.findViewById(R.id.rssContentWebView);
            if(webView != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                final WebSettings settings = webView.getSettings();
                if(settings != null) {
                    // JavaScript is on in both modes. Zoom works by pinch only, because the
                    // on-screen zoom controls are hidden on Honeycomb and later.
                    settings.setJavaScriptEnabled(true);
                    settings.setBuiltInZoomControls(true);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        settings.setDisplayZoomControls(false);
                    }
                    settings.setSupportZoom(true);
                }

                // Link mode fits the remote page to the screen width through overview mode and a
                // wide viewport. The custom client then handles loading state and link routing.
                if (openLinkInApp && !link.equals(""))
                {
                    if(settings != null)
                    {
                        settings.setLoadWithOverviewMode(true);
                        settings.setUseWideViewPort(true);
                    }
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.setWebViewClient(new ContentWebViewClient());
                    webView.loadUrl(link);
                } else
                {
                    // Local mode shows the built page at its own width and bypasses the cache.
                    // With no custom client, no loading state is tracked and the refresh animation
                    // does not run.
                    if(settings != null)
                    {
                        settings.setLoadWithOverviewMode(false);
                        settings.setUseWideViewPort(false);
                        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    }
                    webView.setWebChromeClient(new WebChromeClient());
                    webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                }
                webView.setOnClickListener(this);
            }
        }
        return view;
    }

    @Override public void onDestroy() {
        // Blanks the page so its content stops running, then frees the web view with the fragment.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only refresh is handled here. It reloads the same source onCreateView chose, either the
        // link or the built page, and does nothing before the web view exists.
        if(id != R.id.refresh) return super.onOptionsItemSelected(item);
        if(webView != null)
        {
            if(openLinkInApp && !link.equals(""))
            {
                webView.loadUrl(link);
            }
            else webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        }
        return true;
    }

    @Override public void onPause() {
        // The web view is paused before the superclass and resumed after it, so its page activity
        // stops while the fragment is not in the foreground.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    int lastIndex = -1;
}
