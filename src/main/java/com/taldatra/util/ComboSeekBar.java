/*
 * A SeekBar whose circular thumb snaps to evenly spaced markers. layoutMarkers gives each marker
 * an x from its index and the view width, and the same markers list is handed to the tick drawable
 * that draws the track. On each draw the thumb is moved either to the marker chosen by
 * setSelection or, after a touch, to the nearest marker. When the chosen marker changes, the item
 * click listener is told and the position is updated.
 */
package com.taldatra.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ComboSeekBar extends SeekBar {

	private CircleDrawable thumb;
	private List<Marker> markers = new ArrayList<Marker>();
	private Marker selectedMarker = null;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * True after setSelection so the next draw keeps the chosen marker; any touch clears it and
	 * snapping goes back to the nearest marker.
	 */
	private boolean snapToSelection = false;
	private Integer position;
	private int color,trackHeight;
	private boolean showLabels;

	public ComboSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumb = new CircleDrawable(context,color);
		super.setThumb(thumb);
		super.setProgressDrawable(new SeekBarTickDrawable(getProgressDrawable(), this, thumb.getRadius(), markers,color,trackHeight,showLabels));
		setPadding(0, 0, 0, 0);
	}

	private void selectMarker(final Marker marker) {
		// The listener fires only when the selection changes, with the marker index as both
		// position and id; markers are compared by index alone.
		if (selectedMarker == null || !selectedMarker.equals(marker)) {
			if (itemClickListener != null) {
				itemClickListener.onItemClick(null, this, marker.index, marker.index);
			}
			selectedMarker = marker;
		}
		setPosition(marker.index);
	}
	
	private void setPosition(Integer index){
		position = index;
	}
	
	public Integer getPosition(){
		return position;
	}
	public int getThumbHeight(){
		return thumb==null?0:thumb.getIntrinsicHeight();
	}
	public CircleDrawable getThumbInstance(){
		return thumb;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// At least two markers are needed because the snap range comes from the distance between
		// the first pair.
		if (thumb != null && markers.size() > 1) {
			// Snap to the selected Marker
			if (snapToSelection) {
				for (Marker marker : markers) {
					if (marker.selected) {
						Rect thumbPos = thumb.copyBounds();
						thumbPos.left = marker.x;
						thumbPos.right = marker.x;
						thumb.setBounds(thumbPos);
						break;
					}
				}
			} else {
				// Snap to the nearest Marker
				int halfMarkerWidth = ((markers.get(1).x-markers.get(0).x)) / 2;
				Rect thumbPos = thumb.copyBounds();
				int remaningWidth = (markers.get(markers.size() - 1).x - (thumbPos.centerX()));
				
				if (remaningWidth >= 0) {	
					for (int i = 0; i < markers.size(); i++) {				
						if (Math.abs(markers.get(i).x - thumbPos.centerX()) <= halfMarkerWidth) {
							thumbPos.right = markers.get(i).x;
							thumbPos.left = markers.get(i).x;
							thumb.setBounds(thumbPos);
							markers.get(i).selected = true;
							selectMarker(markers.get(i));
						} else
							markers.get(i).selected = false;
					}
				} else {
					// A thumb centred past the last marker is clamped to it and that marker
					// becomes the only selected one.
					thumbPos.right = markers.get(markers.size() - 1).x;
					thumbPos.left = markers.get(markers.size() - 1).x;
					thumb.setBounds(thumbPos);
					for (Marker m : markers) {
						m.selected = false;
					}
					markers.get(markers.size() - 1).selected = true;
					selectMarker(markers.get(markers.size()-1));
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		SeekBarTickDrawable tickProgress = (SeekBarTickDrawable) getProgressDrawable();
		int tickWidth = 0;
		int tickHeight = 0;
		// Height is the larger of the thumb and the tick drawable, so the thumb is never clipped;
		// resolveSize then applies the parent's constraints.
		int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();

		if (tickProgress != null) {
			tickWidth = tickProgress.getIntrinsicWidth();
			tickHeight = Math.max(thumbHeight, tickProgress.getIntrinsicHeight());
		}

		int width = tickWidth + getPaddingLeft() + getPaddingRight();
		int height = tickHeight + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Markers are re-spaced from the new width once the view has a size.
		layoutMarkers(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		snapToSelection = false;
		return super.onTouchEvent(event);
	}
	
	public void setColor(int color){
		this.color = color;
		thumb.setCircleColor(color);
		// Rebuilds the progress drawable from the current one with the new colour, after
		// recolouring the thumb.
		super.setProgressDrawable(new SeekBarTickDrawable((SeekBarTickDrawable) getProgressDrawable(), this, thumb.getRadius(), markers,color,trackHeight,showLabels));
	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Throws for an index outside the marker list; otherwise marks only that marker, records the
	 * position and redraws so onDraw moves the thumb there.
	 */
	public synchronized void setSelection(int index) {
		if (index < 0 || index >= markers.size()) {
			throw new IllegalArgumentException("Position is out of bounds:" + index);
		}
	
		for (Marker marker : markers) {
			if (marker.index == index) {
				marker.selected = true;
				setPosition(index);
			} else
				marker.selected = false;
		}
		snapToSelection = true;
		invalidate();
	}

	@Override
	public void setThumb(Drawable thumb) {
		// Only a CircleDrawable replaces the stored thumb used for snapping and sizing; any
		// drawable is still passed on to SeekBar.
		if (thumb instanceof CircleDrawable) {
			this.thumb = (CircleDrawable) thumb;
		}
		super.setThumb(thumb);
	}

	/**
	 * Spacing is (width minus thumb diameter) / (markers - 1) and x = index * spacing + radius;
	 * width 340, radius 20 and three markers give spacing 150 and x 20, 170, 320.
	 */
	private void layoutMarkers(Integer width) {
		width = (width > 0) ? width : getWidth();

		float thumbWidth = 2 * thumb.getRadius();
		float spacing = ((width - thumbWidth) / (markers.size() - 1));
		for (Marker m : markers) {
			m.x = (int) (m.index * spacing + thumb.getRadius());
		}
	}

	public static class Marker {
		public int index;
		public int x;
		public boolean selected = false;
		public String label;

		@Override
		public boolean equals(Object o) {
			Marker m = (Marker) o;
			return m.index == this.index;
		}
	}
}
