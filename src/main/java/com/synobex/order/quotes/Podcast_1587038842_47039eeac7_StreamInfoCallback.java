package com.synobex.order.quotes;

/**
 * Result listener for the stream info request made for one item. Info is passed back to the
 * activity.
 */
final class Podcast_1587038842_47039eeac7$15 implements RemoteInfoTask.Callback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Podcast_1587038842_47039eeac7 val$podcast;

    Podcast_1587038842_47039eeac7$15(Podcast_1587038842_47039eeac7 podcast, AudioItem audioItem) {
        this.val$podcast = podcast;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.val$podcast.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onContentReceived(String html, int procedure) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other error code is
        // ignored.
        if (procedure != -3) {
            if (procedure != -1) {
                return;
            }
        }
        this.val$podcast.lastBadHtml = html;
    }
}
