package com.synobex.order.quotes;

/**
 * Fallback used when the item's metadata cannot be read. Only the item's own title and description
 * are shown.
 */
final class Podcast_1587038842_47039eeac7$17 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast_1587038842_47039eeac7 val$podcast;

    Podcast_1587038842_47039eeac7$17(Podcast_1587038842_47039eeac7 podcast, AudioItem audioItem) {
        this.val$podcast = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.val$podcast.removeDialog(3);
        this.val$podcast.trackInfoTask = null;
        this.val$podcast.pendingItem = null;
        this.val$podcast.removeDialog(2);
        this.val$podcast.infoTitle = this.val$item.title;
        // Blanked so fields from a previously shown track do not carry over.
        this.val$podcast.infoArtist = "";
        this.val$podcast.infoAlbum = "";
        this.val$podcast.infoYear = "";
        this.val$podcast.infoShoutcast = "";
        this.val$podcast.infoDescription = this.val$item.description;
        this.val$podcast.infoScrollY = 0;
        this.val$podcast.showingTrackInfo = true;
        this.val$podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
