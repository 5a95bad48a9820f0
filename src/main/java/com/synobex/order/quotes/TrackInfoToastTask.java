package com.synobex.order.quotes;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using the activity as the toast context.
 */
final class TrackInfoToastTask implements Runnable
{
    Podcast_1587038692_7589e9d7cd activity;

	TrackInfoToastTask(final Podcast_1587038692_7589e9d7cd activity)
	{
		super();
        this.activity = activity;
	}
	
	@Override
	public final void run()
	{
        activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
