/*
 * Lets the pager leave a horizontal swipe to any child that implements HorizontalScrollable, by
 * asking whether that child can still scroll against the drag direction; other views get the
 * default check.
 */
package com.welbeno.manga_english.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ExtendedViewPager extends ViewPager {
	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof HorizontalScrollable) {
			return ((HorizontalScrollable) v).canScrollHorizontally(-dx);
		} else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
