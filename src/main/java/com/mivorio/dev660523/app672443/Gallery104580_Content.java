/*
 * Full-size photo screen started from the grid. onCreate applies the base class's hooks, builds
 * the asset path from the index extra and asks the shared ImageCache for it. A hit shows at once;
 * a miss leaves the tag set until an ImageLoadTask shows the photo.
 */
package com.mivorio.dev660523.app672443;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/** Shows one bundled photo full size: the one at the intent's "index_position". */
public class Gallery104580_Content extends MivorioActivity {
	private static MivorioActivity.OptionChecker optionChecker = new MivorioActivity.OptionChecker();

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Gallery104580_Content_activity_title);
	}

	@Override
	protected final boolean isOptionEnabled() {
		// Passing "none" makes isEnabled return false, so this screen never shows an options menu.
		return optionChecker.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate and before findViewById, because it sets the content view
		// that findViewById searches.
		initializeActivity();

		ImageView photo = findViewById(R.id.photo);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery104580_photo_files);
		// A missing extra picks photo 0, and an index past the end of the array throws
		// ArrayIndexOutOfBoundsException.
		String name = "Gallery104580/gallery_672443_660523_104580/" + photoFiles[getIntent().getIntExtra("index_position", 0)];
		// As in the grid: the tag marks the photo as loading until the task sets it.
		photo.setTag(name);
		BitmapDrawable bitmap = ImageCache.getInstance(this).loadThumbnail(name, new ImageLoadTask(photo, name));
		if (bitmap != null) {
			photo.setImageDrawable(bitmap);
			photo.setTag(null);
		}
	}
}
