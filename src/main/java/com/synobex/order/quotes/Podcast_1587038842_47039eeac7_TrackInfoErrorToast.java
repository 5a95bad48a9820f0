package com.synobex.order.quotes;

import android.widget.Toast;

/**
 * Used when no track info can be shown at all. It closes dialog 3 and shows a toast instead.
 */
final class Podcast_1587038842_47039eeac7$18 implements Runnable {
    final /* synthetic */ Podcast_1587038842_47039eeac7 val$podcast;

    Podcast_1587038842_47039eeac7$18(Podcast_1587038842_47039eeac7 podcast) {
        this.val$podcast = podcast;
    }

    @Override
    public final void run() {
        this.val$podcast.removeDialog(3);
        Toast.makeText(this.val$podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
