package com.tordenex.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** My Groups as the bookshelf opens it for a book: the list, invites, joining by code, leaving. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class GroupsJobsTest {

	private MyGroupsActivity groups;

	@Before
	public void setUp() {
		TestEnv.setUp();
		ShelfScreens.openShelf();
		((BookshelfMediator) AppFacade.getInstance().i("BookshelfViewMediator")).openMyGroups("9780000000011", false);
		groups = Robolectric.buildActivity(MyGroupsActivity.class, ShelfScreens.nextStarted(MyGroupsActivity.class))
				.setup().get();
		ShelfScreens.waitFor(() -> row("Evening cohort") != null);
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
		assertNotNull(row("Fundamentals study group"));
		assertEquals(View.VISIBLE, row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility());
	}

	@Test
	public void acceptingAnInviteJoinsTheGroup() {
		row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).performClick();
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
		ShelfScreens.waitFor(() -> row("Evening cohort").findViewById(R.id.txt_joinGroup_btn).getVisibility() != View.VISIBLE);
	}

	@Test
	public void decliningAnInviteDropsIt() {
		row("Evening cohort").findViewById(R.id.txt_reject_btn).performClick();
		waitForToast(R.string.op2_SUCCESSFULLY_INVITE_REJECTED_MSG);
		ShelfScreens.waitFor(() -> row("Evening cohort") == null);
	}

	@Test
	public void joiningByCode() {
		groups.findViewById(R.id.btn_haveAGroupCode).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("EVE777");
		dialog.findViewById(R.id.btn_done).performClick();
		waitForToast(R.string.op2_BOOKSHELF_JOIN_GROUP_SUCCESS);
	}

	@Test
	public void leavingAGroup() {
		row("Fundamentals study group").findViewById(R.id.txt_leave_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.op2_GROUP_LEFT_SUCCESSFULLY_MSG);
		ShelfScreens.waitFor(() -> row("Fundamentals study group") == null);
	}
}
