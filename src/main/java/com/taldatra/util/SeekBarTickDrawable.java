/*
 * Draws a tick-marked seek-bar track: a gray line, a thicker progress line in the selected color,
 * a gray dot at each marker's x and a label per marker. Positions, labels, indexes and the
 * selected flag are read from the ComboSeekBar.Marker list on every draw. Half of
 * getIntrinsicHeight is the track's y for both lines and labels. Bounds changes are only forwarded
 * to the wrapped track drawable, which is never drawn here.
 */
package com.taldatra.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.List;

public class SeekBarTickDrawable extends Drawable {


	final private ComboSeekBar seekBar;
	final private Drawable track;
	private List<ComboSeekBar.Marker> ticks;

	final private Paint labelPaint;
	private Paint activeLabelPaint;

	final private Paint trackPaint;
	private Paint progressPaint;
	private Paint dotPaint;
	private int textSize;

	private int textHeight;
	private float tickGap; // radius of the tick dots, also used to space the labels
	private float labelOffsetBase;  // extra height used when the labels are not placed above the track
	private float labelGap; // the distance between the text and the tick center.
    private boolean labelAbove;

	public SeekBarTickDrawable(Drawable track, ComboSeekBar seekBar, float labelOffsetDp, List<ComboSeekBar.Marker> ticks, final int selectedColor, final int textSizeUnit, boolean labelAbove) {
        this.labelAbove = labelAbove;
		this.seekBar = seekBar;
		this.track = track;
		this.ticks = ticks;
		this.textSize = textSizeUnit;

		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.GRAY);
		labelPaint.setAlpha(255);

		activeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activeLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		activeLabelPaint.setColor(selectedColor);
		activeLabelPaint.setAlpha(255);

		labelOffsetBase = labelOffsetDp;

		trackPaint = new Paint();
		trackPaint.setColor(Color.GRAY);
		trackPaint.setStrokeWidth(dpToPx(1));

		progressPaint = new Paint();
		progressPaint.setColor(selectedColor);
		progressPaint.setStrokeWidth(dpToPx(3));

		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setColor(Color.GRAY);

		Rect textBounds = new Rect();
		// textHeight is measured from "M" at twice the text size, so it is about double the drawn
		// label height; both paints are then reset to textSize.
		activeLabelPaint.setTextSize(this.textSize * 2);
		activeLabelPaint.getTextBounds("M", 0, 1, textBounds);
		labelPaint.setTextSize(this.textSize);
		activeLabelPaint.setTextSize(this.textSize);
		this.textHeight = textBounds.height();
		this.tickGap = dpToPx(3);
		this.labelGap = dpToPx(3);
	}

	private float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, seekBar.getContext().getResources().getDisplayMetrics());
	}


	@Override
	public final void draw(final Canvas canvas) {
		int middleYOfTheIntrinsicHeight = getIntrinsicHeight() / 2;
		// With no markers, only the plain gray line is drawn across the full bounds width.
		if (ticks.size() == 0) {
			canvas.drawLine(0, middleYOfTheIntrinsicHeight, getBounds().right, middleYOfTheIntrinsicHeight, trackPaint);
			return;
		}	

		for (ComboSeekBar.Marker marker : ticks) {
			drawLabel(canvas, marker, marker.x, middleYOfTheIntrinsicHeight);

			// For a selected marker, the progress line runs from the first tick to it, trimmed 4px
			// at each end, and the gray line runs from it to the last tick.
			if (marker.selected) {
				canvas.drawLine(ticks.get(0).x + 4, middleYOfTheIntrinsicHeight, marker.x - 4, middleYOfTheIntrinsicHeight, progressPaint);
				canvas.drawLine(marker.x, middleYOfTheIntrinsicHeight, ticks.get(ticks.size() - 1).x, middleYOfTheIntrinsicHeight, trackPaint);
			}
		}

		// Dots are drawn in a second pass so they sit on top of both lines.
		for (ComboSeekBar.Marker marker : ticks) {
			canvas.drawCircle(marker.x, middleYOfTheIntrinsicHeight, tickGap, dotPaint);
		}

	}

	@Override
	public void setAlpha(final int alpha) {
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
	}


	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final int getIntrinsicHeight() {
        // Alternating labels need one text height on each side plus stroke, dot radius and gap.
        // Otherwise the caller's offset takes the place of one label height.
        return (int) (labelAbove? 2 * textHeight + progressPaint.getStrokeWidth() + tickGap + labelGap : labelOffsetBase + labelGap + textHeight + tickGap);
    }

	@Override
	public final boolean isStateful() {
		return true;
	}

	@Override
	protected final void onBoundsChange(final Rect bounds) {
		track.setBounds(bounds);
	}


	@Override
	protected final boolean onStateChange(final int[] state) {
		invalidateSelf();
		return false;
	}

	/**
	 * Draws the marker's label. With labelAbove, labels alternate above and below the track;
	 * otherwise they are drawn at a fixed offset. The selected marker's label uses the active paint.
	 *
	 * @param canvas canvas to draw on
	 * @param marker marker whose label is drawn
	 * @param x      x position of the marker
	 * @param y      y position of the track
	 */
	private void drawLabel(Canvas canvas, ComboSeekBar.Marker marker, float x, float y) {
		Rect bounds = new Rect();
		activeLabelPaint.getTextBounds(marker.label, 0, marker.label.length(), bounds);
		float textX = 0;

		// The last label is right-aligned and the first left-aligned to the bounds; the others are
		// centered on the tick, e.g. a 40px label at x=200 starts at 180.
		if (marker.index == ticks.size() - 1)
			textX = getBounds().width() - bounds.width();
		else if (marker.index == 0)
			textX = 0;
		else
			textX = x - bounds.width() / 2;

		float textY = 0;
        if (labelAbove) {
            if (marker.index % 2 == 0) { // track above
                textY = y - labelGap - tickGap; // top
            } else {
                textY = y + textHeight; // bottom
            }
        } else {
            // All labels share one baseline at y - 2*tickGap + labelGap; with both at 3dp, that is
            // 3dp above the track.
            textY = y - 2f * tickGap + labelGap; // bottom
        }

		if (marker.selected) {
			canvas.drawText(marker.label, textX, textY, activeLabelPaint);
		} else {
			canvas.drawText(marker.label, textX, textY, labelPaint);
		}
	}
}
