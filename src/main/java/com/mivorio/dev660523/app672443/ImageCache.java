/*
 * Process-wide lazy singleton around an LruCache of decoded images. The first getInstance call
 * fixes its size. loadThumbnail serves hits or starts an ImageLoadTask, and that task calls put
 * once it has decoded the image. The least recently used images are evicted once their total size
 * passes the limit.
 */
package com.mivorio.dev660523.app672443;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/** The app's one cache of decoded asset images, keyed by asset path and sized to an eighth of the app's memory. */
public final class ImageCache {
	private static ImageCache instance;
	private final LruCache<String, BitmapDrawable> cache;

	private ImageCache(int maxBytes) {
		cache = new LruCache<String, BitmapDrawable>(maxBytes) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Weighing each entry by its bitmap's byte count makes the limit a number of
				// bytes, not a number of entries.
				return value.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// getMemoryClass is in megabytes, so a class of 64 gives 64*1024*1024/8 = 8388608
			// bytes; later calls ignore their context.
			instance = new ImageCache(am.getMemoryClass() * 1024 * 1024 / 8);
		}
		return instance;
	}

	/** Returns the cached image, or null after starting the task that decodes and caches it. */
	public BitmapDrawable loadThumbnail(String assetPath, ImageLoadTask task) {
		BitmapDrawable cached = cache.get(assetPath);
		if (cached == null) {
			// A miss starts the task and still returns null, so callers show the image only on a
			// non-null return.
			task.execute();
		}
		return cached;
	}

	void put(String assetPath, BitmapDrawable image) {
		cache.put(assetPath, image);
	}
}
