/*
 * Builds a popup menu of icon-and-title rows on top of PopupWindowBase and places it next to a
 * view or a rectangle on screen. The constructor inflates the menu layout and binds the row
 * container, scroller and arrows. addItem then appends rows, and each row reports its add-order
 * index and item id to the click listener. Every show method first calls prepareWindow and clears
 * suppressDismiss, so an item-driven close hides the dismiss callback for that showing only. The
 * anchored variants measure the content, choose a horizontal offset and a side above or below the
 * anchor, and cap the scroller height when space runs short.
 */
package com.tordenex.components;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPopup extends PopupWindowBase implements PopupWindow.OnDismissListener {

	private List<PopupMenuItem> items = new ArrayList<PopupMenuItem>();
	private PopupItemClickListener itemClickListener;
	private PopupDismissListener dismissListener;
	private ViewGroup tracksContainer;

	private View popupView;

	/**
	 * Popup width is measured at the first anchored show and reused by every later anchored show,
	 * so rows added after that show do not widen the placement calculation; 0 means not yet
	 * measured.
	 */
	private int cachedWidth = 0;

	/**
	 * insertIndex and itemCount rise together in addItem, so rows are appended in add order and
	 * itemCount matches the number of items.
	 */
	private int insertIndex = 0;
	private int itemCount;
	/**
	 * Set when an item click closes the popup, so onDismiss skips the dismiss listener for that
	 * close.
	 */
	private boolean suppressDismiss;

	private LayoutInflater inflater ;
	private int popupMode;

	private ScrollView scroller;
	private ImageView arrowUp;
	private ImageView arrowDown;

	public interface PopupItemClickListener {
		public abstract void onItemClick(AnnotationPopup source, int itemPosition, int itemId);
	}

	public interface PopupDismissListener {
		public void onDismiss();
	}

	public AnnotationPopup(Context context) {
		this(context, 1);
	}

	public AnnotationPopup(Context context, int popupMode) {
		super(context);
		this.popupMode = popupMode;

		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Binding here sets the content view, which prepareWindow requires before any show method
		// can run.
		inflateAndBind(R.layout.op2_annotation_menu_popup);

		itemCount = 0;
	}

	public void showAnchoredTo(View anchor) {

		prepareWindow();
		suppressDismiss = false;
		boolean onTop = false;


		// Converts the anchor to a screen-space rectangle so it can be compared directly with the
		// display size.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The measured height is the full content height and decides whether the scroller must be
		// cut down.
		int popupMaxHeight = popupView.getMeasuredHeight();

		if (cachedWidth == 0) {

			cachedWidth = popupView.getMeasuredWidth();
		}

		int windowWidth = windowManager.getDefaultDisplay().getWidth();

		int windowHeight = windowManager.getDefaultDisplay().getHeight();
		int popupX = 0;
		int popupY = 0;

		// Example: display 1080 wide, popup 400, anchor at left 800 and 100 wide. 800+400
		// overflows, so x = 800-(400-100) = 500, which lines the popup's right edge up with the
		// anchor's right edge at 900; a negative x is clamped to 0.
		if ((anchorRect.left + cachedWidth) > windowWidth) {
			popupX = anchorRect.left - (cachedWidth - anchor.getWidth());
			popupX = (popupX < 0 ? 0 : popupX);

		} else {
			// A popup narrower than the anchor is centred on it; otherwise it starts at the
			// anchor's left edge.
			if (anchor.getWidth() > cachedWidth) {
				popupX = anchorRect.centerX() - (cachedWidth / 2);
			} else {
				popupX = anchorRect.left;
			}
		}


		// The popup goes on whichever side of the anchor has more room, and below on a tie.
		int rootHeightAbove = anchorRect.top;
		int rootHeightBelow = windowHeight - anchorRect.bottom;
		if (rootHeightAbove > rootHeightBelow) {
			onTop = true;
		}

		if (onTop) {
			// When the popup is too tall for the space above, it is pinned 15 px from the top and
			// the scroller's layout height is set to the space above minus the anchor height.
			if (popupMaxHeight > rootHeightAbove) {
				popupY = 15;
				ViewGroup.LayoutParams lp = scroller.getLayoutParams();
				lp.height = rootHeightAbove - anchor.getHeight();
			} else {
				//bottom-left the coordinates of the popup window
				popupY = anchorRect.top - popupMaxHeight;
			}
		} else {
			// Below the anchor, the popup starts at the anchor's bottom edge, and the scroller is
			// limited to the remaining height when the content is taller than that.
			popupY = anchorRect.bottom;
			ViewGroup.LayoutParams lp = scroller.getLayoutParams();

			if (popupMaxHeight > rootHeightBelow) {
				lp.height = rootHeightBelow;
			}
		}

		// On non-tablet displays wider than 2000 px the computed x is ignored: the popup is placed
		// at the top end, inset by the right-margin dimension, and only the computed y is kept.
		if (!anchor.getContext().getResources().getBoolean(R.bool.op2_isTablet) && windowWidth > 2000) {
			int titleBarHeight = anchor.getContext().getResources().getDimensionPixelSize(R.dimen.op2_highlight_popup_right_margin);

			popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, titleBarHeight, popupY);
		} else {
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popupX, popupY);
		}
	}

	/**
	 * Shows at the given offsets from the centre of the anchor's window, with no measuring or
	 * scroller capping.
	 */
	public void showCentered(View anchor, int positionx, int positiony) {

		prepareWindow();
		suppressDismiss = false;
		popupWindow.showAtLocation(anchor, Gravity.CENTER, positionx, positiony);
	}

	/**
	 * confId and pageId are passed through as the x and y offsets for showAtLocation with FILL
	 * gravity.
	 */
	public void showAtPosition(View anchor, int confId, int pageId) {
		prepareWindow();
		suppressDismiss = false;
		popupWindow.showAtLocation(anchor, Gravity.FILL, confId, pageId);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside the added items.
	 */
	public PopupMenuItem getItem(int index) {
		return items.get(index);
	}

	public void setItemClickListener(PopupItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void inflateAndBind(int id) {


		popupView = inflater.inflate(id, null);
		tracksContainer = (ViewGroup) popupView.findViewById(R.id.tracks);
		arrowDown = (ImageView) popupView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) popupView.findViewById(R.id.arrow_up);
		scroller = (ScrollView) popupView.findViewById(R.id.scroller);
		popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		this.setContentView(popupView);
	}

	@Override
	public void setContentLayout(int layout) {
		super.setContentLayout(layout);
	}

	/**
	 * Searches whatever content is currently set on the window.
	 */
	public View findItemView(int id) {
		return popupWindow.getContentView().findViewById(id);
	}

	/**
	 * Inflates one row, hides the icon or title view when the item lacks it, and wires the click
	 * and touch handlers before appending the row to the tracks container.
	 */
	public void addItem(PopupMenuItem item) {
		items.add(item);


		String caption = item.getTitle();
		Drawable img = item.getIcon();

		View container = inflater.inflate(R.layout.op2_custom_popup_item, null);

		ImageView icon = (ImageView) container.findViewById(R.id.annotation_icon);
		TextView title = (TextView) container.findViewById(R.id.annotation_name);



		if (img != null) {
			icon.setImageDrawable(img);
		} else {
			icon.setVisibility(View.GONE);
		}

		if (caption != null) {
			title.setText(caption);
		}

		else
			title.setVisibility(View.GONE);

		// Captured at add time, so the click reports this row's position in add order; for
		// example, the third item added reports 2.
		final int index = itemCount;
		final int itemId = item.getItemId();

		container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(AnnotationPopup.this, index, itemId);
				}

				// After the listener has been notified, an item whose getEnabled() is false closes
				// the popup with suppressDismiss set, so the dismiss listener is not called for
				// this close.
				if (getItem(index).getEnabled() != true) {
					suppressDismiss = true;
					dismissPopup();
				}

			}
		});

		// Clears the row background on release, cancel or outside touch; returning false leaves
		// the event to the normal click handling.
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					v.setBackgroundResource(android.R.color.transparent);
				}
				return false;
			}
		});
		container.setFocusable(true);
		container.setClickable(true);

		tracksContainer.addView(container, insertIndex);

		itemCount++;
		insertIndex++;
	}

	/**
	 * suppressDismiss is reset by every show method, so only the close caused by an item click is
	 * kept from dismissListener.
	 */
	@Override
	public void onDismiss() {
		if (!suppressDismiss) {
			if (dismissListener != null) dismissListener.onDismiss();
		}
	}

	/**
	 * Registers this object as the window's dismiss listener, so every close passes through the
	 * suppressDismiss check in onDismiss.
	 */
	public void setDismissListener(PopupDismissListener listener) {
		this.setOnDismissListener(this);
		this.dismissListener = listener;
	}

	/**
	 * anchorRect is taken relative to the anchor's top-left corner. The rest follows
	 * showAnchoredTo, except that the computed x is always used and both arrows are hidden.
	 */
	public void showAnchoredToRect(View anchor,Rect anchorRect) {


		prepareWindow();
		suppressDismiss = false;
		boolean onTop = false;


		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Example: an anchor on screen at (100, 200) with rect (10, 20, 60, 50) gives the screen
		// rect (110, 220, 160, 250).
		anchorRect = new Rect(location[0] + anchorRect.left, location[1] + anchorRect.top, location[0] + anchorRect.left + anchorRect.width(), location[1] + anchorRect.top + anchorRect.height());
		
		int anchor_width = anchorRect.width();
		int anchor_height = anchorRect.height();
		popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int popupMaxHeight = popupView.getMeasuredHeight();
		if (cachedWidth == 0) {

			cachedWidth = popupView.getMeasuredWidth();
		}

		int windowWidth = windowManager.getDefaultDisplay().getWidth();

		int windowHeight = windowManager.getDefaultDisplay().getHeight();


		int popupX = 0;
		int popupY = 0;

		if (anchorRect.left + cachedWidth > windowWidth) {
			popupX = anchorRect.left - (cachedWidth - anchor_width);

			popupX = (popupX < 0 ? 0 : popupX);

		} else {
			if (anchor_width > cachedWidth) {
				popupX = anchorRect.centerX() - (cachedWidth / 2);
			} else {
				popupX = anchorRect.left;
			}
		}


		int rootHeightAbove = anchorRect.top;
		int rootHeightBelow = windowHeight - anchorRect.bottom;
		if (rootHeightAbove > rootHeightBelow) {
			onTop = true;
		}

		if (onTop) {
			if (popupMaxHeight > rootHeightAbove) {
				popupY = 15;
				ViewGroup.LayoutParams lp = scroller.getLayoutParams();
				lp.height = rootHeightAbove - anchor_height;
			} else {
				//bottom-left the coordinates of the popup window
				popupY = anchorRect.top - popupMaxHeight;
			}
		} else {
			popupY = anchorRect.bottom;
			ViewGroup.LayoutParams lp = scroller.getLayoutParams();

			if (popupMaxHeight > rootHeightBelow) {
				lp.height = rootHeightBelow;
			}
		}
		//Dialog box, suppressing the arrow.

		arrowUp.setVisibility(View.INVISIBLE);
		arrowDown.setVisibility(View.INVISIBLE);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popupX, popupY);

	}

	/**
	 * Shows at offsets measured from the top and end edges of the anchor's window.
	 */
	public void showAtTopEnd(View anchor, int positionx, int positiony) {

		prepareWindow();
		suppressDismiss = false;
		popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.END, positionx, positiony);

	}
}
