/*
 * A minimal YouTubeActivityBase subclass for the tests: it names a feed URL, the rss_main layout
 * and a FeedAdapter that uses the screen as its click listener and binding provider, and its click
 * and refresh hooks do nothing.
 */
package com.synobex.order.quotes;

import android.support.v7.widget.RecyclerView;

/** A screen that extends YouTubeActivityBase, as the README shows. */
public class YouTubeScreen extends YouTubeActivityBase implements FeedAdapter.OnItemClickListener, FeedAdapter.BindingProvider {
	@Override
	protected String getFeedUrl() {
		return "http://localhost:8090/feeds/youtube.xml";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new FeedAdapter(this, this, this, true, "16:9");
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		return new RssItemBindingUtils();
	}

	@Override
	public void onItemClick(int position) {
	}

	@Override
	protected void onRefreshStopped() {
	}

	@Override
	protected void prepareRefresh() {
	}

	/** The same screen on another feed (the feed host leaves out the query). */
	public static class Second extends YouTubeScreen {
		@Override
		protected String getFeedUrl() {
			// Only the URL string differs, and it is what YouTubeTest reads back from a started
			// service's "URL" extra.
			return "http://localhost:8090/feeds/youtube.xml?second";
		}
	}
}
