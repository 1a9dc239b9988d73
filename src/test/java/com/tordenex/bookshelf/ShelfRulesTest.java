package com.tordenex.bookshelf;

import android.view.View;
import android.widget.TabHost;

import app.util.Constants;

import com.taldatra.openpage.R;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.bookshelf.ShelfScreens.openShelf;
import static org.junit.Assert.assertTrue;

/** The rules the shelf jobs rest on: the borrow limit. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ShelfRulesTest {

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	/** A member who has borrowed as many books as the library allows is told the limit instead of the library's page. */
	@Test
	public void borrowingStopsAtTheLibraryLimit() throws Exception {
		// the library lets this member borrow one book: the one borrowed already
		for (Object membership : (List<?>) ReflectionHelpers.getField(LocalServer.state().reader, "memberships")) {
			if (membership.toString().contains("\"library\"")) {
				membership.getClass().getMethod("addProperty", String.class, Number.class).invoke(membership, Constants.maxBorrowsKey, 1);
			}
		}
		BookshelfActivity shelf = openShelf();
		Shown.click(((TabHost) shelf.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
		ShelfScreens.idle();
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		View borrow = shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.grid_library).findViewWithTag("0");
		Shown.click(borrow.findViewById(R.id.txtBorrowBooks));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("'1'"));
	}
}
