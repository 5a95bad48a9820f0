/*
 * Ends a track-info request that produced nothing. Dialog 3 is removed first, then a long toast
 * with the unable_to_get_track_info string is shown over the screen.
 */
package com.synobex.order.quotes;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all. It closes dialog 3 and shows a toast instead.
 */
final class Podcast_1587038842_47039eeac7_TrackInfoErrorToast implements Runnable {
    final Podcast_1587038842_47039eeac7 screen;

    Podcast_1587038842_47039eeac7_TrackInfoErrorToast(Podcast_1587038842_47039eeac7 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
