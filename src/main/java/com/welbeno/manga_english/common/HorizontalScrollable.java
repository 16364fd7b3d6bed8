/*
 * Adds nothing to ImageView except a Context-only constructor.
 */
package com.welbeno.manga_english.common;

import android.content.Context;
import android.widget.ImageView;

/**
 * A page image that ExtendedViewPager asks whether it can scroll horizontally before turning the
 * page.
 */
public class HorizontalScrollable extends ImageView {
	public HorizontalScrollable(Context context) {
		super(context);
	}
}
