/*
 * Names the content URIs of the feed tables: the base URI under FeedProvider's authority, with the
 * table name as the first path segment, which is the segment FeedProvider reads to choose its
 * table.
 */
package com.synobex.order.quotes;

import android.net.Uri;

/**
 * The feed tables of FeedProvider: the channels (one per feed URL, by link) and their items.
 */
public class FeedContract
{
	public static final Uri CONTENT_URI = Uri.parse("content://" + FeedProvider.AUTHORITY);

	/** _id, title, link, last_update */
	public static class ChannelsContract
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(FeedContract.CONTENT_URI, "channels");
	}

	/** _id, channel_id, guid, title, summary, description, content, link, media_link, pubdate, _data, thumb, last_update */
	public static class ItemsContract
	{
		/**
		 * Append a row id to address one item; FeedProvider then adds _id = ? to the selection.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(FeedContract.CONTENT_URI, "items");
	}
}
