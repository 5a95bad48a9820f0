package com.synobex.order.quotes;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, using outer as the toast context.
 */
final class TrackInfoToastTask implements Runnable
{
    Podcast_1587038692_7589e9d7cd outer;

	TrackInfoToastTask(final Podcast_1587038692_7589e9d7cd ap)
	{
		super();
        this.outer =  ap;
	}
	
	@Override
	public final void run()
	{
        outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
