package com.tordenex.bookshelf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.groups.MyGroupsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.AppTestRunner;
import testsupport.RealResultReceiver;
import testsupport.TestEnv;

import static com.tordenex.bookshelf.ShelfScreens.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Bookshelf jobs that rest on the server: links, access codes, the library's loans, its web pages. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class, RealResultReceiver.class })
public class ShelfServerJobsTest {

	private BookshelfActivity shelf;

	@Before
	public void setUp() {
		TestEnv.setUp();
		shelf = ShelfScreens.openShelf();
	}

	/**
	 * The user leaves the shelf for the host's Home screen and follows a link in a mail: Android starts the
	 * screen that takes the app's links, and each screen it starts; returns the first screen of that type.
	 */
	private Intent follow(String link, Class<?> screen) {
		shelf.onBackPressed();
		ShelfScreens.controller.pause().stop().destroy();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(shelf.getPackageName());
		intent.setClassName(shelf, shelf.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Robolectric.buildActivity(DeeplinkingActivity.class, intent).setup();
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(BookshelfActivity.class.getName())) {
				Robolectric.buildActivity(BookshelfActivity.class, started).setup();
			} else if (started != null && started.getComponent().getClassName().equals(screen.getName())) {
				found[0] = started;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void groupsLinkOpensTheBooksGroups() {
		MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class,
				follow("fr2reader://open?position=myGroupsActivity&bookId=9780000000011", MyGroupsActivity.class)).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.list_groups);
		waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.group_name);
				if (name != null && name.getText().toString().equals("Fundamentals study group")) {
					return true;
				}
			}
			return false;
		});
	}
}
