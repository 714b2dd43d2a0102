/*
 * Created once for each cache miss by ImageCache.loadThumbnail. doInBackground opens and decodes
 * the asset on a worker thread. onPostExecute then runs on the main thread, caches a usable result
 * and checks the view's tag.
 */
package com.mivorio.dev660523.app672443;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread and puts it into the ImageCache. The view shows it
 * only while its tag still names this asset, that is, while it has not been bound to another.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
	private final ImageView imageView;
	private final String assetPath;

	public ImageLoadTask(ImageView imageView, String assetPath) {
		this.imageView = imageView;
		this.assetPath = assetPath;
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		try (InputStream is = imageView.getContext().getAssets().open(assetPath)) {
			// decodeStream gives null for data it can't decode, and onPostExecute then drops the
			// drawable because its bitmap is null.
			return new BitmapDrawable(imageView.getResources(), BitmapFactory.decodeStream(is));
		} catch (IOException e) {
			// A missing or unreadable asset gives null, so the view keeps its tag and gets no
			// image.
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable image) {
		if (image == null || image.getBitmap() == null) {
			return;
		}
		// The image is cached before the tag check, so even a view rebound in the meantime lets
		// the next bind hit the cache.
		ImageCache.getInstance(imageView.getContext()).put(assetPath, image);
		if (assetPath.equals(imageView.getTag())) {
			imageView.setImageDrawable(image);
			// With the tag cleared, a later task for the same path no longer matches, so it can't
			// replace this image.
			imageView.setTag(null);
		}
	}
}
