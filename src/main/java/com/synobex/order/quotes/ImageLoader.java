/*
 * A process-wide singleton. It answers at once from an LRU cache; otherwise it decodes the asset
 * on AsyncTask's shared thread pool, stores the result in the cache and then notifies the
 * callback. Failures reach the callback as null.
 */
package com.synobex.order.quotes;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from the app's assets off the UI thread and keeps them in a memory cache.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private final AssetManager assets;
	private final Resources resources;
	/**
	 * The capacity is an eighth of the heap limit, in bytes to match sizeOf: a 256 MiB limit gives
	 * 32 MiB of bitmaps.
	 */
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, BitmapDrawable value) {
			return value.getBitmap().getByteCount();
		}
	};

	private ImageLoader(Context context) {
		assets = context.getAssets();
		resources = context.getResources();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton holds no activity.
			instance = new ImageLoader(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the image at once when it is cached. Otherwise returns null, reads the asset on a
	 * background thread and hands the image to the callback.
	 */
	public BitmapDrawable load(final String assetPath, final ImageLoadCallback callback) {
		BitmapDrawable cached = cache.get(assetPath);
		if (cached != null) {
			return cached;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				BitmapDrawable drawable = null;
				try {
					InputStream in = assets.open(assetPath);
					// decodeStream gives null for data it cannot decode, which leaves drawable
					// null.
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						drawable = new BitmapDrawable(resources, bitmap);
						cache.put(assetPath, drawable);
					}
				} catch (IOException e) {
					// no such asset: the view keeps what it shows
				}
				// Reached on success and on failure alike, so the callback runs exactly once for
				// each uncached load.
				callback.onImageLoaded(drawable);
			}
		});
		return null;
	}
}
