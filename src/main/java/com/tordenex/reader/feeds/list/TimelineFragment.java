/*
 * Shows the FeedsModel's annotations as a flat list sorted newest first, with an empty-state text
 * when there are none. onCreateView takes the host activity as the FeedsView controller, registers
 * this fragment as an observer of the controller's model, and starts an async load. Later model
 * notifications trigger a reload, a re-filter and re-sort, or just an adapter refresh. After a
 * load, the annotations field is the model's own list, so sorting and filtering here reorder and
 * shrink the model's data. The adapter's hooks turn list actions into controller calls, mostly
 * scrollToChapter with an id or JSON payload and a numeric code.
 */
package com.tordenex.reader.feeds.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.events.NamedPayload;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.adapter.AnnotationFeedsAdapter;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsCallback;
import com.tordenex.reader.feeds.presenter.FeedsView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineFragment extends Fragment implements
		FeedsCallback, Observer {

	private ListView listView;
	private TextView emptyView;
	FeedsModel model;
	private ArrayList<Annotation> annotations;
	private ArrayList<Group> books;
	private FeedsView controller;
	private FeedsActivity activity;
	AnnotationFeedsAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FeedsActivity here and a FeedsView in onCreateView, or one of the
		// casts throws.
		this.activity = (FeedsActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ChangeTracker changeTracker = new ChangeTracker();
		View view = inflater.inflate(R.layout.op2_fragment_feeds_time, container, false);
		bindViews(view);
		setController((FeedsView) getActivity());

		model = controller.getModel();
		// onDestroy removes this registration; it is guarded there because the model stays null if
		// the view was never created.
		model.addObserver(this);
		books = controller.getBooks();
		onChanged();
		return view;

	}

	/**
	 * Widens Observable's protected setChanged and clearChanged to public, so code outside the
	 * subclass can set or clear the changed flag.
	 */
	class ChangeTracker extends Observable {

		@Override
		public void clearChanged() {
			super.clearChanged();
		}

		@Override
		public void setChanged() {
			super.setChanged();
		}

	}

	@Override
	public void onDestroy() {
		if (adapter != null)
			adapter.onDestroy();
		if (model != null)
			model.deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void update(Observable observable, Object data) {
		// Called synchronously by whichever Observable notifies, on its thread, so view work is
		// posted to the UI thread. "deleteAnnotation" needs no list change here because the model
		// has already removed the item from the list this fragment shares. "updateAnnotationFeeds"
		// removes this fragment as the annotation's observer (added by the edit, share and open
		// hooks), then re-applies the filter and the sort. "updatedData" reloads from the model.
		NamedPayload payload = (NamedPayload) data;
		String notificationKey = payload.name;
		if (notificationKey.equals("deleteAnnotation")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.setAnnotations(annotations);
					adapter.notifyDataSetChanged();
					updateEmptyState();
				}
			});

		} else if (notificationKey.equals("updateAnnotationFeeds")) {
			Annotation updatedAnnotation = (Annotation) payload.payload;
			updatedAnnotation.deleteObserver(this);
			filterAnnotation(updatedAnnotation);
			sortAnnotations();
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.setAnnotations(annotations);
					adapter.notifyDataSetChanged();
				}
			});
		} else if (notificationKey.equals("updatedData")) {
			loadAnnotations();
		}
	}

	private void updateEmptyState() {
		if (annotations.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	private void buildAdapter() {
		// Each hook forwards to the controller. Jump passes the raw annotation id, edit and open
		// pass buildOffsetJson's output, and delete wraps the id as {"id": ...}. Edit, share and
		// open also register this fragment and the controller's annotation adapter as observers of
		// the annotation, which is how a later "updateAnnotationFeeds" from it reaches update().
		String currentBookId = controller.getCurrentBook().getId();
		adapter = new AnnotationFeedsAdapter(getActivity(), annotations,
				books, currentBookId) {

			@Override
			public void jumpToAnnotation(Annotation annotation) {
				controller.scrollToChapter(annotation.getAnnotationId(),
						105);

			}

			@Override
			public void showAnnotationDetails(Annotation annotation) {
				controller.showAnnotation(annotation);
			}

			@Override
			public void editAnnotation(Annotation annotation) {

				annotation.addObserver(TimelineFragment.this);
				annotation
						.addObserver(controller.getAnnotationAdapter());
				String json = buildOffsetJson(annotation, true, null);
				controller.scrollToChapter(json,
						106);

			}

			@Override
			public void deleteAnnotation(String annotation) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("id", annotation);
					String strObj = obj.toString();
					controller.scrollToChapter(strObj,
							107);
				} catch (JSONException e) {

					e.printStackTrace();
				}

			}

			@Override
			public void shareAnnotation(Annotation annotation, View view) {
				annotation.addObserver(TimelineFragment.this);
				annotation
						.addObserver(controller.getAnnotationAdapter());
				controller.showAnnotationAt(annotation, view);
			}

			@Override
			public void downloadVoiceNote(String annotationIds) {
				controller.showTitle(annotationIds);

			}

			@Override
			public void openAnnotation(Annotation annotation, View view) {
				annotation.addObserver(TimelineFragment.this);
				annotation.addObserver(controller.getAnnotationAdapter());
				String json = buildOffsetJson(annotation, true, view);
				controller.setHighlightAnchor(view);
				controller.scrollToChapter(json,
						106);
			}

			@Override
			public void openAudio(String audioFileBookId) {
				controller.setSelectedBook(audioFileBookId);
			}
		};
	}

	private void loadAnnotations() {
		// onPreExecute shows a non-cancelable dialog, and doInBackground only reads the model's
		// list reference. onPostExecute, already on the UI thread, dismisses the dialog and sorts.
		// It builds the adapter on the first non-empty load and refreshes it on later ones. An
		// empty list shows the empty view and leaves any existing adapter untouched.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog = null;

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						sortAnnotations();
						if (annotations.size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
							listView.setVisibility(View.GONE);
						} else {
							emptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							if (adapter == null) {
								buildAdapter();
								listView.setAdapter(adapter);
							} else {
								adapter.setAnnotations(annotations);
								adapter.setBooks(books);
								adapter.notifyDataSetChanged();
							}
						}

					}
				});

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// An exception while creating or showing the dialog is only logged, so loading
				// continues without a dialog.
				try {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected Void doInBackground(Void... params) {
				ArrayList<Annotation> fullAnnotations = model
						.getAnnotations();
				annotations = new ArrayList<>();
				// This aliases the model's list, so the sort in onPostExecute reorders the model's
				// data in place, on the UI thread.
				annotations = fullAnnotations;
				return null;
			}

		}.execute();
	}

	private void sortAnnotations() {

		// Sorts in descending order of lastModified (date4 compared to date3), so the most
		// recently modified annotation comes first. Any exception from the comparator or the sort
		// is only logged.
		try {
			Collections.sort(annotations, new Comparator<Annotation>() {

				@Override
				public int compare(Annotation a1, Annotation a2) {
					String date1 = a1.getLastModified();
					String date2 = a2.getLastModified();
					Date date3 = parseDate(date1);

					Date date4 = parseDate(date2);
					if (date3 != null && date4 != null)
						return date4.compareTo(date3);
					else {
						return 0;
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void refresh() {
		// Does not reload data; it only calls the adapter's release.
		if (adapter != null) {
			adapter.release();
		}
	}

	private void bindViews(View view) {
		listView = (ListView) view.findViewById(R.id.listview_feeds);
		emptyView = (TextView) view.findViewById(R.id.txtNoFeedsFound);

	}

	@Override
	public void onChanged() {
		loadAnnotations();
	}

	private Date parseDate(String d) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. The
		// pattern expects English day and month names (Locale.US), an hour from 1 to 24 (kk) and a
		// full time-zone name.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"EEE MMM dd yyyy kk:mm:ss zzzz", Locale.US);

		// An unparseable string yields the latest possible date, so such entries sort as newest.
		Date date = new Date(Long.MAX_VALUE);
		try {
			date = formatter.parse(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public void setController(FeedsView controller) {
		this.controller = controller;
	}

	private String buildOffsetJson(Annotation annotation, boolean openInEdit,
			View anchor) {
		// x and y start as the annotation's start and end range; with an anchor view, they become
		// the anchor's on-screen coordinates instead. The result has the form
		// {"offset":{"x":..,"y":..},"openInEdit":..,"launchedFromPage":false,"annotations":[id]}.
		// A failing put is logged, and the rest of the object is still built.
		JSONObject offsetPoints = new JSONObject();
		JSONArray annArray = new JSONArray();
		try {
			int x = annotation.getStartRange();
			int y = annotation.getEndRange();
			if (anchor != null) {
				int[] location = new int[2];
				anchor.getLocationOnScreen(location);
				x = location[0];
				y = location[1];
			}
			offsetPoints.put("x", x);
			offsetPoints.put("y", y);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annArray.put(annotation.getAnnotationId());
		JSONObject object = new JSONObject();
		try {
			object.put("offset", offsetPoints);
			object.put("openInEdit", openInEdit);
			object.put("launchedFromPage", false);
			object.put("annotations", annArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	/**
	 * When filter ids are set, the annotation stays only if its groups contain every filter id. An
	 * annotation with no groups is removed outright. Example: filter [g1, g2] keeps
	 * groups [a, g1, g2] but drops [g1] and [a, g1]. With no filter ids nothing changes.
	 */
	private void filterAnnotation(Annotation annotation) {
		ArrayList<String> ids = model.getFilterIds();
		int size = ids.size();
		if (size > 0) {
			if (annotation.getGroups().length() < 1) {
				// After a load, this also removes the annotation from the model's list, since the
				// two fields refer to the same list object.
				annotations.remove(annotation);
				return;
			} else {
				int length = annotation.getGroups().length();
				for (int i = 0; i < size; i++) {
					boolean found = false;
					for (int j = 0; j < length; j++) {
						try {
							if (ids.get(i).equals(
									annotation.getGroups().get(j))) {
								found = true;
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!found) {
						annotations.remove(annotation);
						return;
					}
				}
			}
		}

	}
}
