package com.obnevo.puzzlefeedblind.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around grid cells: half the spacing on each side of every item, so neighbours are
 * one spacing apart. The dimension resource gives the spacing.
 */
public class GridLayoutItemDecoration extends RecyclerView.ItemDecoration {
	private final int mHalfSpace;

	public GridLayoutItemDecoration(Context context, int spacingDimenId) {
		mHalfSpace = context.getResources().getDimensionPixelSize(spacingDimenId) / 2;
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
							   @NonNull RecyclerView.State state) {
		outRect.set(mHalfSpace, mHalfSpace, mHalfSpace, mHalfSpace);
	}
}
