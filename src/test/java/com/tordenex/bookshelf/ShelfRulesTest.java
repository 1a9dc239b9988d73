package com.tordenex.bookshelf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import app.util.Constants;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.facade.AppFacade;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.bookshelf.ShelfScreens.events;
import static com.tordenex.bookshelf.ShelfScreens.nextStarted;
import static com.tordenex.bookshelf.ShelfScreens.openShelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the shelf jobs rest on: sort orders, borrow limit, status gates, group codes, invites. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ShelfRulesTest {

	private BookshelfActivity shelf;
	private BookshelfMediator mediator;

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	private void open() {
		shelf = openShelf();
		mediator = (BookshelfMediator) AppFacade.getInstance().i("BookshelfViewMediator");
	}

	private ArrayList<Book> books() {
		return shelf.getBooks(shelf.getCurrentTabKey());
	}

	@Test
	public void sortOrders() {
		open();
		mediator.sortBooks("ascending");
		for (int i = 1; i < books().size(); i++) {
			assertTrue(books().get(i - 1).getTitle().compareToIgnoreCase(books().get(i).getTitle()) <= 0);
		}
		mediator.sortBooks("startTime");
		for (int i = 1; i < books().size(); i++) {
			assertTrue(books().get(i - 1).getSubscriptions().get(0).getStartDate()
					.compareTo(books().get(i).getSubscriptions().get(0).getStartDate()) >= 0);
		}
	}

	@Test
	public void borrowingStopsAtTheLibraryLimit() throws Exception {
		open();
		Subscription library = mediator.getSubscription("library");
		library.parseJson(new JSONObject().put("type", "library").put("expiry", "-1")
				.put(Constants.maxBorrowsKey, mediator.getBorrowedBookCount()));
		mediator.borrowLibraryBook();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("'" + mediator.getBorrowedBookCount() + "'"));

		library.parseJson(new JSONObject().put("type", "library").put("expiry", "-1")
				.put(Constants.maxBorrowsKey, mediator.getBorrowedBookCount() + 1));
		mediator.borrowLibraryBook();
		assertEquals(Intent.ACTION_VIEW, org.robolectric.Shadows.shadowOf(shelf.getApplication())
				.getNextStartedActivity().getAction());
	}

	@Test
	public void revokedExpiredAndOutdatedBooksAreRefusedToTheHost() throws Exception {
		open();
		// revoked on the server (bookStatus 3)
		events.clear();
		mediator.updateBook("9780000000042");
		assertTrue(events.contains(109));

		Book book = books().get(0);
		// the host's actions read the book's organization subscription
		Subscription2 organization = book.getSubscriptions().get(0);
		organization.populateFromJson(new JSONObject().put("type", "organization").put("status", "expired"), null);
		events.clear();
		mediator.updateBook(book.getResourceLinkId());
		assertTrue(events.contains(109));

		organization.setStatus("active");
		book.setUpdateRequiredOnType(2);
		events.clear();
		mediator.updateBook(book.getResourceLinkId());
		assertTrue(events.contains(109));

		events.clear();
		mediator.updateBook("no-such-resource");
		assertTrue(events.contains(105));
	}

	@Test
	public void groupCodeTakesOnlyLettersDigitsAndHyphens() {
		open();
		mediator.openMyGroups(books().get(0).getBookId(), false);
		MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class,
				nextStarted(MyGroupsActivity.class)).setup().get();
		ShelfScreens.idle();
		Shown.click(groups.findViewById(R.id.btn_haveAGroupCode));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("AB 12");
		ShelfScreens.idle();
		Shown.click(dialog.findViewById(R.id.btn_done));
		assertEquals(groups.getString(R.string.op2_MYGROUP_INVALID_CHARACTER), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void acceptedInviteJoinsTheGroupsAndDeclinedOneIsDropped() throws Exception {
		Book book = new Book();
		JSONArray pending = new JSONArray();
		for (String id : new String[] { "g1", "g2" }) {
			pending.put(new JSONObject().put("id", id).put("title", "Group " + id).put("groupType", "")
					.put("owners", new JSONArray()).put("totalSubscribers", 1));
		}
		book.parseGroups(pending.toString(), true);
		assertEquals(2, book.getPendingInvites());

		assertTrue(book.removePendingGroup("g1", true));
		assertTrue(book.removePendingGroup("g2", false));
		assertEquals(0, book.getPendingInvites());
		assertEquals(1, book.getPrivateGroups().size());
		Group joined = book.getPrivateGroups().get(0);
		assertEquals("g1", joined.getId());
		assertFalse(joined.isPendingStatus());
		assertFalse(book.removePendingGroup("g2", true));
	}
}
