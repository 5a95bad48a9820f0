/*
 * Buffers the item rows of one feed update and writes them in a single bulkInsert at the end.
 * beginUpdate must come first: it empties the buffer and fixes the timestamp that writeItem puts
 * on every row. writeChannelTitle goes to the provider at once, outside the batch.
 */
package com.synobex.order.quotes;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes one update of a channel's feed: the parsers hand it the items between beginUpdate and
 * endUpdate, and endUpdate stores them, each stamped with the update's time (last_update). An item
 * is known by its guid, else its link, else its title; a known item is replaced. Items are stored
 * last first, so that the provider's newest-written-first order is the feed's own order.
 * Without media support the media columns are left out. isPinterest is taken and not used: no
 * feed of this app comes from there.
 */
public class FeedWriter
{
	private final ContentResolver resolver;
	private final long channelId;
	private final boolean mediaSupported;
	private final List<ContentValues> items = new ArrayList<>();
	private String updateDate;

	public FeedWriter(ContentResolver resolver, long channelId, boolean mediaSupported, boolean isPinterest)
	{
		this.resolver = resolver;
		this.channelId = channelId;
		this.mediaSupported = mediaSupported;
	}

	public void beginUpdate()
	{
		items.clear();
		updateDate = DateParser.getCurrentDate();
	}

	public void writeItem(ContentValues item)
	{
		// An item without a guid is keyed by its link, or else its title, so the unique key on
		// channel and guid replaces the same item on the next update.
		if (item.getAsString("guid") == null)
			item.put("guid", item.getAsString("link") != null ? item.getAsString("link") : item.getAsString("title"));
		if (!mediaSupported)
		{
			item.remove("media_link");
			item.remove("thumb");
		}
		item.put("channel_id", channelId);
		item.put("last_update", updateDate);
		items.add(item);
	}

	public void writeChannelTitle(String title)
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		resolver.update(FeedContract.ChannelsContract.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(channelId)});
	}

	public void endUpdate()
	{
		// Feeds list their newest item first; reversing the list makes that item the last one
		// inserted, which gives it the highest _id and so the first place under the provider's _id
		// DESC order.
		Collections.reverse(items);
		resolver.bulkInsert(FeedContract.ItemsContract.CONTENT_URI, items.toArray(new ContentValues[items.size()]));
		items.clear();
	}
}
