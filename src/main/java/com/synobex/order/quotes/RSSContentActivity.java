/*
 * Serves as the base for screens that page through the items of one feed channel. It reads the
 * channel, start page and display flags from the launching intent, then builds the pager and
 * adapter through the subclass's factory methods. It then starts loader 1, which queries the items
 * table by channel and, optionally, by a stored refresh date. When rows arrive, the adapter takes
 * the new cursor and the pager jumps to the remembered page, which swipes keep current. The menu
 * comes from the subclass plus a share action that sends the current row's title and link as plain
 * text, and banner ads load unless the intent suppresses them.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends AndromoActivity implements
                     LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
    /**
     * Set in onCreate from createAdapter and shared with subclasses, which read its cursor for the
     * row on screen.
     */
    protected ContentPagerAdapter adapter;
    String activityTitle = "";
    boolean openLinkInApp = false;
    protected ViewPager pager;
    int initialPosition = -1;
    /**
     * Rows are queried for this channel. It stays 0 when the intent has no extras and becomes -1
     * when the extras lack CHANNELID.
     */
    private long channelId = 0;
    /**
     * The page to show after each load. It starts from the intent's POSITION and is updated by
     * onPageSelected.
     */
    private int position = -1;
    /**
     * The target of up navigation. When it is null, the home action falls through to the
     * superclass.
     */
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;
    private boolean suppressAdmob;
    private boolean suppressAds;

    /**
     * Returns the first non-empty value of content, then description, then summary. For example, a
     * row with empty content and description "Hi" gives "Hi". Summary is used even when empty, and
     * a null summary becomes "". The cursor must already be on the row, and a missing column
     * throws IllegalArgumentException.
     */
    protected static String getContentText(final Cursor cursor)
    {
        String content = cursor.getString(cursor.getColumnIndexOrThrow(
                                           "content"));
        if(content == null || content.equals(""))
        {
            content = cursor.getString(cursor.getColumnIndexOrThrow(             "description"));
        }
        if(content == null || content.equals(""))
        {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if(content == null) content = "";
        }
        return content;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override public void onBackPressed()    {
        super.onBackPressed();
    }

    public void onClick(final View v)    {
    }

    @Override public void onCreate(final Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // These defaults differ from the field defaults: a missing POSITION gives page 0 and a
            // missing CHANNELID gives -1.
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString yields null when the title key is absent, so the title is normalized before
        // the toolbar and analytics use it.
        if(activityTitle == null) activityTitle = "";
        setToolbarTitle(activityTitle);

        pager = createPager();
        // Keeps two pages on each side of the current one alive, so neighbouring web views stay
        // loaded while swiping.
        pager.setOffscreenPageLimit(2);
        adapter = createAdapter();
        pager.setAdapter(adapter);
        // The activity listens to the pager so that onPageSelected can record each page the user
        // reaches.
        pager.setOnPageChangeListener(this);

        // Starts after the adapter exists, because onLoadFinished swaps the cursor into it. Id 1
        // is the only id onLoadFinished acts on.
        getSupportLoaderManager().initLoader(1, null, this);

        if(!suppressAds) {
            final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadAd(this, bannerLayout, AdConfig.AdPlacement.NONE, suppressAdmob);
        }
    }

    protected abstract ViewPager createPager();
    protected abstract ContentPagerAdapter createAdapter();

    @Override public android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args)    {
        final String[] projection = new String[]{"_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"};
        String selection = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String selectionArgs[] = new String[]{channelIdString};
        // With this flag, rows are limited to those whose last_update is on or after the date
        // stored under the channel id in the refresh-dates preferences. With no stored date, every
        // row of the channel is shown.
        if(onlyShowItemsInFeed)
        {
            SharedPreferences prefs = getSharedPreferences("com.synobex.order.quotes.RssRefreshDates", Context.MODE_PRIVATE);
            String startDate = null;
            if(prefs != null)
            {
                startDate = prefs.getString(channelIdString, null);
            }
            if(startDate != null)
            {
                selection = "channel_id = ?" + " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, startDate};
            }
        }

        // No sort order is passed, so the pages follow the order the provider returns.
        return new android.support.v4.content.CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // The subclass chooses the menu from the current row, so the choice depends on the cursor
        // the adapter holds at this moment.
        final int contentMenuResId = getContentMenuResId();
        getMenuInflater().inflate(contentMenuResId, menu);
        // The share item is added in code after the inflated menu, using the id that
        // onOptionsItemSelected handles.
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if(item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    abstract protected int getContentMenuResId();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Uses the same condition and layout as onCreate, so a delayed load repeats the banner
        // request.
        if(!suppressAds) {
            final LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadAd(this, bannerLayout, AdConfig.AdPlacement.NONE, suppressAdmob);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onLoadFinished(final android.support.v4.content.Loader loader, final Object dataObject) {
        final Cursor data = (Cursor) dataObject;
        // After the swap, the pager jumps without animation to the remembered page. For example,
        // POSITION 3 from the intent opens the fourth item.
        if(loader.getId() == 1) {
            if(adapter != null)
                adapter.swapCursor(data);
            if(pager != null)
                pager.setCurrentItem(position, false);
        }
    }

    @Override public void onLoaderReset(final android.support.v4.content.Loader loader) {
        // Drops the adapter's reference to rows the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        switch(id)
        {
            // With an up intent, home navigates to it and reports the action handled. Without one,
            // it breaks out and the superclass handles it.
            case android.R.id.home:
                if(upIntent != null) {
                    ActivityLauncher.navigateUp(this, upIntent);
                    return true;
                }
                break;
            case R.id.share:
                int position = pager.getCurrentItem();
                Cursor cursor = adapter.getCursor();

                String shareString = "";
                Intent shareIntent = null;
                // With no rows or no valid page, nothing is shared, but the share action is still
                // reported as handled.
                if(position >= 0 && cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToPosition(position);
                    final String title = cursor.getString(
                                        cursor.getColumnIndexOrThrow("title"));
                    final String link = cursor.getString(
                                        cursor.getColumnIndexOrThrow("link"));
                    // The text is "title: link", e.g. title Rain and link L give "Rain: L"; an
                    // empty or missing title gives just "L", and a missing link just "Rain".
                    shareString = title == null ? "" : title;
                    if(!shareString.equals("") && link != null) shareString += ": ";
                    if(link != null) shareString += link;
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                }
                if(shareIntent != null) startActivity(shareIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public final void onPageScrollStateChanged(final int state) {
    }

    @Override public final void onPageScrolled(final int page, final float offset, final int offsetPixels) {
    }

    @Override public final void onPageSelected(final int page) {
        // A reload of the rows keeps the page the user is on.
        position = page;
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

}
