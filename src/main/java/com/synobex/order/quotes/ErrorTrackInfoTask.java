package com.synobex.order.quotes;

final class ErrorTrackInfoTask implements Runnable {

	private final AudioItem item;
    Podcast_1587038692_7589e9d7cd outer;

	ErrorTrackInfoTask(
		final Podcast_1587038692_7589e9d7cd ap, final AudioItem trackItem)
	{
		super();
        this.outer =  ap;
		item = trackItem;
	}
	
	@Override
	public final void run()
	{
        // Shows the same dialog as MetadataCallback with no metadata, but clears the track info
        // text before setting the fields. Only the analytics label differs.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.removeDialog(2);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.trackInfoShowing = true;
        outer.showDialog(2);

		Analytics.trackEvent("Podcast",
			"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
