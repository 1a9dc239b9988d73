/*
 * Fills a navigation drawer list from JSON menu entries, showing "value" as the title and an
 * optional "subtitle". The icon is picked by matching the title against localized menu labels.
 * Rows are recycled through a ViewHolder stored as the view's tag, and getItem returns the entry's
 * "key" rather than its label.
 */
package app.tabs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class DrawerMenuAdapter extends BaseAdapter 
{
	/**
	 * May be null; getCount then reports zero rows.
	 */
	private ArrayList<JSONObject> items;
	private final Activity activity ;

	/**
	 * Replaces the list reference without notifying the list view; the drawer shows the new
	 * entries once it redraws.
	 */
	public void setItems(ArrayList<JSONObject> menus) {
		this.items = menus;
	}

	public DrawerMenuAdapter(final Activity activity, final ArrayList<JSONObject> items) 
	{
		this.activity = activity;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder = null;
		String itemText = null;
		// A fresh row is inflated only when there is nothing to recycle; its ViewHolder is stored
		// as the tag so later calls skip the findViewById lookups.
		if (convertView == null) 
		{
			LayoutInflater inflator = activity.getLayoutInflater();
			convertView = inflator.inflate(R.layout.op2_list_view_row, null);

			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.menurow_title);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.menurow_subtitle);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.menurow_icon);
			convertView.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final JSONObject json = this.items.get(position);
		try {
			itemText = json.getString("value");
			viewHolder.title.setText(itemText);
			// The subtitle defaults to an empty string, which also clears text left over from a
			// recycled row.
			String subtitle = "";
			if(json.has("subtitle"))
			{
				subtitle = json.getString("subtitle");
			}
			viewHolder.subtitle.setText(subtitle);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Icons are chosen by comparing the shown title with localized strings, so the mapping
		// follows the current app language.
		if(itemText.equals(activity.getResources().getString(R.string.op2_BOOKSHELF_SIDE_DRAWER_MY_PROFILE)))
		{
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_profile);
		}else if(itemText.equals(activity.getResources().getString(R.string.op2_COMMON_LOGOUT)))
		{
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_logout);
		}else if (itemText.equals(activity.getResources().getString(R.string.op2_COMMON_ABOUT_US))) {
			viewHolder.icon.setImageResource(R.drawable.op2_ic_about_us);
		} else if(itemText.equals(activity.getResources().getString(R.string.op2_COMMON_HELP)))
		{
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_help);
			// helpEnabled chooses between a half-transparent row that stays enabled and focusable,
			// and a fully opaque row that is disabled and not focusable.
			if(helpEnabled) {
				convertView.setAlpha(0.5f);
				convertView.setEnabled(true);
				convertView.setFocusable(true);
			} else {
				convertView.setAlpha(1f);
				convertView.setEnabled(false);
				convertView.setFocusable(false);
			}
		}else if(itemText.equals(activity.getResources().getString(R.string.op2_COMMON_LANGUAGE))) {
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_language);
		} else if(itemText.equals(activity.getResources().getString(R.string.op2_BOOKSHELF_SIDE_DRAWER_SUPPORT))) {
			viewHolder.icon.setImageResource(R.drawable.op2_support);
		} else if(itemText.equals(activity.getResources().getString(R.string.op2_COMMON_REPORT_XAPI))) {
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_reports);
		} else if(itemText.equals(activity.getResources().getString(R.string.op2_COMMON_RAISE_TICKET))) {
			// The raise-ticket entry reuses the help icon.
			viewHolder.icon.setImageResource(R.drawable.op2_ic_drawer_help);
		}
		return convertView;
	}

	static class ViewHolder 
	{
		protected TextView title;
		protected TextView subtitle;
		protected ImageView icon;
	}

	@Override
	public int getCount() 
	{
		// The null check lets the drawer be built before a menu list is supplied.
		return (this.items == null) ? 0 : this.items.size();
	}

	@Override
	public String getItem(int pos) 
	{
		// Returns null when the entry has no "key"; the exception is only logged.
		String str = null;
		try {
			str = this.items.get(pos).getString("key");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	/**
	 * Read only by the help row in getView; nothing in this class changes it from false.
	 */
	private boolean helpEnabled = false;
}
