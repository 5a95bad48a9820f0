/*
 * RecyclerView adapter for a playlist's rows, binding each track's title, date and state. Its size
 * follows the playlist, and setPlaylist or setCacheManager rebind every row. The state shown is
 * the cache status from CacheManager, replaced by PLAYING or PAUSED on the current row according
 * to the player state the playlist holds. A row is marked activated while its track is loaded and
 * not stopped. Taps and long presses pass the row's adapter position to the listeners given at
 * construction.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Rows of a playlist's tracks: title, date and the track's state (playing, paused, or its
 * download state). A tap goes to the ItemClickListener, a long press builds the row's context
 * menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;
	private CacheManager cacheManager;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, CacheManager cacheManager, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cacheManager = cacheManager;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row may change, so all are rebound.
		notifyDataSetChanged();
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Bound only while getItemCount is above 0, which needs a non-null playlist.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// A pubDate that cannot be parsed is shown as it stands; a parsed one becomes an
		// abbreviated date such as "Mar 5".
		Date date = DateParser.parse(item.pubDate);
		holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH) : item.pubDate);
		// Without a cache manager every row starts as NONE.
		CacheItem.CacheState state = cacheManager != null ? cacheManager.getStatus(item.uri) : CacheItem.CacheState.NONE;
		// The current row's player state wins over its cache state; while Preparing or Stopped the
		// cache state is shown.
		boolean current = playlist.isCurrentIndex(position);
		if (current && playlist.playerState == AudioService.PlayerState.Playing) {
			state = CacheItem.CacheState.PLAYING;
		} else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
			state = CacheItem.CacheState.PAUSED;
		}
		holder.status.setText(state.getDisplayText(context));
		// Preparing also counts as active, so the row is highlighted as soon as loading starts.
		holder.itemView.setActivated(current && playlist.playerState != AudioService.PlayerState.Stopped);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView date;
		final TextView status;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			date = (TextView) row.findViewById(R.id.row_date);
			status = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows rows that moved since binding.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
