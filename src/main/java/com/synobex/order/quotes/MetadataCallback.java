/*
 * Success handler that fills the activity's track info fields from a track item and its metadata,
 * then reopens dialog 2 to show them. It first closes dialog 3 and clears the pending task and
 * item, and it logs an analytics event at the end.
 */
package com.synobex.order.quotes;

final class MetadataCallback extends InfoTaskHandler
{
	private final Podcast_1587038692_7589e9d7cd activity;
	private final AudioItem item;
	MetadataCallback(final Podcast_1587038692_7589e9d7cd activity,
		final AudioItem trackItem)
	{
		super(trackItem);
        this.activity = activity;
        item = trackItem;
	}
	
	@Override
	public final void taskSucceeded(final TrackMetadata mediaMetadata)
	{
		// All track info fields are set before the scroll reset and showDialog, so the dialog
		// shows this item.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, but with artist, album and year blank rather than
		// left over from an earlier track.
		if (mediaMetadata != null)
		{
            activity.trackInfoArtist = mediaMetadata.artist;
            activity.trackInfoAlbum = mediaMetadata.album;
            activity.trackInfoYear = mediaMetadata.year;
		}
		else
		{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        // Removing dialog 2 before showing it makes the activity build the dialog again from the
        // new fields instead of reusing the cached one.
        activity.removeDialog(2);
        activity.showDialog(2);
		Analytics.trackEvent("Podcast",
			"Show Track Info", "MediaMetadata");
	}
}
