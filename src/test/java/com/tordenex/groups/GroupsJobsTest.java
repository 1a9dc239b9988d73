/*
 * Robolectric tests of the My Groups screens as a user reaches them from a book's menu on the
 * bookshelf, against the local server's seeded groups. open() signs in, builds the activity the
 * shelf started, and waits for the server's list. shownRow finds a row the way a user sees it,
 * scrolling until the row is wholly inside the list. row and member both go through shownRow.
 * Tests act through clicks, dialogs and popups, then check toasts, the rows shown and the server's
 * state. The groups field and row() are only usable after open() has run.
 */
package com.tordenex.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.core.LoadingDialog;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.ShelfScreens;
import com.tordenex.bookshelf.RealTabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import localserver.ReaderApi;
import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Groups as the bookshelf opens it for a book: the list, invites, joining by code, leaving, and an owner's jobs. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class GroupsJobsTest {

	// Set by open() and replaced when a test reopens the screen from a link.
	private MyGroupsActivity groups;
	// Kept so a test can drive the first screen through pause, stop and destroy before building a
	// new one.
	private ActivityController<MyGroupsActivity> screen;

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	/** Signs in, opens My Groups from the first book's menu on the shelf, once the server's list is in and shows the group. */
	private void open(String user, String password, String shown) {
		// Signs in, then presses "My Groups" in the menu of book 9780000000011 on the shelf.
		ShelfScreens.pressBookMenu(ShelfScreens.openShelf(user, password), "9780000000011", "My Groups");
		// Builds the activity from the intent the shelf started; setup() takes it through create,
		// start and resume.
		screen = Robolectric.buildActivity(MyGroupsActivity.class, ShelfScreens.nextStarted(MyGroupsActivity.class)).setup();
		groups = screen.get();
		// Waits until the expected row is shown and the loading dialog is gone, so the server's
		// list has arrived before any click.
		ShelfScreens.waitFor(() -> row(shown) != null && !LoadingDialog.getInstance().isShowing());
		// row() may have scrolled the list while waiting, so tests start from the top.
		top(groups, R.id.list_groups);
	}

	/** The user scrolls the list back to its top (its header). */
	private static void top(android.app.Activity screen, int list) {
		((ListView) screen.findViewById(list)).setSelection(0);
		// Lets the main looper run the layout that the selection asks for.
		idle();
	}

	private static void idle() {
		// Advances the paused main looper by 100 ms, running every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The list's row whose text view holds that text, as shown on the screen (the user scrolls to it), or null. */
	private static View shownRow(ListView list, int textId, String text) {
		// First pass: look among the rows already laid out, and if the text is only in the
		// adapter, scroll to it. Second pass: look again after the layout that the scroll
		// triggers.
		for (int pass = 0; pass < 2; pass++) {
			idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView name = (TextView) row.findViewById(textId);
				// the whole row, with its buttons, is on the screen
				if (name != null && text.contentEquals(name.getText()) && row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
					return row;
				}
			}
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Builds a detached row from the adapter, with no recycled view, only to read its
				// text.
				TextView name = (TextView) adapter.getView(i, null, list).findViewById(textId);
				if (name != null && text.contentEquals(name.getText())) {
					// If several positions match, the last one is scrolled to.
					list.setSelection(i);
				}
			}
		}
		// The text is not in the adapter, or is still not wholly shown after two passes.
		return null;
	}

	private void openAsStudent() {
		open("student1", "Study#2024", "Evening cohort");
	}

	/** As the teacher who owns the study group, with a pending invite in it. */
	private ReaderApi.Group openAsOwner() {
		// Edits the server's state directly before sign-in, so the list the app fetches already
		// holds this invite.
		ReaderApi.Group group = LocalServer.state().reader.groups.get("G-5001");
		group.invited.put("new.student@example.edu", false);
		open("faculty1", "Teach#2024", "Fundamentals study group");
		return group;
	}

	/** The row the list shows for the group with that title, or null. */
	private View row(String title) {
		return shownRow((ListView) groups.findViewById(R.id.list_groups), R.id.group_name, title);
	}

	private void waitForToast(int message) {
		// The message is resolved from resources, so the test compares the same text the app
		// shows.
		String text = groups.getString(message);
		ShelfScreens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void listsTheGroupsAndThePendingInvite() {
		openAsStudent();
		assertNotNull(row("Fundamentals study group"));
		// A visible Join button marks the row as a pending invite.
		assertEquals(View.VISIBLE, row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility());
	}

	@Test
	public void acceptingAnInviteJoinsTheGroup() {
		openAsStudent();
		Shown.click(row("Evening cohort").findViewById(R.id.txt_joinGroup_btn));
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
		// Once the invite is accepted, the row stays but loses its Join button.
		ShelfScreens.waitFor(() -> row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility() != View.VISIBLE);
	}

	@Test
	public void joiningByTheInvitesLinkDropsThePendingInvite() throws Exception {
		openAsStudent();
		// the user leaves My Groups and follows the invite's link in a mail
		groups.onBackPressed();
		// The old activity is finished and destroyed before a new one is built from the link.
		screen.pause().stop().destroy();
		// The test expects invite INV-1 to be Evening cohort's.
		groups = Robolectric.buildActivity(MyGroupsActivity.class,
				ShelfScreens.link("fr2reader://open?position=invite&invite=INV-1", MyGroupsActivity.class)).setup().get();
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
		ShelfScreens.waitFor(() -> row("Evening cohort") != null && !Shown.isShown(row("Evening cohort").findViewById(R.id.txt_joinGroup_btn)));
	}

	@Test
	public void anInvitesLinkTheServerRefusesJoinsNothing() throws Exception {
		openAsStudent();
		// the owner withdraws the invite before the user follows its link in the mail
		LocalServer.state().reader.groups.get("G-5002").invited.clear();
		groups.onBackPressed();
		screen.pause().stop().destroy();
		groups = Robolectric.buildActivity(MyGroupsActivity.class,
				ShelfScreens.link("fr2reader://open?position=invite&invite=INV-1", MyGroupsActivity.class)).setup().get();
		ShelfScreens.waitFor(() -> {
			// The log is scanned while its monitor is held, so the scan never runs during a change
			// made under that lock.
			synchronized (LocalServer.log) {
				return LocalServer.log.stream().anyMatch(r -> r.contains("/invite/accept"));
			}
		});
		// A one-element array, because the lambda can only capture an effectively final local.
		// Five more waitFor rounds give the app time to handle the refusal before the check.
		int[] frames = {0};
		ShelfScreens.waitFor(() -> ++frames[0] >= 5);
		// showedToast looks at every toast shown, not only the latest, so a success toast hidden
		// by a later one still fails the test.
		assertFalse(ShadowToast.showedToast(groups.getString(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS)));
	}

	@Test
	public void decliningAnInviteDropsIt() {
		openAsStudent();
		Shown.click(row("Evening cohort").findViewById(R.id.txt_reject_btn));
		waitForToast(R.string.op2_SUCCESSFULLY_INVITE_REJECTED_MSG);
		// A declined invite's row leaves the list entirely.
		ShelfScreens.waitFor(() -> row("Evening cohort") == null);
	}

	@Test
	public void joiningByCode() {
		openAsStudent();
		Shown.click(groups.findViewById(R.id.btn_haveAGroupCode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("EVE777");
		// Lets text-change handling run before Done is pressed.
		idle();
		Shown.click(dialog.findViewById(R.id.btn_done));
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
	}

	@Test
	public void groupCodeTakesOnlyLettersDigitsAndHyphens() {
		openAsStudent();
		Shown.click(groups.findViewById(R.id.btn_haveAGroupCode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("AB 12");
		idle();
		Shown.click(dialog.findViewById(R.id.btn_done));
		assertEquals(groups.getString(R.string.op2_MYGROUP_INVALID_CHARACTER), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAGroup() {
		openAsStudent();
		Shown.click(row("Fundamentals study group").findViewById(R.id.txt_leave_btn));
		idle();
		// Leaving asks for confirmation; the positive button confirms.
		Shown.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitForToast(R.string.op2_GROUP_LEFT_SUCCESSFULLY_MSG);
		ShelfScreens.waitFor(() -> row("Fundamentals study group") == null);
	}

	@Test
	public void creatingAGroup() {
		openAsOwner();
		Shown.click(groups.findViewById(R.id.btn_createGroup));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("Night shift");
		idle();
		Shown.click(dialog.findViewById(R.id.btn_done));
		waitForToast(R.string.op2_MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE);
		// The new group appears in the list once created.
		ShelfScreens.waitFor(() -> row("Night shift") != null);
	}

	/** The owner's edit screen for the study group, once its members are shown. */
	private MyGroupEditActivity openEdit() {
		// Edit starts MyGroupEditActivity, which is built from the intent that was started.
		Shown.click(row("Fundamentals study group").findViewById(R.id.txt_edit_btn));
		MyGroupEditActivity edit = Robolectric.buildActivity(MyGroupEditActivity.class,
				ShelfScreens.nextStarted(MyGroupEditActivity.class)).setup().get();
		// Ben Okafor's row appearing means the member list has loaded.
		ShelfScreens.waitFor(() -> member(edit, "Ben Okafor") != null);
		return edit;
	}

	/** The edit screen's row for that member's name, or null. */
	private View member(MyGroupEditActivity edit, String name) {
		// Members and invites share one list, both named in user_name.
		return shownRow((ListView) edit.findViewById(R.id.list_invites), R.id.user_name, name);
	}

	/** Ticks that status in the edit screen's filter and applies it. */
	private void filter(MyGroupEditActivity edit, String status) {
		Shown.click(edit.findViewById(R.id.filterLayout));
		// The filter opens a popup window, taken from the application's shadow as the latest one.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		idle();
		ListView statuses = (ListView) popup.findViewById(R.id.listview_filter);
		for (int i = 0; i < statuses.getChildCount(); i++) {
			View box = statuses.getChildAt(i).findViewById(R.id.chkboxFeedsContent);
			// Each status checkbox carries its status as its tag. A click toggles it, so filtering
			// twice by the same status unticks it.
			if (status.equals(box.getTag())) {
				Shown.click(box);
			}
		}
		Shown.click(popup.findViewById(R.id.btn_apply));
	}

	@Test
	public void editingRenamesRemovesAMemberAndAnInviteResendsAnInviteAndFilters() {
		ReaderApi.Group group = openAsOwner();
		// A second pending invite, added before the edit screen loads, so it is listed and can be
		// removed.
		group.invited.put("late.student@example.edu", false);
		MyGroupEditActivity edit = openEdit();
		// the owner (the signed-in user) is listed once, with no Remove
		assertFalse(Shown.isShown(member(edit, "Carla Nguyen").findViewById(R.id.user_remove)));
		int rows = edit.<ListView>findViewById(R.id.list_invites).getAdapter().getCount();
		// With header views, the ListView's adapter counts the headers too, so they are
		// subtracted.
		assertEquals(5, rows - edit.<ListView>findViewById(R.id.list_invites).getHeaderViewsCount());
		filter(edit, "pending");
		ShelfScreens.waitFor(() -> member(edit, "new.student@example.edu") != null);
		// With the filter on, members are hidden and only pending invites remain.
		assertEquals(null, member(edit, "Ben Okafor"));
		// Unticks pending again, so the full list is back.
		filter(edit, "pending");
		// a resend alone: once sent, the row shown loses its resend mark
		Shown.click(member(edit, "new.student@example.edu").findViewById(R.id.user_resend));
		Shown.click(edit.findViewById(R.id.btn_done));
		// The test takes Remove becoming enabled again on that row as the sign that the resend
		// finished.
		ShelfScreens.waitFor(() -> member(edit, "new.student@example.edu").findViewById(R.id.user_remove).isEnabled());

		// The group name field sits in the list's header, so the list goes back to its top.
		top(edit, R.id.list_invites);
		// Focuses the name field before typing, as a user would.
		Shown.click(edit.findViewById(R.id.group_name));
		((EditText) edit.findViewById(R.id.group_name)).setText("Fundamentals review");
		Shown.click(member(edit, "Ben Okafor").findViewById(R.id.user_remove));
		Shown.click(member(edit, "late.student@example.edu").findViewById(R.id.user_remove));
		Shown.click(member(edit, "new.student@example.edu").findViewById(R.id.user_resend));
		Shown.click(edit.findViewById(R.id.btn_done));
		// Polls the server's copy of the group until the rename lands.
		ShelfScreens.waitFor(() -> "Fundamentals review".equals(group.title));
		// the status panel tells the change, not a missing connection
		TextView status = (TextView) edit.findViewById(R.id.txt_request_status_info);
		ShelfScreens.waitFor(() -> status.getText().toString().contains(edit.getString(R.string.op2_MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE)));
		assertTrue(Shown.isShown(status));
		assertFalse(group.subscribers.contains("1002"));
		// The removed invite is gone from the server's invited map, not merely hidden.
		assertFalse(group.invited.containsKey("late.student@example.edu"));
		// the resend mailed the invite again
		assertTrue(LocalServer.state().reader.outbox.get(0).startsWith("new.student@example.edu|invite|"));
	}

	@Test
	public void deletingAGroup() {
		openAsOwner();
		Shown.click(row("Fundamentals study group").findViewById(R.id.txt_delete_btn));
		idle();
		Shown.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitForToast(R.string.op2_GROUP_DELETED_SUCCESSFULLY_MSG);
		// After the delete toast the row is already gone, so this is asserted at once.
		assertEquals(null, row("Fundamentals study group"));
		// The server no longer has the group.
		assertFalse(LocalServer.state().reader.groups.containsKey("G-5001"));
	}

	@Test
	public void invitingMembersRefusesAnInvalidAddress() {
		ReaderApi.Group group = openAsOwner();
		MyGroupEditActivity edit = openEdit();
		top(edit, R.id.list_invites);
		Shown.click(edit.findViewById(R.id.txt_invite_members));
		MyGroupInviteMemberActivity invite = Robolectric.buildActivity(MyGroupInviteMemberActivity.class,
				ShelfScreens.nextStarted(MyGroupInviteMemberActivity.class)).setup().get();
		EditText address = (EditText) invite.findViewById(R.id.edt_invite_id);
		// An address without "@" is refused with the invalid-email toast. No address row is added,
		// and Done stays disabled.
		address.setText("new.nurse.example.edu");
		Shown.click(invite.findViewById(R.id.btn_add_members));
		assertEquals(invite.getString(R.string.op2_COMMON_INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
		assertFalse(Shown.isShown(invite.findViewById(R.id.txt_member_emailid)));
		assertFalse(invite.findViewById(R.id.btn_done).isEnabled());
		address.setText("new.nurse@example.edu");
		// Lets the text change be handled before Add is pressed.
		idle();
		Shown.click(invite.findViewById(R.id.btn_add_members));
		Shown.click(invite.findViewById(R.id.btn_done));
		// Done sends the invite and closes the screen; the test waits for that, then checks the
		// server's invited map.
		ShelfScreens.waitFor(invite::isFinishing);
		assertTrue(group.invited.containsKey("new.nurse@example.edu"));
	}
}
