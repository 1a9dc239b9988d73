/*
 * Adapts a list of email strings to list rows that each hold the address, a remove icon and a
 * separator. Taps on the remove icon are passed to removeMember, which does nothing here and is
 * meant to be overridden. The adapter keeps the list it was given rather than a copy, so changes
 * to that list appear once the adapter is notified.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import java.util.ArrayList;

public class EmailListAdapter extends BaseAdapter implements View.OnClickListener{
	private ArrayList<String> members = null;
	private Activity activity = null;
	static class ViewHolder{
		TextView emailView;
		ImageView removeButton;
		View separator;
	}
	public EmailListAdapter(Activity context, ArrayList<String> arrEmails){
		this.activity = context;
		this.members = arrEmails;
	}
	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View view, ViewGroup group) {
		ViewHolder holder = null;
		// Inflation and view lookups run only for new rows; recycled rows reuse the holder stored
		// as the view's tag.
		if(view == null) {
			LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator.inflate(R.layout.op2_my_group_add_member_adapter, group, false);
			holder = new ViewHolder();
			holder.emailView = (TextView) view.findViewById(R.id.txt_member_emailid);
			holder.removeButton = (ImageView) view.findViewById(R.id.img_remove);
			holder.separator = view.findViewById(R.id.seperator);
			// The row and the icon share this listener, but onClick only acts on the remove icon's
			// id, so taps on the row itself do nothing.
			view.setOnClickListener(this);
			holder.removeButton.setOnClickListener(this);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		String email = (String) getItem(position);
		holder.emailView.setText(email);
		// This is set on every bind, not just on inflation, because a recycled row must carry its
		// current email for onClick to read.
		holder.removeButton.setTag(email);
		
		// The last row hides its separator and other rows show it again, since a recycled row may
		// have been last before. With 3 emails, only position 2 hides it.
		if(position == getCount()-1)
		{
			holder.separator.setVisibility(View.GONE);
		}
		else
		{
			holder.separator.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	@Override
	public void onClick(View clicked) {
		int viewId = clicked.getId();		
		if (viewId == R.id.img_remove) {
			String email = (String) clicked.getTag();
			removeMember(email);
		}		
	}
	
	// Hook for subclasses to handle removal of a member
	public void removeMember(String email){
		
	}
}
