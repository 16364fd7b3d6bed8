/*
 * A RadioGroup with only the constructor that layout inflation calls; it adds no behaviour of its
 * own.
 */
package com.welbeno.manga_english.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A horizontal group of radio buttons shown as one segmented control.
 */
public class SegmentedRadioGroup extends RadioGroup {
	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
