/*
 * Lets each list layout supply its own way to fill a row holder.
 */
package com.synobex.order.quotes;

import android.database.Cursor;

/**
 * Fills a list row from the cursor row it shows.
 */
public interface ItemBindingUtils
{
	void bindItem(FeedAdapter.ItemHolder holder, Cursor cursor);
}
