/*
 * Binds one checkbox row per entry and turns each tap into a callback. bindRow fills an inflated
 * or recycled row from an id and a title, stores the id as the checkbox tag, and onClick reads
 * that tag back to report it. The selection list is only read here, never changed, so subclasses
 * that want the checked state kept must update the list in onItemSelected and onItemDeselected.
 */
package app.common.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;

/**
 * Checkbox rows for a list of names. Checking or unchecking a row reports the name through
 * onItemSelected or onItemDeselected.
 */
public class SelectionAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList<String> names;
	/**
	 * The caller's list, held by reference, so changes the caller makes show on the next bind;
	 * when null, every row is bound unchecked.
	 */
	private ArrayList<String> items;
	private boolean expanded;

	public SelectionAdapter(Activity activity, ArrayList<String> names, ArrayList<String> selected) {
		this.activity = activity;
		this.names = names;
		this.items = selected;
	}

	/** The checked names. */
	public void setItems(ArrayList<String> selected) {
		items = selected;
	}

	/** Whether the model's filter is applied. */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public int getCount() {
		// Null names count as an empty list instead of failing.
		return names == null ? 0 : names.size();
	}

	@Override
	public String getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = names.get(position);
		// A plain name serves as both the id reported and the title shown.
		return bindRow(convertView, name, name);
	}

	/** A checkbox row showing the title, checked when the selection holds the id. */
	protected View bindRow(View convertView, String id, String title) {
		if (convertView == null) {
			// Rows are inflated only when there is no recycled view to reuse.
			convertView = activity.getLayoutInflater().inflate(R.layout.op2_adapter_feeds_annotation_filter_content, null);
		}
		TextView label = (TextView) convertView.findViewById(R.id.txtFeedsContent);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
		label.setText(title);
		// One listener serves every row, so the tag is how onClick knows which id was tapped.
		checkBox.setTag(id);
		// Set on every bind because a recycled row still carries the checked state of the row it
		// showed before.
		checkBox.setChecked(items != null && items.contains(id));
		checkBox.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		// By the time the listener runs, the checkbox has already toggled, so isChecked gives the
		// new state.
		if (checkBox.isChecked())
			onItemSelected((String) checkBox.getTag());
		else
			onItemDeselected((String) checkBox.getTag());
	}

	public void onItemSelected(String name) {
	}

	public void onItemDeselected(String name) {
	}
}
