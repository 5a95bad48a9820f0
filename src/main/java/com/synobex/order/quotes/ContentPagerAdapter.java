/*
 * Backs a FragmentStatePagerAdapter with a Cursor: the page count is the row count, and each
 * page's fragment is built by the subclass from the cursor once it is positioned on that row.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * The pages of a detail pager, one per cursor row, each made by getFragment with the cursor on
 * its row.
 */
public abstract class ContentPagerAdapter extends FragmentStatePagerAdapter
{
	private Cursor cursor;

	public ContentPagerAdapter(Context context, FragmentManager fm)
	{
		super(fm);
	}

	public abstract Fragment getFragment(Cursor cursor);

	/** Shows the rows of this cursor; the old one is left open for its loader. */
	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	@Override
	public int getCount()
	{
		// With no cursor there are no pages, so getItem is not asked for a row before a cursor
		// arrives.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public Fragment getItem(int position)
	{
		// The cursor is shared, so getFragment must read what it needs from the row before it
		// returns; the next getItem moves the cursor again.
		cursor.moveToPosition(position);
		return getFragment(cursor);
	}
}
