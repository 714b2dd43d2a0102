/*
 * Item decoration that pads every RecyclerView cell equally on all four sides, with one dp turned
 * into whole pixels once when it is built.
 */
package com.mivorio.dev660523.app672443;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Keeps a spacing of 1dp around each cell, so neighbouring thumbnails stand 2dp apart. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int spacing;

	public GridSpacingDecoration(Context context) {
		// density is pixels per dp and Math.round gives whole pixels: 1.5 becomes 2, and 0.75
		// becomes 1.
		spacing = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(spacing, spacing, spacing, spacing);
	}
}
