/*
 * Builds a focusable popup window whose content is a ListView of text rows, one per map in the
 * given list, showing each map's "label" and tagging the row with its "id". createPopup stores the
 * context's Resources in a static field before calling createAdapter, because the padding and
 * height helpers read that field. createAdapter also computes the static popupHeight from a
 * per-row height times the row count, which getPopupHeight returns afterwards. The static state is
 * overwritten on every createPopup call, so it always reflects the most recent popup.
 */
package com.taldatra.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContextMenuPopup {
	/**
	 * Row height in pixels, written by createAdapter and again by each getView call; both writes
	 * use the same formula, so the value does not change once rows are drawn.
	 */
	private static int itemHeight;
	private static int popupHeight;
	/**
	 * Set at the start of createPopup and read by getDimenPixels; the padding helpers fail with a
	 * null field if they run before any createPopup call.
	 */
	private static Resources resources;
	
	/**
	 * Reads four dimension resources as whole pixels and applies them to the row, so every row
	 * gets the same spacing used in the height estimate.
	 */
	private static void popupSpacing(TextView textView) {
		int paddingLeft = getDimenPixels(R.dimen.op2_contextMenuPaddingLeft);
		int paddingRight = getDimenPixels(R.dimen.op2_contextMenuPaddingRight);
		int paddingTop = getDimenPixels(R.dimen.op2_contextMenuPaddingTop);
		int paddingBottom = getDimenPixels(R.dimen.op2_contextMenuPaddingBottom);
		textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	private static void setItemHeight(int ht) {
		itemHeight = ht;
	}

	/**
	 * The caller supplies the ListView, which becomes the popup content in place of the inflated
	 * layout; the popup is returned unshown.
	 */
	public static PopupWindow createPopup(final ArrayList<HashMap<String, Object>> listOfItems,
			final Context context, ListView contextMenuListview) {
		
		// Must run before createAdapter below, because getDimenPixels reads this field.
		resources = context.getResources();
		
		PopupWindow popWindow;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.op2_custom_popup_window, null);
        popWindow = new PopupWindow(customView);

        popWindow.setBackgroundDrawable(resources.getDrawable(R.drawable.op2_context_menu_shadow));
        popWindow.setOutsideTouchable(true);
        popWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	        
		// Setting the adapter also fixes popupHeight, so getPopupHeight is only meaningful after
		// this call.
		contextMenuListview.setAdapter(createAdapter(listOfItems, context));
		popWindow.setFocusable(true);
		popWindow.setWidth(resources.getDimensionPixelSize(R.dimen.op2_bookshelf_context_menu_width));
		// Width comes from a fixed dimension, while the height wraps the list content.
		popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		contextMenuListview.setCacheColorHint(resources.getColor(
											R.color.op2_transparent));
		contextMenuListview.setHovered(false);
		contextMenuListview.setDivider(new ColorDrawable(
						resources.getColor(R.color.op2_contextMenuDivider)));
		contextMenuListview.setDividerHeight((int) resources.getDimension(R.dimen.op2_contextDivider));
		popWindow.setContentView(contextMenuListview);
	
		return popWindow;
	}

	private static int getDimenPixels(int id) {
		return resources.getDimensionPixelSize(id);
	}
	/**
	 * Returns the estimate computed by the last createAdapter call, or 0 if no popup has been
	 * created yet.
	 */
	public static int getPopupHeight() {
		return popupHeight;
	}
	/**
	 * Builds the adapter's backing strings with toString on each "label" value; a map without
	 * "label" throws a NullPointerException here.
	 */
	private static String[] getListItem(ArrayList<HashMap<String, Object>> listOfItems) {
		int len = listOfItems.size();
		String[] item = new String[len];
		for (int i = 0; i < len; i++) {
			item[i] = (String) listOfItems.get(i).get("label").toString();
		}
		return item;
	}

	private static ArrayAdapter<String> createAdapter(final ArrayList<HashMap<String, Object>> listOfItems,
			final Context context) {
		
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1,
						getListItem(listOfItems)) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						// A new TextView is built on every call and convertView is ignored, so
						// each row takes its text and tag straight from the source map at that
						// position.
						HashMap<String, Object> listItem = listOfItems.get(position);
						String val = listItem.get("label").toString();
						TextView view = new TextView(context);
						view.setText(val);
						view.setTag(listItem.get("id"));
						view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						popupSpacing(view);
						// getTextSize returns pixels, so this matches the applyDimension-based
						// formula used in createAdapter.
						setItemHeight((int)(view.getPaddingTop() + view.getPaddingBottom() + view.getTextSize() + 10));
						view.setTextColor(context.getResources().getColor(
								R.color.op2_popupTextColor));
						view.setBackgroundResource(R.drawable.op2_list_item_selector);
						return view;
					}
				};
		
		// itemHeight is computed here with the same formula getView uses, so it does not depend on
		// any row having been drawn. With 58 and 4 items it gives 232.
		setItemHeight((int)(getDimenPixels(R.dimen.op2_contextMenuPaddingTop) + getDimenPixels(R.dimen.op2_contextMenuPaddingBottom)
				+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, resources.getDisplayMetrics()) + 10));
		// Stored for getPopupHeight; an empty list gives 0.
		popupHeight = getItemHeight() * mAdapter.getCount();
		mAdapter.notifyDataSetChanged();
		return mAdapter;
	}

	private static int getItemHeight() {
		return itemHeight;
	}
}
