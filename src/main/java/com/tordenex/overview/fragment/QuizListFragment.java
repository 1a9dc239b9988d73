/*
 * Shows the current book's topic sections in a ListView built in code. On a tap, it sends a JSON
 * pick to the host activity through OverviewCallback. The book comes from the BookshelfManager
 * that the app facade holds under "LIBRARY_PROXY". The same list backs both the adapter and the
 * click handler, so a row's position is its index in that list. The host activity must implement
 * OverviewCallback, or the cast on a tap throws ClassCastException.
 */
package com.tordenex.overview.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.tabs.QuizListAdapter;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.SectionInfo;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "quizzes" tab: the book's quiz and report sections. A pick is reported to the host only when
 * quizzes may be launched (argument canLaunchQuiz); report sections go as their own JSON.
 */
public class QuizListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BookshelfManager manager = (BookshelfManager) AppFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
		final Book book = manager.getCurrentBook();
		final ArrayList<SectionInfo> quizzes = book.getTopics();
		Bundle args = getArguments();
		// Launching stays allowed both when there are no arguments and when the arguments lack the
		// key.
		final boolean canLaunchQuiz = args == null || args.getBoolean("canLaunchQuiz", true);

		ListView list = new ListView(getActivity());
		list.setAdapter(new QuizListAdapter(getActivity(), R.layout.op2_adapter_quiz, quizzes, !canLaunchQuiz));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!canLaunchQuiz)
					return;
				SectionInfo section = quizzes.get(position);
				try {
					JSONObject pick;
					// The constant comes first, so a section with a null type takes the else
					// branch instead of throwing.
					if ("HDLReports".equals(section.getType())) {
						pick = new JSONObject(section.toJSON());
					} else {
						pick = new JSONObject();
						pick.put("key", book.getBookId());
						pick.put("href", section.getUrl());
						pick.put("idref", section.getSpineId());
						// Origin 4 marks a launch from the quiz list.
						pick.put("readerLaunchOrigin", 4);
					}
					((OverviewCallback) getActivity()).onBookmarkPicked(pick);
				} catch (JSONException e) {
					// A JSON failure is only logged, and the host gets no pick for that tap.
					e.printStackTrace();
				}
			}
		});
		return list;
	}
}
