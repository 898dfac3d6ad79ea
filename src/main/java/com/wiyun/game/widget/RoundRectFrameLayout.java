/*
 * Clips children while drawing to a rectangle with 8 dp corners, recomputing the clip on every
 * frame from the view's current size.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/** A FrameLayout that clips its children to rounded corners while rounded. */
public class RoundRectFrameLayout extends FrameLayout {
	private boolean rounded = true;
	private final Path clip = new Path();

	public RoundRectFrameLayout(Context context) {
		super(context);
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (rounded) {
			// Converts 8 dp to pixels; at density 1.5 the radius is 12 px.
			float r = 8 * getResources().getDisplayMetrics().density;
			// The path is reset first so a new outline is not added on top of the previous
			// frame's, which may have had another size.
			clip.reset();
			clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
			canvas.clipPath(clip);
		}
		super.dispatchDraw(canvas);
	}
}
