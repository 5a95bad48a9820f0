package com.synobex.order.quotes;

/**
 * Shows the info dialog for one item once its metadata lookup finishes.
 */
final class Podcast_1587038842_47039eeac7$16 extends InfoTaskHandler {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast_1587038842_47039eeac7 val$podcast;

    Podcast_1587038842_47039eeac7$16(Podcast_1587038842_47039eeac7 podcast, AudioItem audioItem) {
        super(audioItem);
        this.val$podcast = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void taskSucceeded(TrackMetadata metadata) {
        this.val$podcast.removeDialog(3);
        this.val$podcast.trackInfoTask = null;
        this.val$podcast.pendingItem = null;
        this.val$podcast.infoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year empty, so values from an earlier track are
        // not shown.
        if (metadata != null) {
            this.val$podcast.infoArtist = metadata.artist;
            this.val$podcast.infoAlbum = metadata.album;
            this.val$podcast.infoYear = metadata.year;
        } else {
            this.val$podcast.infoArtist = "";
            this.val$podcast.infoAlbum = "";
            this.val$podcast.infoYear = "";
        }
        // Cleared because this path has no stream info for the item.
        this.val$podcast.infoShoutcast = "";
        this.val$podcast.infoDescription = this.val$item.description;
        this.val$podcast.infoScrollY = 0;
        this.val$podcast.showingTrackInfo = true;
        this.val$podcast.removeDialog(2);
        this.val$podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
