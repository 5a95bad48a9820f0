/*
 * Base for a feed list screen. onCreate inserts a channel row and keeps its id, the cursor loader
 * queries items by that id, and onResume registers for the service's starting and processed
 * broadcasts before calling loadFeed. Subclasses supply the feed's title, URL and type, its layout
 * and decoration numbers, and the progress and finished hooks.
 */
package com.synobex.order.quotes;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import java.util.Date;

/**
 * A screen that lists one feed: the channel row of getFeedUrl() and its items, which RssService
 * fetches when the screen shows (unless it did so in the last five minutes) and on refresh. A tap
 * opens getDetailActivityClass() on the item.
 */
public abstract class RSSActivityBase extends AndromoRecyclerActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, FeedAdapter.OnItemClickListener, FeedAdapter.BindingProvider
{
	/** SHOW_RSS_CONTENT: the detail shows the page built from the item. */
	public enum LinkOpenMode
	{
		SHOW_RSS_CONTENT
	}

	/**
	 * 5 * 60 * 1000 = 300000 ms, the shortest gap between two unforced fetches of the same
	 * channel.
	 */
	private static final long UPDATE_INTERVAL = 5 * 60 * 1000;

	/**
	 * The row id from the channel insert in onCreate. It serves as the preference key for the last
	 * refresh date and as the loader's filter value.
	 */
	private long channelId;
	private final BroadcastReceiver feedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts for other feeds are ignored by comparing the URL extra. STARTING true
			// shows progress, and anything else, including a FEED_PROCESSED with no STARTING
			// extra, calls onFeedCleared.
			if (getFeedUrl().equals(intent.getStringExtra("URL")))
			{
				if (intent.getBooleanExtra("STARTING", false))
					showProgress();
				else
					onFeedCleared();
			}
		}
	};

	protected abstract int getDecorationType();
	protected abstract LinkOpenMode getLinkOpenMode();
	protected abstract boolean supportsMedia();
	protected abstract String getFeedTitle();
	protected abstract String getFeedUrl();
	protected abstract String getFeedType();
	protected abstract Class<?> getDetailActivityClass();
	protected abstract int getThemeResourceId();
	protected abstract Intent getUpIntent();
	protected abstract boolean getLayoutMatchNaturalSpanSize();
	protected abstract int getLayoutMaxSpansPortrait();
	protected abstract int getLayoutMaxSpansLandscape();
	protected abstract float getLayoutMinSpanSize();
	protected abstract float getDecorationSize();
	protected abstract float getLayoutMaxSpanSize();
	protected abstract int getLayoutMinSpans();
	protected abstract void onFeedCleared();
	protected abstract void showProgress();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate, so it applies to the views built there.
		setTheme(getThemeResourceId());
		super.onCreate(savedInstanceState);

		ContentValues channel = new ContentValues();
		channel.put("title", getFeedTitle());
		channel.put("link", getFeedUrl());
		// parseId reads the last path segment of the URI that insert returns as the row id, and it
		// throws if that segment is not a number.
		channelId = ContentUris.parseId(getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
		// The loader starts only after channelId is set, because onCreateLoader puts it in the
		// query. Loader id 1 is the only one, and onCreateLoader does not look at it.
		getSupportLoaderManager().initLoader(1, null, this);
	}

	/** Starts RssService on the feed, unless not forced and it was fetched in the last five minutes. */
	protected final void loadFeed(boolean force)
	{
		// The last refresh is stored per channel id as text in its own preferences file. Example:
		// a refresh 120000 ms ago gives 120000 < 300000, so an unforced call returns, while at
		// 400000 ms it fetches. With no parsed date it always fetches.
		Date lastUpdate = DateParser.parse(getSharedPreferences("com.synobex.order.quotes.RssRefreshDates", Context.MODE_PRIVATE).getString(String.valueOf(channelId), null));
		if (!force && lastUpdate != null && System.currentTimeMillis() - lastUpdate.getTime() < UPDATE_INTERVAL)
			return;

		Intent intent = new Intent(this, RssService.class);
		intent.putExtra("URL", getFeedUrl());
		intent.putExtra("CHANNEL_ID", channelId);
		intent.putExtra("MEDIA_SUPPORT", supportsMedia());
		startService(intent);
		// Progress is shown at once, and again when the service's STARTING broadcast arrives.
		showProgress();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter filter = new IntentFilter("com.synobex.order.quotes.intent.action.FEED_STARTING");
		filter.addAction("com.synobex.order.quotes.intent.action.FEED_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before loadFeed so the service's STARTING broadcast is not
		// missed. It is removed in onPause, so the two calls must stay paired.
		registerReceiver(feedReceiver, filter);
		loadFeed(false);
	}

	@Override
	public void onPause()
	{
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// must mirror the registration in onResume.
		unregisterReceiver(feedReceiver);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			// Passing true skips the five-minute check, so a refresh always starts the service.
			loadFeed(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Opens the detail on the item; POSITION counts in the detail's own query, which is this one. */
	@Override
	public void onItemClick(int position)
	{
		Intent intent = new Intent(this, getDetailActivityClass());
		intent.putExtra("POSITION", position);
		intent.putExtra("CHANNELID", channelId);
		intent.putExtra("FEED_LIST_ACTIVITY_TITLE", getFeedTitle());
		// false only for SHOW_RSS_CONTENT, and true for any other value, including null.
		intent.putExtra("OPEN_LINK_IN_APP", getLinkOpenMode() != LinkOpenMode.SHOW_RSS_CONTENT);
		intent.putExtra("UP_INTENT", getUpIntent());
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects every column of this channel's items with no sort order, so rows come in the
		// provider's default order.
		return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI, null, "channel_id = ?", new String[]{String.valueOf(channelId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The loader keeps ownership of the cursor and closes the old one itself, so the list must
		// not close it.
		swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Clearing the cursor on reset stops the list from reading one that the loader is about to
		// close.
		swapCursor(null);
	}
}
