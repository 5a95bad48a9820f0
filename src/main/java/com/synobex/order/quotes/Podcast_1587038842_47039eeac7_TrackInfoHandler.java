/*
 * Success callback of an InfoTaskHandler for one AudioItem. It clears the screen's pending request
 * and copies the item's title and description, plus any artist, album and year from the metadata,
 * into the screen's info fields. It then rebuilds dialog 2 from those fields.
 */
package com.synobex.order.quotes;

/**
 * Shows the info dialog for one item once its metadata lookup finishes.
 */
final class Podcast_1587038842_47039eeac7_TrackInfoHandler extends InfoTaskHandler {
    final AudioItem item;
    final Podcast_1587038842_47039eeac7 screen;

    Podcast_1587038842_47039eeac7_TrackInfoHandler(Podcast_1587038842_47039eeac7 screen, AudioItem item) {
        // The item is also handed to the InfoTaskHandler superclass.
        super(item);
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void taskSucceeded(TrackMetadata metadata) {
        this.screen.removeDialog(3);
        this.screen.trackInfoTask = null;
        this.screen.pendingItem = null;
        this.screen.infoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty, so values from an earlier track are
        // not shown.
        if (metadata != null) {
            this.screen.infoArtist = metadata.artist;
            this.screen.infoAlbum = metadata.album;
            this.screen.infoYear = metadata.year;
        } else {
            this.screen.infoArtist = "";
            this.screen.infoAlbum = "";
            this.screen.infoYear = "";
        }
        // Cleared because this path has no stream info for the item.
        this.screen.infoShoutcast = "";
        this.screen.infoDescription = this.item.description;
        // The scroll position goes back to the top for each track shown.
        this.screen.infoScrollY = 0;
        this.screen.showingTrackInfo = true;
        // removeDialog discards any cached dialog 2, so the showDialog that follows builds it from
        // the fields just assigned. Those assignments must therefore come first.
        this.screen.removeDialog(2);
        this.screen.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
