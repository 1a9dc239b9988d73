/*
 * Backs a checkbox list of feed filters: each row shows a localized label for a raw filter value,
 * and the box is checked when that value is in the caller's selection list. getView binds the row
 * through bindRow, which also tags the checkbox with its raw value. onClick then reads that tag to
 * add the value to the caller's list or remove it, so the caller sees the change without any
 * callback.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;

/**
 * Adapter for selecting and clearing feed filter checkboxes.
 *
 * <p>Checking a row adds its value to the shared selection list; unchecking
 * removes it.</p>
 */
public class FeedsFilterAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList<String> items;
	/**
	 * The caller's list, changed in place by onClick; it is not copied.
	 */
	private ArrayList<String> selectedItems;

	public FeedsFilterAdapter(final Activity activity, final ArrayList<String> items,
			final ArrayList<String> selectedItems) {
		super();
		this.activity = activity;
		this.items = items;
		this.selectedItems = selectedItems;
	}

	@Override
	public int getCount() {
		// A null list shows no rows, but getItem and bindRow still expect a non-null list once
		// rows exist.
		return items == null ? 0 : items.size();
	}

	@Override
	public String getItem(final int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		FilterRowHolder holder = new FilterRowHolder();
		if (convertView == null) {
			convertView =
					activity.getLayoutInflater().inflate(R.layout.op2_adapter_feeds_annotation_filter_content, null);
			holder.labelView = (TextView) convertView.findViewById(R.id.txtFeedsContent);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
			convertView.setTag(holder);
		} else {
			holder = (FilterRowHolder) convertView.getTag();
		}

		bindRow(holder, position);
		// The listener is reattached on every bind, so new and recycled rows both report to this
		// adapter.
		holder.checkBox.setOnClickListener(this);
		return convertView;
	}

	private void bindRow(final FilterRowHolder holder, final int position) {
		final String filterValue = items.get(position);
		holder.labelView.setText(getStatusLabel(filterValue));
		// The raw value, not the label, is the tag, so onClick stores values such as "joined"
		// rather than translated text.
		holder.checkBox.setTag(filterValue);
		if (selectedItems.contains(filterValue)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
	}

	@Override
	public void onClick(final View view) {
		final CheckBox checkBox = (CheckBox) view;
		// CheckBox toggles its state before calling the click listener, so isChecked here is the
		// new state; add does not check for duplicates, and remove drops only the first match.
		if (checkBox.isChecked()) {
			selectedItems.add((String) checkBox.getTag());
		} else {
			selectedItems.remove(checkBox.getTag());
		}
	}

	private String getStatusLabel(final String filterValue) {
		switch (filterValue) {
		case "pending":
			return activity.getString(R.string.op2_PENDING);
		case "joined":
			return activity.getString(R.string.op2_JOINED);
		case "rejected":
			return activity.getString(R.string.op2_REJECTED);
		}
		// Any value other than the three known ones gets a null label, which the row shows as
		// empty text.
		return null;
	}

	/** Cached filter row views. */
	static class FilterRowHolder {
		protected TextView labelView;
		protected CheckBox checkBox;
	}
}
