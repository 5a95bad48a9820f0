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
        outer.hideProgressDialog();
        outer.removeTrackInfoText();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.initTrackInfoDialog();
        outer.trackInfoShowing = true;
        outer.showDialog(2);

		AnalyticsTracker.trackEvent("Podcast",
			"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
