/*
 * Carries the RemoteInfoTask results for one AudioItem back to the screen. Stream info goes to
 * showTrackInfo, and the raw content returned with certain codes is kept in the screen's
 * lastBadHtml field.
 */
package com.synobex.order.quotes;

/**
 * Result listener for the stream info request made for one item. Info is passed back to the
 * activity.
 */
final class Podcast_1587038842_47039eeac7_StreamInfoCallback implements RemoteInfoTask.Callback {
    final AudioItem item;
    final Podcast_1587038842_47039eeac7 screen;

    Podcast_1587038842_47039eeac7_StreamInfoCallback(Podcast_1587038842_47039eeac7 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        // The item saved at construction pairs the result with the item the request was made for.
        this.screen.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onContentReceived(String html, int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Every other error code is
        // ignored.
        if (code != -3) {
            if (code != -1) {
                return;
            }
        }
        this.screen.lastBadHtml = html;
    }
}
