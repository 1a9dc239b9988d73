package com.tordenex.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.LoadingDialog;
import app.util.Constants;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.ShelfScreens;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.facade.AppFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import localserver.ReaderApi;
import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** My Groups as the bookshelf opens it for a book: the list, invites, joining by code, leaving, and an owner's jobs. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class GroupsJobsTest {

	private MyGroupsActivity groups;

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	/** Opens My Groups for the first book (with that role, else the shelf's), once the server's list is in and shows the group. */
	private void open(String role, String shown) {
		ShelfScreens.openShelf();
		((BookshelfMediator) AppFacade.getInstance().i("BookshelfViewMediator")).openMyGroups("9780000000011", false);
		Intent intent = ShelfScreens.nextStarted(MyGroupsActivity.class);
		if (role != null) {
			intent.putExtra(Constants.roleIdKey, role);
		}
		groups = Robolectric.buildActivity(MyGroupsActivity.class, intent).setup().get();
		ShelfScreens.waitFor(() -> row(shown) != null && !LoadingDialog.getInstance().isShowing());
	}

	private void openAsStudent() {
		open(null, "Evening cohort");
	}

	/** As a teacher (role "2", as the shelf passes it for one) who owns the study group, with a pending invite in it. */
	private ReaderApi.Group openAsOwner() {
		ReaderApi.Group group = LocalServer.state().reader.groups.get("G-5001");
		group.owners.add("1001");
		group.invited.put("new.student@example.edu", false);
		open("2", "Fundamentals study group");
		return group;
	}

	/** The row the list shows for the group with that title, or null. */
	private View row(String title) {
		ListView list = (ListView) groups.findViewById(R.id.list_groups);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.group_name);
			if (name != null && title.contentEquals(name.getText())) {
				return row;
			}
		}
		return null;
	}

	private void waitForToast(int message) {
		String text = groups.getString(message);
		ShelfScreens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsTheGroupsAndThePendingInvite() {
		openAsStudent();
		assertNotNull(row("Fundamentals study group"));
		assertEquals(View.VISIBLE, row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility());
	}

	@Test
	public void acceptingAnInviteJoinsTheGroup() {
		openAsStudent();
		row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).performClick();
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
		ShelfScreens.waitFor(() -> row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility() != View.VISIBLE);
	}

	@Test
	public void decliningAnInviteDropsIt() {
		openAsStudent();
		row("Evening cohort").findViewById(R.id.txt_reject_btn).performClick();
		waitForToast(R.string.op2_SUCCESSFULLY_INVITE_REJECTED_MSG);
		ShelfScreens.waitFor(() -> row("Evening cohort") == null);
	}

	@Test
	public void joiningByCode() {
		openAsStudent();
		groups.findViewById(R.id.btn_haveAGroupCode).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("EVE777");
		dialog.findViewById(R.id.btn_done).performClick();
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
	}

	@Test
	public void leavingAGroup() {
		openAsStudent();
		row("Fundamentals study group").findViewById(R.id.txt_leave_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.op2_GROUP_LEFT_SUCCESSFULLY_MSG);
		ShelfScreens.waitFor(() -> row("Fundamentals study group") == null);
	}

	@Test
	public void creatingAGroup() {
		openAsOwner();
		groups.findViewById(R.id.btn_createGroup).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("Night shift");
		dialog.findViewById(R.id.btn_done).performClick();
		waitForToast(R.string.op2_MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE);
		ShelfScreens.waitFor(() -> row("Night shift") != null);
	}

	/** The owner's edit screen for the study group, once its members are shown. */
	private MyGroupEditActivity openEdit() {
		row("Fundamentals study group").findViewById(R.id.txt_edit_btn).performClick();
		MyGroupEditActivity edit = Robolectric.buildActivity(MyGroupEditActivity.class,
				ShelfScreens.nextStarted(MyGroupEditActivity.class)).setup().get();
		ShelfScreens.waitFor(() -> member(edit, "Ben Okafor") != null);
		return edit;
	}

	/** The edit screen's row for that member's name, or null. */
	private View member(MyGroupEditActivity edit, String name) {
		ListView list = (ListView) edit.findViewById(R.id.list_invites);
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.contentEquals(((TextView) row.findViewById(R.id.user_name)).getText())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void editingRenamesRemovesAMemberAndAnInviteResendsAnInviteAndFilters() {
		ReaderApi.Group group = openAsOwner();
		group.invited.put("late.student@example.edu", false);
		MyGroupEditActivity edit = openEdit();
		// the group list's refresh lands while the edit screen is open
		groups.refreshGroups();
		ShelfScreens.waitFor(() -> !LoadingDialog.getInstance().isShowing());
		edit.setFilters(new java.util.ArrayList<>(java.util.Arrays.asList("pending")));
		ShelfScreens.waitFor(() -> member(edit, "new.student@example.edu") != null);
		assertEquals(null, member(edit, "Ben Okafor"));
		edit.setFilters(new java.util.ArrayList<>());
		// a resend alone: once sent, the row shown loses its resend mark
		member(edit, "new.student@example.edu").findViewById(R.id.user_resend).performClick();
		edit.findViewById(R.id.btn_done).performClick();
		ShelfScreens.waitFor(() -> member(edit, "new.student@example.edu").findViewById(R.id.user_remove).isEnabled());

		((EditText) edit.findViewById(R.id.group_name)).setText("Fundamentals review");
		member(edit, "Ben Okafor").findViewById(R.id.user_remove).performClick();
		member(edit, "late.student@example.edu").findViewById(R.id.user_remove).performClick();
		member(edit, "new.student@example.edu").findViewById(R.id.user_resend).performClick();
		edit.findViewById(R.id.btn_done).performClick();
		ShelfScreens.waitFor(() -> "Fundamentals review".equals(group.title));
		assertFalse(group.subscribers.contains("1002"));
		assertFalse(group.invited.containsKey("late.student@example.edu"));
		// the resend mailed the invite again
		assertTrue(LocalServer.state().reader.outbox.get(0).startsWith("new.student@example.edu|invite|"));
	}

	@Test
	public void invitingMembers() {
		ReaderApi.Group group = openAsOwner();
		MyGroupEditActivity edit = openEdit();
		edit.findViewById(R.id.txt_invite_members).performClick();
		MyGroupInviteMemberActivity invite = Robolectric.buildActivity(MyGroupInviteMemberActivity.class,
				ShelfScreens.nextStarted(MyGroupInviteMemberActivity.class)).setup().get();
		((EditText) invite.findViewById(R.id.edt_invite_id)).setText("new.nurse@example.edu");
		invite.findViewById(R.id.btn_add_members).performClick();
		invite.findViewById(R.id.btn_done).performClick();
		ShelfScreens.waitFor(invite::isFinishing);
		assertTrue(group.invited.containsKey("new.nurse@example.edu"));
	}
}
