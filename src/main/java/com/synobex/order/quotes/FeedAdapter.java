/*
 * Binds a RecyclerView to a cursor of feed items: each row is inflated from rss_list_row, its
 * title and date views are found once in the holder, and binding is passed to the host's
 * ItemBindingUtils with the cursor moved to the row. A click reports the holder's current adapter
 * position to the listener.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a feed list, one per cursor row, filled by the host's ItemBindingUtils; a tap on a
 * row tells the listener its position. The list shows no media, so showMedia and the image aspect
 * ratio are taken and not used.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ItemHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface BindingProvider
	{
		ItemBindingUtils getItemBindingUtils();
	}

	public static class ItemHolder extends RecyclerView.ViewHolder
	{
		public final TextView title;
		public final TextView date;

		ItemHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			date = (TextView) row.findViewById(R.id.date);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener listener;
	/**
	 * The host is asked for its ItemBindingUtils on every bind rather than once, so each bind uses
	 * whatever the host returns at that moment.
	 */
	private final BindingProvider host;
	private Cursor cursor;

	public FeedAdapter(Context context, OnItemClickListener listener, BindingProvider host, boolean showMedia, String imageAspectRatio)
	{
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.host = host;
	}

	/** Shows the rows of this cursor; the old one is left open for its loader. */
	public void swapCursor(Cursor cursor)
	{
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// There are zero rows until the first cursor arrives, so onBindViewHolder is not reached
		// while the cursor is null.
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ItemHolder holder = new ItemHolder(inflater.inflate(R.layout.rss_list_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read when the click happens, not when the holder is made,
				// because holders are reused for other rows; NO_POSITION means the row is being
				// removed or the data has just changed, and then the click is dropped.
				if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
					listener.onItemClick(holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position)
	{
		// bindItem reads the cursor's current row, so the cursor must be moved here first.
		cursor.moveToPosition(position);
		host.getItemBindingUtils().bindItem(holder, cursor);
	}
}
