/*
 * Stand-in for the ad network's banner view (stubs/): it fetches and shows no ads, only a plain
 * "Ad" placeholder, so that the reader's layout and calls run without the ad service.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {
	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Requests nothing in this stub, while the real MoPubView fetches and shows an ad.
	 */
	public void loadAd() {
	}

	public void destroy() {
	}
}
