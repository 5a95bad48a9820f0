package com.synobex.order.quotes;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for YouTube activities. Do not use this directly.
 */
public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks
{
	/**
	 * Set in onCreate from getFeedUrl; both receivers compare broadcast URLs against it.
	 */
	private String feedUrl;
	private MenuItem refreshItem;
	/**
	 * Remembers a showRefreshing call made before the menu existed, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean refreshPending;
	private YouTubeStartReceiver startReceiver;
	private YouTubeResponseReceiver responseReceiver;

	/**
	 * Stays -1 until refreshFeed reads the channel row. The loader query and the last_update
	 * writes all use this value.
	 */
	private long channelId = -1;
	int feedType = -1;

	/**
	 * Return the feed URL.
	 */
	protected abstract String getFeedUrl();

	public class YouTubeStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String url = intent.getStringExtra("URL");
			if (url != null && url.equals(feedUrl)) {
				YouTubeActivityBase.this.showRefreshing();
			}
		}
	}


	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String url = intent.getStringExtra("URL");
			final boolean starting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.synobex.order.quotes.intent.action.FEED_STARTING")) {
				showRefreshing();
			} else if (url != null && url.equals(feedUrl)) {
				// STARTING=true means the service is still working. Only a false value ends the
				// refresh, drops the receiver and stamps last_update.
				if (!starting) {
					hideRefreshing();
					unregisterResponseReceiver();

					final String nowString = DateParser.getCurrentDate();
					final ContentResolver resolver = getContentResolver();
					final ContentValues newValues = new ContentValues();
					newValues.put("last_update", nowString);
					resolver.update(YouTubeContract.Channels.CONTENT_URI, newValues, "_id=?", new String[]{"" + channelId});
				} else {
					showRefreshing();
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		final String[] fullProjection = {"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"};

		String[] selectionArgs = {Long.toString(channelId)};
		String youtubeRefreshDatesString = null;
		// Optional per-channel cutoff stored under the channel ID as a string. When it is present,
		// only videos whose last_update is at or after it are loaded.
		final SharedPreferences youtubeRefreshDates = getSharedPreferences("com.synobex.order.quotes.YouTubeRefreshDates", Context.MODE_PRIVATE);
		if (youtubeRefreshDates != null) {
			youtubeRefreshDatesString = youtubeRefreshDates.getString(Long.toString(channelId), null);
		}

		final String fullSelection;
		if (youtubeRefreshDatesString != null) {
			fullSelection = "channel_id = ?" +
					" AND last_update >= ?";
			selectionArgs = new String[]{Long.toString(channelId), youtubeRefreshDatesString};
		} else {
			fullSelection = "channel_id = ?";
		}

		return new android.support.v4.content.CursorLoader(
				this,
				YouTubeContract.Videos.CONTENT_URI,
				fullProjection,
				fullSelection,
				selectionArgs, null);
	}

	/**
	 * Run when the feed's refresh is stopped by the response receiver.
	 */
	protected abstract void onRefreshStopped();

	/**
	 * Run when a refresh operation is about to start, before {@link YouTubeService} is called.
	 */
	protected abstract void prepareRefresh();

	/**
	 * Refresh the feed. Leave forceRefresh false to only update if the last update was more than 5 minutes ago. Leave nextPage false to load the first page of feed items, or set it to true to check for and load more feed items.
	 *
	 * @param forceRefresh Refresh regardless of when the last update was
	 * @param nextPage     Load next page of feed instead of first (or only) page
	 */
	public final void refreshFeed(boolean forceRefresh, boolean nextPage)
	{
		// Do nothing if already refreshing
		if (responseReceiver != null) {
			// A non-null responseReceiver means a refresh is already in flight, so each activity
			// runs at most one refresh at a time.
			return;
		}

		// Do nothing if feed URL is null or empty
		if (feedUrl == null || feedUrl.equals("")) {
			return;
		}

		// Update if the feed hasn't been updated in last 5 minutes
		boolean doRefresh = true;

		// Get database access
		final ContentResolver resolver = getContentResolver();

		// Insert or update the channel
		final ContentValues initialValues = new ContentValues();
		initialValues.put("title", feedUrl);
		initialValues.put("link", feedUrl);
		// Title and link are both set to the feed URL. The returned URI is queried for the row,
		// and its ID becomes channelId.
		final Uri channelUri = resolver.insert(YouTubeContract.Channels.CONTENT_URI, initialValues);

		// Get current "last updated" time
		final String nowString = DateParser.getCurrentDate();

		// Check if feed has been updated in the last X minutes
		final Cursor cursor = resolver.query(channelUri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			// Save the channel ID for later
			channelId = ContentUris.parseId(channelUri);

			if (!forceRefresh) {
				// Get date when the feed was last updated
				final int lastUpdateIndex = cursor.getColumnIndexOrThrow("last_update");
				String channelLastUpdateString = cursor.getString(lastUpdateIndex);
				if (channelLastUpdateString != null && !channelLastUpdateString.equals("")) {
					Date channelLastUpdate;
					channelLastUpdate = DateParser.parse(channelLastUpdateString);
					if (channelLastUpdate != null) {
						// Date to determine whether we should/can auto-update the channel
						final Calendar updateWindow = Calendar.getInstance();
						updateWindow.setTime(channelLastUpdate);
						// Example: if the last update was 10:00, the window ends at 10:05. At
						// 10:03 or 10:05 the refresh is skipped, and at 10:06 it runs. If either
						// date fails to parse, compare stays -1 and the refresh proceeds.
						updateWindow.add(Calendar.MINUTE, 5);
						final Date updateWindowDate = updateWindow.getTime();
						final Date nowDate = DateParser.parse(nowString);

						// Determine if we should auto update, limiting downloads to the next 5 minutes
						int compare = -1;
						if (updateWindowDate != null && nowDate != null) {
							compare = updateWindowDate.compareTo(nowDate);
						}
						if (compare >= 0) {
							doRefresh = false;
						}
					}
				}
			}

			cursor.close();
		} else {
			// With no channel row there is no refresh, and the else branch below drops any
			// response receiver.
			if (cursor != null) cursor.close();
			doRefresh = false;
		}

		if (doRefresh) {
			// Only automatic refreshes call prepareRefresh. Forced refreshes from the menu or
			// swipe skip it.
			if (!forceRefresh) {
				prepareRefresh();
			}

			// Register a receiver for responses from the YouTube service
			final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.intent.action.FEED_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			responseReceiver = new YouTubeResponseReceiver();
			// The receiver is registered before startService so the FEED_PROCESSED broadcast
			// cannot arrive with nobody listening.
			registerReceiver(responseReceiver, filter);

			// Set last update time to empty string until refresh finishes
			final ContentValues updateValues = new ContentValues();
			// An empty last_update marks the refresh as in progress. The 5-minute check treats
			// empty as never updated, so an interrupted refresh is retried next time.
			updateValues.put("last_update", "");
			resolver.update(YouTubeContract.Channels.CONTENT_URI, updateValues, "_id=?", new String[]{"" + channelId});

			// Start the YouTube service
			Intent intent = new Intent(this, YouTubeService.class);
			intent.putExtra("URL", feedUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			intent.putExtra("NEXT_PAGE", nextPage);
			startService(intent);
		} else {
			unregisterResponseReceiver();
		}
	}

	private void registerStartReceiver()
	{
		// This guard keeps onCreate and onResume from registering a second start receiver.
		if (startReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.synobex.order.quotes.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	/**
	 * Stops any active response receiver.
	 */
	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			// Clearing the field reopens refreshFeed's in-flight guard.
			responseReceiver = null;
		}
	}

	/**
	 * Wrapper for refreshFeed to support swipe-to-refresh items. Use a SwipeRefreshLayout and this method in an OnRefreshListener to do so.
	 */
	public final void forceRefresh()
	{
		refreshFeed(true, false);
	}

	/**
	 * Display a refreshing item, or remember to do so once the menu exists. hideRefreshing will undo this.
	 */
	protected final void showRefreshing()
	{
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Hide a refreshing item previously shown by showRefreshing.
	 */
	protected final void hideRefreshing()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// onRefreshStopped runs even when the menu item does not exist yet.
		onRefreshStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();

		// A feedType already set before this point is kept. Only the -1 default is replaced from
		// ThemeHelper.
		if (feedType == -1) {
			feedType = ThemeHelper.getActivityIndex(this);
		}

		registerStartReceiver();
		refreshFeed(false, false);
		if (feedUrl != null && !feedUrl.equals("")) {
			// The loader must start after refreshFeed, because onCreateLoader filters on the
			// channelId that refreshFeed sets.
			getSupportLoaderManager().initLoader(1, null, this);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater();
		refreshItem = menu.findItem(R.id.refresh);

		// Replays an indicator request that arrived before the menu was available.
		if (refreshPending) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		final Cursor cursor = (Cursor) data;
		if (loader.getId() == 1) {
			swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int itemID = item.getItemId();

		if (itemID == R.id.refresh) {
			refreshFeed(true, false);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing tears down both receivers and stops the service. A refresh cut off here leaves
		// last_update empty, and onResume's refreshFeed retries it.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		hideRefreshing();

		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerStartReceiver();
		refreshFeed(false, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
