/*
 * Ends the screen's pending track-info request without metadata. Dialog 2 is filled only from the
 * AudioItem's title and description and shown again, and the fallback is logged to Analytics.
 */
package com.synobex.order.quotes;

/**
 * Fallback used when the item's metadata cannot be read. Only the item's own title and description
 * are shown.
 */
final class Podcast_1587038842_47039eeac7_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Podcast_1587038842_47039eeac7 screen;

    Podcast_1587038842_47039eeac7_TrackInfoFallback(Podcast_1587038842_47039eeac7 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        // Clears the same request fields that TrackInfoHandler clears on success, so both endings
        // leave the screen in one state.
        this.screen.trackInfoTask = null;
        this.screen.pendingItem = null;
        // Dialog 2 is removed before its fields are set and shown afterwards, so showDialog builds
        // it anew from the values below and not from a cached instance.
        this.screen.removeDialog(2);
        this.screen.infoTitle = this.item.title;
        // Blanked so fields from a previously shown track do not carry over.
        this.screen.infoArtist = "";
        this.screen.infoAlbum = "";
        this.screen.infoYear = "";
        this.screen.infoShoutcast = "";
        this.screen.infoDescription = this.item.description;
        this.screen.infoScrollY = 0;
        this.screen.showingTrackInfo = true;
        this.screen.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
