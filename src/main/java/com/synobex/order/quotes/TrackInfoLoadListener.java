package com.synobex.order.quotes;

/**
 * Forwards remote info results for one track item to the owning Podcast_1587038692_7589e9d7cd.
 */
final class TrackInfoLoadListener implements
	RemoteInfoTask.Callback {

    private final AudioItem item;
    Podcast_1587038692_7589e9d7cd activity;

	TrackInfoLoadListener(
		final Podcast_1587038692_7589e9d7cd activity, final AudioItem trackItem)
	{
		super();
        this.activity = activity;
        item = trackItem;
	}
	
	@Override
	public final void onInfoLoaded(final ShoutcastInfo scInfo)
	{
        activity.showTrackInfo(item, scInfo);
    }

	@Override
	public final void onContentReceived(final String content,
		final int code)
	{
		// Only these two codes store the received text as lastBadHtml. Other codes leave it
		// unchanged.
		if (code == -3 ||
			code == -1)
		{
            activity.lastBadHtml = content;
		}
	}
	
}  // End of class
