/*
 * ImageView that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius is in pixels and can be changed at runtime.
 */
package com.pelnovex.kuaipin.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundedImageView extends ImageView {
	// 圆角半径，默认10px
	private float cornerRadius = 10f;
	/**
	 * The path and the rectangle are reused across draws instead of being allocated each frame.
	 */
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
		// invalidate() forces a redraw so the new radius shows right away.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		// A radius of 0 clips to the plain rectangle.
		path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
