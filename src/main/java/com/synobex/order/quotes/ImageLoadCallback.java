/*
 * Bridges ImageLoader's worker thread and the UI: the result is posted to the main looper, and
 * there the view's tag decides whether the image is still wanted.
 */
package com.synobex.order.quotes;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Puts an image that ImageLoader loaded into its view, on the UI thread, but only while the view
 * still waits for that image: its tag still holds the asset path (a recycled view holds another
 * one, or none). Then the tag is cleared.
 */
public class ImageLoadCallback {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Held weakly, so a pending load does not keep a closed screen's view in memory.
	 */
	private final WeakReference<ImageView> target;
	private final String assetPath;

	public ImageLoadCallback(ImageView target, String assetPath) {
		this.target = new WeakReference<>(target);
		this.assetPath = assetPath;
	}

	/** Called by ImageLoader on its own thread; null when the image could not be read. */
	void onImageLoaded(final BitmapDrawable drawable) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ImageView view = target.get();
				if (drawable != null && view != null && assetPath.equals(view.getTag())) {
					view.setImageDrawable(drawable);
					// Clearing the tag turns any later delivery for the same path into a no-op.
					view.setTag(null);
				}
			}
		});
	}
}
