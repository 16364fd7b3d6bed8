/*
 * Gives touch feedback: image views get a translucent grey colour filter on press, cleared to a
 * fully transparent filter on release or cancel, and any other view dims to 70% alpha and returns
 * to full.
 */
package com.welbeno.manga_english.common;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public final class PressFeedbackListener implements View.OnTouchListener {
	private final static int pressedTint = Color.argb(155, 185, 185, 185);
	private final static int idleTint = Color.argb(0, 185, 185, 185);

	@Override
	public final boolean onTouch(final View v, final MotionEvent e) {
		if (v instanceof ImageButton) {
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				((ImageButton) v).setColorFilter(pressedTint);
			else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
				((ImageButton) v).setColorFilter(idleTint);
		} else if (v instanceof ImageView) {
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				((ImageView) v).setColorFilter(pressedTint);
			else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
				((ImageView) v).setColorFilter(idleTint);
		} else {
			if (e.getAction() == MotionEvent.ACTION_DOWN)
				v.setAlpha(0.7f);
			else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
				v.setAlpha(1f);
		}
		// Returning false leaves the event unconsumed, so the view's own click and long-click
		// handling still runs.
		return false;
	}
}
