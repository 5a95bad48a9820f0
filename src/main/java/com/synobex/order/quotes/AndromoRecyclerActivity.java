/*
 * List screen built on AndromoActivity. Its layout, set during super.onCreate, must hold
 * R.id.recycler. A layout style of 0 gives a vertical list, and any other value a grid of
 * getLayoutColumns() columns. The adapter from createAdapter() is kept, and swapCursor passes new
 * rows to it as a FeedAdapter.
 */
package com.synobex.order.quotes;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen that lists rows of a cursor: its layout holds the RecyclerView R.id.recycler, a list
 * (layout style 0) or a grid of getLayoutColumns() columns, filled by the FeedAdapter that
 * createAdapter() makes; swapCursor hands it the rows to show.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
	private RecyclerView.Adapter adapter;

	protected abstract RecyclerView.Adapter createAdapter();

	protected int getLayoutStyle() {
		return 0;
	}

	protected int getLayoutColumns() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already set the layout, so the view is found here.
		RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		// For example, style 1 with 3 columns gives a three-column grid; style 0 ignores the
		// column count.
		recycler.setLayoutManager(getLayoutStyle() == 0 ? new LinearLayoutManager(this) : new GridLayoutManager(this, getLayoutColumns()));
		adapter = createAdapter();
		recycler.setAdapter(adapter);
	}

	protected void swapCursor(Cursor cursor) {
		// A cursor that arrives before onCreate has made the adapter is dropped.
		if (adapter != null) {
			((FeedAdapter) adapter).swapCursor(cursor);
		}
	}
}
