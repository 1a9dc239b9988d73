/*
 * Renders one row per GroupDetails with name, email, capitalized role, an owner crown and
 * remove/resend buttons. getView inflates or reuses a row, then runs three passes in order.
 * bindInvite sets texts, tags and listeners. updateStatusVisibility decides which controls show,
 * based on the "owners" photo value, the current user and a "pending" role. updateActionIcons
 * picks filled or outline icons and enables or dims each button from the joined and pending flags.
 * Every row and button click goes to onActionClick, which is empty here. On tablets, rows
 * alternate backgrounds and the last row gets bottom padding.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.main.ReaderState;

import java.util.ArrayList;

import org.apache.commons.lang.WordUtils;

/**
 * Adapter for group member and invitation rows.
 *
 * <p>Owners are marked with a crown; other rows expose the remove action, and
 * pending invitations also expose the resend action.</p>
 */
public class GroupInvitesAdapter extends BaseAdapter implements View.OnClickListener {
	private boolean  isTablet;
	private Activity activity;
	private ArrayList<GroupDetails> groups;
	/**
	 * Read once from ReaderState.selectedPath in the constructor, so later changes to that field
	 * do not affect this adapter.
	 */
	private String  currentUserId;

	public GroupInvitesAdapter(final Activity activity,
			final ArrayList<GroupDetails> groups) {
		this.groups = groups;
		this.activity = activity;
		this.currentUserId = ReaderState.selectedPath;
		// Decides whether the tablet-only containers are looked up and styled; a tablet layout
		// without them would fail in getView.
		isTablet = activity.getResources().getBoolean(R.bool.op2_isTablet);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {
		InviteViewHolder viewHolder;

		if (convertView != null) {
			viewHolder = (InviteViewHolder) convertView.getTag();
		} else {
			viewHolder = new InviteViewHolder();

			convertView = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.op2_my_groups_invites_adapter, viewGroup, false);

			viewHolder.nameView = (TextView) convertView.findViewById(R.id.user_name);
			viewHolder.emailView = (TextView) convertView.findViewById(R.id.user_emailId);
			viewHolder.statusView = (TextView) convertView.findViewById(R.id.user_status);
			viewHolder.crownIcon = (ImageView) convertView.findViewById(R.id.img_crown);
			viewHolder.removeButton = (TextView) convertView.findViewById(R.id.user_remove);
			viewHolder.resendButton = (TextView) convertView.findViewById(R.id.user_resend);

			if (isTablet) {
				viewHolder.layoutContainer =
						(LinearLayout) convertView.findViewById(R.id.my_group_list_item_layout);
				viewHolder.mainLayout =
						(RelativeLayout) convertView.findViewById(R.id.my_group_list_item_layout_main);
			}

			// The whole row also reports clicks here, so onActionClick receives row views, whose
			// tag is the holder, as well as buttons, whose tag is the GroupDetails.
			convertView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		}

		final GroupDetails groupItem = (GroupDetails) getItem(position);
		bindInvite(viewHolder, groupItem);
		updateStatusVisibility(viewHolder, groupItem);
		updateActionIcons(viewHolder, groupItem);

		if (isTablet) {
			// Even positions (0, 2, 4) get white and odd positions get the list color, giving
			// striped rows.
			if (position % 2 == 0) {
				viewHolder.layoutContainer
						.setBackgroundColor(activity.getResources().getColor(R.color.op2_white));
			} else {
				viewHolder.layoutContainer
						.setBackgroundColor(activity.getResources().getColor(R.color.op2_groupListColor));
			}

			final int padding = activity.getResources()
					.getDimensionPixelSize(R.dimen.op2_dividerHeightSmall);

			// Only the last row gets bottom padding; with 5 rows that is position 4, and every
			// other row is reset to side padding only, because recycled views keep old padding.
			if (position == getCount() - 1) {
				viewHolder.mainLayout.setPadding(padding, 0, padding, padding);
			} else {
				viewHolder.mainLayout.setPadding(padding, 0, padding, 0);
			}
		}

		return convertView;
	}

	@Override
	public void onClick(final View view) {
		onActionClick(view);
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Empty hook; all clicks arrive here, and a subclass overrides it to act on the tagged
	 * GroupDetails.
	 */
	public void onActionClick(final View view) {
	}

	private void bindInvite(final InviteViewHolder holder, final GroupDetails group) {
		holder.nameView.setText(group.getName());
		holder.emailView.setText(group.getEmail());
		// WordUtils.capitalize uppercases the first letter of each whitespace-separated word, so
		// "pending" is shown as "Pending".
		holder.statusView.setText(WordUtils.capitalize(group.getRole()));
		holder.removeButton.setOnClickListener(this);
		holder.resendButton.setOnClickListener(this);
		// Both buttons carry the row's GroupDetails, so a handler can find the target group
		// without the position.
		holder.removeButton.setTag(group);
		holder.resendButton.setTag(group);
	}

	private void updateStatusVisibility(final InviteViewHolder holder, final GroupDetails group) {
		// A row counts as an owner only when getPhoto returns exactly "owners"; a null photo would
		// throw here.
		if (group.getPhoto().equals("owners")) {
			if (holder.crownIcon != null) {
				holder.crownIcon.setVisibility(View.VISIBLE);
			}
			holder.statusView.setVisibility(View.VISIBLE);
			// On the current user's own owner row the status is hidden: INVISIBLE on tablets keeps
			// the column width, GONE on phones collapses it.
			if (currentUserId.equals(group.getId())) {
				holder.removeButton.setVisibility(View.INVISIBLE);
				holder.statusView.setVisibility(isTablet ? View.INVISIBLE : View.GONE);
			}
			// Owner rows never show resend or remove, whoever is viewing.
			holder.resendButton.setVisibility(View.INVISIBLE);
			holder.removeButton.setVisibility(View.INVISIBLE);
		} else {
			holder.statusView.setVisibility(View.VISIBLE);
			// Clears any compound drawables the name text may carry from earlier binds.
			holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.removeButton.setVisibility(View.VISIBLE);
			// Only a role equal to "pending" shows resend and uses the highlight color; other
			// roles hide resend and use the info color.
			if (group.getRole().equals("pending")) {
				holder.resendButton.setVisibility(View.VISIBLE);
				holder.statusView.setTextColor(activity
						.getResources().getColor(R.color.op2_groupCodeColor));
			} else {
				holder.statusView.setTextColor(activity
						.getResources().getColor(R.color.op2_groupInfoColor));
				holder.resendButton.setVisibility(View.INVISIBLE);
			}
			if (holder.crownIcon != null) {
				holder.crownIcon.setVisibility(View.INVISIBLE);
			}
		}

		// Runs after bindInvite has set the text, so an empty name hides the view, keeping its
		// space only on tablets.
		if (holder.nameView.getText().length() <= 0) {
			holder.nameView.setVisibility(isTablet ? View.INVISIBLE : View.GONE);
		} else {
			holder.nameView.setVisibility(View.VISIBLE);
		}
	}

	private void updateActionIcons(final InviteViewHolder holder, final GroupDetails group) {
		final Drawable removeIcon;
		final Drawable resendIcon;
		// Icon state is separate from visibility: a joined row gets the filled remove icon and a
		// dimmed, disabled resend button, and a pending row gets the filled resend icon and a
		// disabled remove button.
		if (group.isJoined()) {
			removeIcon = activity.getResources().getDrawable(R.drawable.op2_ic_remove_filled);
			setViewEnabled(holder.resendButton, false);
		} else {
			removeIcon = activity.getResources().getDrawable(R.drawable.op2_ic_remove);
			setViewEnabled(holder.resendButton, true);
		}
		holder.removeButton.setCompoundDrawablesWithIntrinsicBounds(removeIcon, null, null, null);

		if (group.isPending()) {
			resendIcon = activity.getResources().getDrawable(R.drawable.op2_ic_resend_filled);
			setViewEnabled(holder.removeButton, false);
		} else {
			resendIcon = activity.getResources().getDrawable(R.drawable.op2_ic_resend);
			setViewEnabled(holder.removeButton, true);
		}
		holder.resendButton.setCompoundDrawablesWithIntrinsicBounds(resendIcon, null, null, null);
	}

	private void setViewEnabled(final View view, final boolean enabled) {
		view.setEnabled(enabled);
		// Disabled views drop to half opacity, so they look inactive as well as ignoring taps.
		view.setAlpha(enabled ? 1.0f : 0.5f);
	}

	/** Invitee row controls. */
	static class InviteViewHolder {
		/**
		 * mainLayout and layoutContainer are looked up only on tablets and stay null on phones.
		 */
		RelativeLayout mainLayout;
		LinearLayout layoutContainer;
		TextView nameView;
		TextView emailView;
		/**
		 * May be null when the layout lacks the crown, so each use checks it first.
		 */
		ImageView crownIcon;
		TextView statusView;
		TextView removeButton;
		TextView resendButton;
	}
}
