/*
 * Shows the items of a feed as swipeable pages, each a content fragment built from one cursor row,
 * and picks the options menu from the row on screen. The base activity calls createPager and
 * createAdapter while it is created and later hands the loaded cursor to the adapter. getFragment
 * reads the title, link, content and publication date from the row it is given and passes them on,
 * along with whether links open in the app.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity{
    /**
     * Returns the menu with refresh only when links open in the app and the row on screen has a
     * non-empty link. Before rows load, or without a pager, the link stays empty and the other
     * menu is used.
     */
    @Override protected final int getContentMenuResId() {
        String link = "";
        final Cursor cursor = adapter.getCursor();
        if(cursor != null && pager != null) {
            // Moves the cursor that the adapter shares, so the link read is the one on the visible
            // page.
            cursor.moveToPosition(pager.getCurrentItem());
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        if(openLinkInApp && link != null && !link.equals("") ) {
            return R.menu.rss_content_options_menu;
        }
        else return R.menu.rss_content_options_menu_no_refresh;
    }

    @Override protected final ViewPager createPager() {
        // The layout's pager view must be a WebViewPager, or this cast throws.
        return (WebViewPager)findViewById(R.id.pager);
    }

    @Override protected final ContentPagerAdapter createAdapter() {
        return new ClassicContentAdapter(this, getSupportFragmentManager());
    }

    public final class ClassicContentAdapter extends ContentPagerAdapter {
        public ClassicContentAdapter(Context context, FragmentManager fm) { super(context, fm); }

        @Override public final Fragment getFragment(Cursor cursor) {
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            final String contentText = getContentText(cursor);
            String dateFormatted = "";
            final String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // A missing or empty date, or one that DateParser.parse returns null for, leaves the
            // date line empty.
            if(pubDateString != null && !pubDateString.equals("")) {
                final Date pubDate = DateParser.parse(pubDateString);
                final Date now = new Date();
                if(pubDate != null) {
                    // The current time is passed along with the date, so the text is fixed when
                    // the page fragment is built and does not change while it is shown.
                    dateFormatted = DateParser.format(pubDate, now);
                }
            }

            return RSSContentFragment.newInstance(title, link, contentText, dateFormatted, openLinkInApp);
        }
    }

    @Override protected boolean isParentReachable() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() {
        return new String[]{};
    }

    @Override protected boolean isDetailActivity() {
        return true;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }
}
