/*
 * Shows one row per Group with its title, bracketed code, a pending-acceptance notice and action
 * buttons chosen by state. getView inflates or reuses a row, then bindGroupText sets texts and
 * colors from isPendingStatus. The icon and all five buttons get the tag "<isPending>_<id>".
 * setButtonVisibility shows join/reject for pending rows, edit/delete for owners or when the
 * filter equals "2", and leave otherwise. Every click, whether on the row, the icon or a button,
 * goes to onActionClick, which a subclass must override. On tablets the divider and padding depend
 * on whether the row is first, last or the only one.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

/**
 * Adapter for group rows.
 *
 * <p>Rows render title, code, pending acceptance state, and contextual action
 * buttons.</p>
 */
public class MyGroupsAdapter extends BaseAdapter implements View.OnClickListener {

	private boolean isTablet;
	private Activity activity;
	/**
	 * Compared with "2" only in setButtonVisibility, and only for rows that are neither pending
	 * nor owned, where it must be non-null.
	 */
	private String   filter;
	private ArrayList<Group> groups;

	/**
	 * Creates a group row adapter backed directly by the given list.
	 */
	public MyGroupsAdapter(final Activity activity, final ArrayList<Group> groups, final String filter) {
		this.activity = activity;
		this.groups = groups;
		isTablet = activity.getResources().getBoolean(R.bool.op2_isTablet);
		this.filter = filter;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {
		MyGroupViewHolder viewHolder;

		if (convertView == null) {

			convertView = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.op2_my_groups_adapter, viewGroup, false);

			viewHolder = new MyGroupViewHolder();

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.img_popupwindow);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.group_name);
			viewHolder.codeView = (TextView) convertView.findViewById(R.id.group_code);
			viewHolder.statusView = (TextView) convertView.findViewById(R.id.group_status);
			viewHolder.joinButton = (TextView) convertView.findViewById(R.id.txt_joinGroup_btn);
			viewHolder.rejectButton = (TextView) convertView.findViewById(R.id.txt_reject_btn);
			viewHolder.editButton = (TextView) convertView.findViewById(R.id.txt_edit_btn);
			viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.txt_delete_btn);
			viewHolder.leaveButton = (TextView) convertView.findViewById(R.id.txt_leave_btn);

			if (isTablet) {
				viewHolder.divider = convertView.findViewById(R.id.mygroup_divider);
				final RelativeLayout layoutContainer = (RelativeLayout) convertView.findViewById(R.id.my_group_list_item_layout);
				viewHolder.containerLayout = (RelativeLayout) convertView.findViewById(R.id.my_group_list_item_layout_main);
			}

			// The row also reports clicks here; its tag is the holder rather than the
			// "<isPending>_<id>" string that the icon and buttons carry.
			convertView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (MyGroupViewHolder) convertView.getTag();
		}

		final Group groupItem = (Group) getItem(position);
		final boolean isPending = groupItem.isPendingStatus();
		bindGroupText(isPending, groupItem, viewHolder);

		// Some layouts have no icon, so the listener and tag are set only when it exists.
		if (viewHolder.icon != null) {
			viewHolder.icon.setOnClickListener(this);
			// For a pending group whose id is 42 the tag is "true_42", and a handler splits it on
			// the underscore.
			viewHolder.icon.setTag(isPending + "_" + groupItem.getId());
		}

		bindActionButtons(isPending, viewHolder, groupItem);

		if (isTablet) {
			// Reset to visible first, because a recycled row may still have the divider hidden
			// from an earlier last position.
			viewHolder.divider.setVisibility(View.VISIBLE);
			final int padding =
					activity.getResources().getDimensionPixelSize(R.dimen.op2_dividerHeightSmall);

			// With one row, position 0 is also last, so the divider hides and padding goes on all
			// sides. With 3 rows, position 0 gets top padding, position 1 side padding only, and
			// position 2 bottom padding with no divider.
			if (position == getCount() - 1 && position == 0) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
				viewHolder.containerLayout.setPadding(padding, padding, padding, padding);
			} else if (position == getCount() - 1) {
				viewHolder.divider.setVisibility(View.INVISIBLE);
				viewHolder.containerLayout.setPadding(padding, 0, padding, padding);
			} else if (position == 0) {
				viewHolder.containerLayout.setPadding(padding, padding, padding, 0);
			} else {
				viewHolder.containerLayout.setPadding(padding, 0, padding, 0);
			}
		}

		return convertView;
	}

	/** Binds name, code, and status text. */
	private void bindGroupText(final boolean isPending, final Group group, final MyGroupViewHolder viewHolder) {
		final String name = group.getTitle();
		if (name != null && name.length() > 0) {
			viewHolder.nameView.setVisibility(View.VISIBLE);
			viewHolder.nameView.setText(name);
		} else {
			viewHolder.nameView.setVisibility(View.GONE);
		}

		// Surrounding spaces are dropped before display, so " AB12 " is shown as "(AB12)", and a
		// blank code hides the view.
		final String groupCode = group.getGroupCode().trim();
		if (groupCode != null && groupCode.length() > 0) {
			viewHolder.codeView.setVisibility(View.VISIBLE);
			viewHolder.codeView.setText("(" + groupCode + ")");
		} else {
			viewHolder.codeView.setVisibility(View.GONE);
		}

		// Pending rows show the acceptance notice and color both name and code with the highlight
		// color.
		if (isPending) {
			viewHolder.statusView.setVisibility(View.VISIBLE);
			viewHolder.statusView.setText(activity.getResources().getString(R.string.op2_MYGROUP_ACCEPTANCE_PENDING));

			final int color = activity.getResources().getColor(R.color.op2_groupCodeColor);
			viewHolder.nameView.setTextColor(color);
			viewHolder.codeView.setTextColor(color);
		} else {
			viewHolder.statusView.setVisibility(View.GONE);

			final int statusColor = activity.getResources().getColor(
					isPending ? R.color.op2_groupCodeColor: R.color.op2_overviewTitleColor);
			// Colors are set explicitly for non-pending rows, because a recycled view may still
			// carry the pending highlight.
			viewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.op2_overviewTitleColor));
			viewHolder.codeView.setTextColor(activity.getResources().getColor(R.color.op2_groupInfoColor));
		}
	}

	/** Wires the action buttons and their tags, then sets their visibility. */
	private void bindActionButtons(final boolean isPending, final MyGroupViewHolder viewHolder, final Group group) {
		// Buttons are wired only when the layout has a join button, and the other four are then
		// assumed to exist too.
		if (viewHolder.joinButton != null) {
			viewHolder.joinButton.setOnClickListener(this);
			viewHolder.rejectButton.setOnClickListener(this);
			viewHolder.editButton.setOnClickListener(this);
			viewHolder.deleteButton.setOnClickListener(this);
			viewHolder.leaveButton.setOnClickListener(this);

			// All five buttons share one tag, so a handler tells the action apart by view id and
			// the group by tag.
			final String id = isPending + "_" + group.getId();
			viewHolder.joinButton.setTag(id);
			viewHolder.rejectButton.setTag(id);
			viewHolder.editButton.setTag(id);
			viewHolder.deleteButton.setTag(id);
			viewHolder.leaveButton.setTag(id);

			setButtonVisibility(isPending, group.isOwner(), viewHolder);
		}
	}

	private void setButtonVisibility(final boolean isPending, final boolean isOwner,
			final MyGroupViewHolder viewHolder) {
		// A pending invitation offers only join and reject.
		if (isPending) {
			viewHolder.editButton.setVisibility(View.GONE);
			viewHolder.deleteButton.setVisibility(View.GONE);
			viewHolder.leaveButton.setVisibility(View.GONE);
			viewHolder.joinButton.setVisibility(View.VISIBLE);
			viewHolder.rejectButton.setVisibility(View.VISIBLE);
		} else {
			if (isOwner) {
				viewHolder.editButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.leaveButton.setVisibility(View.GONE);
			} else if(filter.equals("2")) {
				viewHolder.editButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.leaveButton.setVisibility(View.GONE);
			} else {
				viewHolder.leaveButton.setVisibility(View.VISIBLE);
				viewHolder.editButton.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.GONE);
			}
			// Join and reject appear only on pending rows.
			viewHolder.joinButton.setVisibility(View.GONE);
			viewHolder.rejectButton.setVisibility(View.GONE);
		}
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(final int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public void onClick(final View view) {
		onActionClick(view);
	}

	/** Must be overridden to handle row taps; the base version throws. */
	public void onActionClick(final View view) {
		// throw null raises a NullPointerException, so any tap crashes unless a subclass overrides
		// this.
		throw null;
	}

	/** Cached group row views and action buttons. */
	static class MyGroupViewHolder {
		/**
		 * divider and containerLayout are looked up only on tablets and stay null on phones, where
		 * the tablet branch is never run.
		 */
		View divider;
		ImageView icon;
		TextView nameView;
		TextView codeView;
		TextView statusView;
		TextView joinButton;
		TextView rejectButton;
		TextView editButton;
		TextView deleteButton;
		TextView leaveButton;
		RelativeLayout containerLayout;
	}
}
