/*
 * Runnable that shows the track info dialog (id 2) with only the item's title and description.
 * Before that it closes dialog 3 and clears the activity's pending task and item, and afterwards
 * it logs an analytics event labelled as an error.
 */
package com.synobex.order.quotes;

final class ErrorTrackInfoTask implements Runnable {

	private final AudioItem item;
    Podcast_1587038692_7589e9d7cd activity;

	ErrorTrackInfoTask(
		final Podcast_1587038692_7589e9d7cd activity, final AudioItem trackItem)
	{
		super();
        this.activity = activity;
		item = trackItem;
	}
	
	@Override
	public final void run()
	{
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and the Shoutcast field are blanked so that values from an earlier
        // track don't show in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);

		Analytics.trackEvent("Podcast",
			"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
