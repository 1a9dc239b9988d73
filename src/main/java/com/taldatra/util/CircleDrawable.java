/*
 * Draws one filled, anti-aliased circle with a 10dp radius. Its color keeps the caller's RGB with
 * a fixed partial alpha. The constructor stores the context before anything else because dpToPx
 * reads its display metrics. setCircleColor then builds a new paint and invalidates the drawable.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class CircleDrawable extends Drawable {

	private float radius;
	private Paint paint;
	private Context context;

	public CircleDrawable(Context context, int color) {
		this.context = context;
		this.radius = dpToPx(10);
		setCircleColor(color);
	}


	private float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public void setCircleColor(int color) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// keep the RGB part and apply a fixed alpha of 0xA0
		paint.setColor(color & 0x00FFFFFF | 0xA0000000);
		invalidateSelf();
	}


	@Override
	public final void draw(final Canvas canvas) {
		int middleYOfTheIntrinsicHeight = getBounds().centerY();
		// The circle's center sits one radius right of the bounds center, so its left edge touches
		// the horizontal middle of the bounds.
		float leftX = getBounds().centerX() + radius;
		canvas.drawCircle(leftX, middleYOfTheIntrinsicHeight, radius, paint);
	}

	@Override
	public void setAlpha(final int alpha) {

	}

	@Override
	public int getIntrinsicHeight() {
		// Both sizes are the diameter, truncated by the cast; a 10.5px radius gives 21.
		return (int) (radius * 2);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) (radius * 2);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {

	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final boolean isStateful() {
		return true;
	}


	@Override
	protected final boolean onStateChange(final int[] state) {
		invalidateSelf();
		return false;
	}

	public float getRadius() {
		return radius;
	}
}
