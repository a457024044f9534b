/*
 * Extends ViewPager only to record the state passed to onRestoreInstanceState in the
 * package-visible pageState field.
 */
package com.mivorio.dev731979.app825638;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The viewer's pager; it keeps the page state it last restored.
 */
public class PhotoViewPager extends ViewPager {
	Parcelable pageState;

	public PhotoViewPager(Context context) {
		super(context);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Kept before the pager applies it. The field stays null until a restore happens.
		pageState = state;
		super.onRestoreInstanceState(state);
	}
}
