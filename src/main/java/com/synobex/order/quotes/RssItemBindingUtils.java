/*
 * Fills a feed row from the cursor's title and pubdate columns. getColumnIndexOrThrow throws when
 * a column is missing, and a date that cannot be parsed leaves the date view blank rather than
 * stale.
 */
package com.synobex.order.quotes;

import android.database.Cursor;

import java.util.Date;

/**
 * A feed item's row: its title, and its date relative to now (none when it has no readable date).
 */
public class RssItemBindingUtils implements ItemBindingUtils
{
	@Override
	public void bindItem(FeedAdapter.ItemHolder holder, Cursor cursor)
	{
		holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		holder.date.setText(date != null ? DateParser.format(date, new Date()) : "");
	}
}
