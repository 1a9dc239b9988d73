/*
 * Builds the overview tab in code: a vertical column of text lines inside a scroll view, filled
 * from the bookshelf manager's current book and the bookStatus argument. The status line and the
 * enrichment line are kept in fields so the hosting screen can show or hide them later.
 * showEnrichment recounts the book's enrichments each time it is called.
 */
package com.tordenex.overview.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;

/**
 * The "overview" tab: details of the current book, its status and, once the book is downloaded,
 * its enrichments count.
 */
public class OverviewDetailFragment extends Fragment {

	private TextView statusView;
	private TextView enrichmentView;
	private Book book;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The proxy must be registered and must hold a current book when the view is made; book is
		// used below without a null check.
		BookshelfManager manager = (BookshelfManager) AppFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
		book = manager.getCurrentBook();

		LinearLayout details = new LinearLayout(getActivity());
		details.setOrientation(LinearLayout.VERTICAL);
		addLine(details, getString(R.string.op2_OVERVIEW_TITLE_BOOK_INFO));
		addLine(details, book.getTitle());
		addLine(details, book.getAuthor());
		addLine(details, book.getPublisher());
		addLine(details, book.getCopyright());
		addLine(details, book.getVersion());
		addLine(details, book.getDescription());

		Bundle args = getArguments();
		// Missing arguments or a missing key give an empty status, shown as an empty line.
		String status = args == null ? "" : args.getString("bookStatus", "");
		// the status's message, as the shelf gives it (BookshelfMediator.getBookStatusMessage)
		statusView = addLine(details, status.equals("revokedBook") ? getString(R.string.op2_COMMON_REVOKED_MSG)
				: status.equals("expired") ? getString(R.string.op2_COMMON_EXPIRED_MSG)
				: status.equals("outdated") ? getString(R.string.op2_COMMON_OUTDATED_VERSION_MSG) : status);
		// E.g. a book with three enrichments shows the tab label followed by ": 3".
		enrichmentView = addLine(details, getString(R.string.op2_COMMON_TAB_ENRICHMENT) + ": " + book.getEnrichments().size());
		// Only a download status of 1 leaves the count visible; any other value hides it until
		// showEnrichment runs.
		if (book.getDownloadStatus() != 1) {
			hideEnrichment();
		}

		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(details);
		return scrollView;
	}

	/**
	 * Lines are appended in call order, so the order of calls in onCreateView sets the order on
	 * screen.
	 */
	private TextView addLine(LinearLayout parent, String text) {
		TextView line = new TextView(getActivity());
		line.setText(text);
		parent.addView(line);
		return line;
	}

	/** Shows the count of the book's enrichments as now loaded (a download just finished loads them). */
	public void showEnrichment() {
		// The views are null until onCreateView has run, so calls made before then do nothing.
		if (enrichmentView != null) {
			enrichmentView.setText(getString(R.string.op2_COMMON_TAB_ENRICHMENT) + ": " + book.getEnrichments().size());
			enrichmentView.setVisibility(View.VISIBLE);
		}
	}

	public void hideEnrichment() {
		if (enrichmentView != null)
			enrichmentView.setVisibility(View.GONE);
	}

	/**
	 * Takes a View visibility constant such as View.GONE; it does nothing before the view exists.
	 */
	public void setBookStatusVisible(int visibility) {
		if (statusView != null)
			statusView.setVisibility(visibility);
	}
}
