/*
 * Shows the user's assessments in expandable content-area sections and opens the review screen for
 * a chosen attempt. onStart asks the activity-scoped view model to download the list with the
 * saved session key. processListItems reacts to the LiveData result: success goes to
 * handleLearningLoopItems, and errors go to a session refresh or a retry snackbar.
 * handleLearningLoopItems either jumps straight to an attempt recorded by onActivityResult, or
 * derives sorted content-area names that createLearningItems turns into groups for the adapter.
 * The arguments bundle is shared state that carries the expanded group indices and the pending
 * attempt across recreation and reloads.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.PostStudyQuizData;
import com.valvora.ati.fr2.data.model.api.focused_review.LearningLoopListItem;
import com.valvora.ati.fr2.data.model.api.focused_review.Result;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.BaseSessionRefreshFragment;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class FocusedReviewFragment extends BaseSessionRefreshFragment
        implements View.OnClickListener {

    /**
     * Shared with the hosting activity, because onCreate obtains it through the activity's
     * provider, so it outlives a recreated fragment while the activity lives.
     */
    private FocusedReviewViewModel viewModel;

    /**
     * Bound in initiateListeners; processListItems stops its spinner after every result that is
     * not LOADING.
     */
    private SwipeRefreshLayout swipeContainer;

    @Inject
    ProjectViewModelFactory viewModelFactory;

    /**
     * Adapter positions of the expanded groups. onCreate restores them from the arguments and
     * onSaveInstanceState writes them back; they re-expand groups when there are more than three.
     */
    private ArrayList<Integer> selectedGroupIndices;
    /**
     * Distinct content-area names sorted alphabetically, with DEFAULT_CONTENT_AREA appended last;
     * createLearningItems builds one candidate group per entry, in this order.
     */
    private List<String> contentAreaNames;
    /**
     * Holds the Rx subscriptions made while building the list; onDestroy disposes them.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Argument key that onActivityResult sets so the options screen opens on its review tab.
     */
    public static final String LOAD_REVIEW_TAB = "LOAD_REVIEW_TAB";

    private static final String SELECTED_GROUP_INDEX = "SELECTED_GROUP_INDEX";
    /**
     * Name of the trailing group that collects items with no content areas.
     */
    private static final String DEFAULT_CONTENT_AREA = "Custom Assessments";

    /**
     * Both fields are initialised here so they are non-null even when the fragment is created
     * without arguments.
     */
    public FocusedReviewFragment() {
        // Required empty public constructor
        compositeDisposable = new CompositeDisposable();
        selectedGroupIndices = new ArrayList<>();
    }

    /**
     * Stores the expanded group indices in the arguments bundle, where onCreate reads them back.
     */
    public static FocusedReviewFragment newInstance(ArrayList<Integer> selectedGroupIndices) {
        FocusedReviewFragment fragment = new FocusedReviewFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList(SELECTED_GROUP_INDEX, selectedGroupIndices);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to run before the view model lookup below, which needs viewModelFactory.
        FRApp.getApp().getDiComponent().inject(this);

        // Arguments replace the empty list from the constructor; a bundle without the key keeps
        // that list.
        if (getArguments() != null) {
            if (getArguments().containsKey(SELECTED_GROUP_INDEX)) {
                selectedGroupIndices = getArguments().getIntegerArrayList(SELECTED_GROUP_INDEX);
            }
        }

        // The view model is scoped to the activity, so requireNonNull throws if the fragment is
        // not attached.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity()), viewModelFactory).get(FocusedReviewViewModel.class);
    }

    /**
     * Returns the field itself, so callers see later expand and collapse changes.
     */
    public ArrayList<Integer> getSelectedGroupIndices() {
        return selectedGroupIndices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_focused_review, container, false);

        initiateListeners(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the options screen or from the background reloads
        // the list with the progress bar.
        loadFocusedReviewData(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The indices go into the arguments bundle rather than outState because onCreate reads
        // them only from getArguments, and the framework keeps arguments across recreation.
        Bundle args = getArguments();
        if (args != null) {
            args.putIntegerArrayList(SELECTED_GROUP_INDEX, selectedGroupIndices);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed quiz leaves a pending attempt; any other result code changes nothing.
        if (resultCode == AppConstants.QUIZ_COMPLETED_ACTIVITY_RESULT_CODE) {
            Bundle args = getArguments();
            if (args != null && data != null && data.hasExtra("TEST_ATTEMPT_ID")) {
                // The id, the review-tab flag and the post-study data stay in the arguments until
                // the next successful load, where handleLearningLoopItems opens that attempt and
                // removes them.
                args.putInt("TEST_ATTEMPT_ID", data.getIntExtra("TEST_ATTEMPT_ID", -1));
                args.putBoolean(LOAD_REVIEW_TAB, true);
                args.putSerializable("POST_STUDY_QUIZ_DATA", data.getSerializableExtra("POST_STUDY_QUIZ_DATA"));
            }
        }
    }

    private void loadFocusedReviewData(boolean showProgressBar) {

        // Pull-to-refresh passes false because the swipe spinner already shows progress.
        if (showProgressBar)
            showProgressBar(R.id.focused_review_progress);

        // The fetch must come before the observe call. It replaces the view model's LiveData, and
        // getLearningLoopItems returns null before the first fetch, so each load observes the
        // newly created LiveData for this fragment's lifecycle.
        viewModel.fetchLearningLoopItems((String) (SharedPrefsUtils.getSavedDataFromPref(getActivity(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING)));
        viewModel.getLearningLoopItems().observe(this, this::processListItems);
    }

    private void processListItems(Resource<List<LearningLoopListItem>> listItemResource) {

        // Null or LOADING results are ignored, so the progress bar keeps showing until a final
        // status arrives.
        if (listItemResource == null || listItemResource.status == Resource.Status.LOADING)
            return;

        hideProgressBar(R.id.focused_review_progress);

        swipeContainer.setRefreshing(false);

        if (listItemResource.status == Resource.Status.SUCCESS)
            handleLearningLoopItems(listItemResource.data);

        if (listItemResource.status == Resource.Status.ERROR) {

            Log.e("Error", String.valueOf(listItemResource.message));
            if (listItemResource.statusCode != null) {
                // A 401 or 403 refreshes the session, and onSessionRefreshed reloads afterwards.
                // Every other error, including a missing status code, offers a retry.
                if (listItemResource.statusCode == 401 || listItemResource.statusCode == 403) {
                    //refresh session key and retry the call in callback method
                    handleSessionRefreshAndRetry(viewModelFactory, R.id.focused_review_progress);

                } else if (listItemResource.statusCode == 499) {
                    // Status 499 shows the server's own message instead of the generic text; retry
                    // reloads with the progress bar.
                    showIndefiniteSnackBarMessage(listItemResource.message, getString(R.string.retry), v -> loadFocusedReviewData(true));
                } else {
                    //retry the call
                    showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> loadFocusedReviewData(true));
                }
            } else { //retry the call
                showIndefiniteSnackBarMessage("Error while loading data!!", getString(R.string.retry), v -> loadFocusedReviewData(true));
            }
        }

    }

    @Override
    protected void onSessionRefreshed() {
        loadFocusedReviewData(true);
    }

    private void initiateListeners(View view) {
        ImageButton helpButton = view.findViewById(R.id.help_button);
        helpButton.setOnClickListener(this);

        swipeContainer = view.findViewById(R.id.swipeContainer);

        // A swipe reloads without the separate progress bar; processListItems turns the swipe
        // spinner off.
        swipeContainer.setOnRefreshListener(() -> loadFocusedReviewData(false));
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

    }

    private void handleLearningLoopItems(List<LearningLoopListItem> listItems) {
        // A null or empty list asks the host activity for its no-assessments state, and no groups
        // are built.
        if (listItems == null || listItems.size() == 0) {

            showEmptyView();

            return;
        }

        Bundle args = getArguments();
        // A pending attempt from onActivityResult is looked up by booklet id across all items; the
        // first match opens the options screen directly.
        if (args != null && args.containsKey("TEST_ATTEMPT_ID")) {
            for (LearningLoopListItem item : listItems) {
                if (item != null && item.getAssessmentData() != null && item.getAssessmentData().getResults() != null) {
                    int size = item.getAssessmentData().getResults().size();
                    for (int i = 0; i < size; i++) {
                        Result result = item.getAssessmentData().getResults().get(i);
                        if (result.getBookletID() == args.getInt("TEST_ATTEMPT_ID")) {
                            String sessionId = (String) SharedPrefsUtils.getSavedDataFromPref(getContext(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
                            AssessmentDataForAnAttempt assessmentDataForAnAttempt = new AssessmentDataForAnAttempt(sessionId, 8, item.getAuthorizationID(), result.getBookletID(), result.getFocusedReview());
                            // The title counts down from index 0. With three results, index 0 is
                            // "Attempt 3" and index 2 is "Attempt 1", which matches the chooser
                            // labels in createLearningItems.
                            loadFocusedReviewOptions(assessmentDataForAnAttempt, "Attempt " + (size - i), args.getBoolean(LOAD_REVIEW_TAB, false), (PostStudyQuizData) args.getSerializable("POST_STUDY_QUIZ_DATA"));

                            //Clear args
                            args.remove("TEST_ATTEMPT_ID");
                            args.remove(LOAD_REVIEW_TAB);
                            args.remove("POST_STUDY_QUIZ_DATA");
                            // Returning here skips building the list, and removing the keys above
                            // means the next load builds it normally.
                            return;
                        }
                    }
                }
            }
        }

        // Gathers every item's content areas into one list, and items with null areas add nothing.
        // With fromIterable and no scheduler, the subscriber runs synchronously inside subscribe.
        compositeDisposable.add(Observable.fromIterable(listItems)
                .flatMap(learningLoopListItem -> learningLoopListItem.getContentAreas() == null ? Observable.<String>empty() : Observable.fromIterable(learningLoopListItem.getContentAreas()))
                .toList()
                .subscribe(it -> {

                    // Duplicates are dropped, the names are sorted and the default area goes last:
                    // areas ["Med", "Adult", "Med"] give ["Adult", "Med", "Custom Assessments"].
                    Set<String> contentAreaSet = new HashSet<>(it);
                    contentAreaNames = new ArrayList<>();
                    contentAreaNames.addAll(contentAreaSet);

                    Collections.sort(contentAreaNames);
                    contentAreaNames.add(DEFAULT_CONTENT_AREA);

                    // createLearningItems reads contentAreaNames, so it must run only after the
                    // list is filled above.
                    createLearningItems(listItems);
                }));
    }

    private void showEmptyView() {
        FragmentActivity activity = getActivity();
        // Only a FocusedReviewActivity host is notified; any other host sees nothing.
        if (activity instanceof FocusedReviewActivity) {
            ((FocusedReviewActivity) activity).noAssessmentsFound();
        }
    }

    /**
     * Builds one ContentAreaGroup per name in contentAreaNames, each holding one
     * FocusedReviewAttempts per assessment pool, then binds the groups to the list and wires
     * expand, collapse and child clicks. Each Rx chain here subscribes synchronously, so
     * contentAreaItems and attemptsList are filled before the lines after each subscribe read
     * them.
     */
    private void createLearningItems(List<LearningLoopListItem> listItems) {
        List<ContentAreaGroup> contentAreaGroups = new ArrayList<>();

        for (String contentAreaName : contentAreaNames) {
            List<LearningLoopListItem> contentAreaItems = new ArrayList<>();
            compositeDisposable.add(Observable.fromIterable(listItems).map(input -> {

                // The map emits either the item or Boolean false, and the subscriber drops false.
                // The default area takes only items without content areas, and only when indexOf
                // finds it in the last slot. If a real area has the same name, indexOf returns the
                // earlier slot for both entries, so both fall through to the contains check.
                if (contentAreaName.equals(DEFAULT_CONTENT_AREA)) {

                    if (contentAreaNames == null || contentAreaNames.size() == 0 || contentAreaNames.indexOf(contentAreaName) == contentAreaNames.size() - 1) {

                        if (input.getContentAreas() != null && input.getContentAreas().size() != 0) {
                            return false;
                        }
                        return input;
                    }
                }

                if (input.getContentAreas() != null && input.getContentAreas().contains(contentAreaName)) {
                    return input;
                }

                return false;
            }).subscribe(it -> {

                if (!it.equals(false)) {

                    LearningLoopListItem learningLoopListItem = (LearningLoopListItem) it;
                    // Items with no assessment data or an empty results list never reach a group.
                    if (learningLoopListItem.getAssessmentData() != null && learningLoopListItem.getAssessmentData().getResults() != null && learningLoopListItem.getAssessmentData().getResults().size() > 0) {
                        contentAreaItems.add(learningLoopListItem);
                    }

                }

            }));

            List<FocusedReviewAttempts> attemptsList = new ArrayList<>();
            // This area's items are grouped by assessment pool name, and each pool arrives as one
            // list.
            compositeDisposable.add(Observable.fromIterable(contentAreaItems)
                    .groupBy(LearningLoopListItem::getAssessmentPoolName)
                    .flatMapSingle(Observable::toList)
                    .subscribe(
                            test -> {
                                if (test.size() > 0) {
                                    FocusedReviewAttempts attempt = new FocusedReviewAttempts();

                                    // Within a pool, the name and authorization ID are overwritten
                                    // for each item, so the last item's values stand, while the
                                    // results of all items accumulate.
                                    for (LearningLoopListItem loopListItem : test) {
                                        attempt.setAssessmentName(loopListItem.getAssessmentData().getAssessmentName());
                                        attempt.setAuthorizationID(loopListItem.getAuthorizationID());

                                        for (Result result : loopListItem.getAssessmentData().getResults()) {
                                            if (result != null && result.getFocusedReview() != null) {
                                                // Only results whose focused review has version 2
                                                // are kept; a null version or any other version is
                                                // dropped.
                                                if (result.getFocusedReview().getVersion() != null && result.getFocusedReview().getVersion() == 2) {
                                                    //this result has link to FR 2.0
                                                    attempt.getResults().add(result);
                                                }
                                            }
                                        }

                                        // Sorts in the reverse of Result's natural ordering; index
                                        // 0 is the entry the labels give the highest attempt
                                        // number.
                                        Collections.sort(attempt.getResults(), Collections.reverseOrder());
                                    }

                                    // A pool with no version-2 results is left out, and an area
                                    // with no kept pools gets no group.
                                    if (attempt.getResults().size() > 0) {
                                        attemptsList.add(attempt);
                                    }
                                }
                            }
                    )
            );

            if (attemptsList.size() > 0) {
                ContentAreaGroup contentAreaGroup = new ContentAreaGroup(contentAreaName, attemptsList);
                contentAreaGroups.add(contentAreaGroup);
            }
        }

        // If nothing survived the filters, the host shows its empty state instead of a list.
        if (contentAreaGroups.size() == 0) {
            FragmentActivity activity = getActivity();
            if (activity instanceof FocusedReviewActivity) {
                ((FocusedReviewActivity) activity).noAssessmentsFound();
            }

            return;
        }

        ContentAreasAdapter adapter = new ContentAreasAdapter(contentAreaGroups, getContext());

        // Found through the activity rather than the fragment view, so requireNonNull throws if
        // the fragment is detached.
        RecyclerView contentAreasRecyclerView = Objects.requireNonNull(getActivity()).findViewById(R.id.contentAreasList);
        contentAreasRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list is rebuilt on every load, and adding the decoration only when none exists stops
        // the 20-pixel top space from stacking.
        if (contentAreasRecyclerView.getItemDecorationCount() == 0) {
            contentAreasRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(20));
        }

        contentAreasRecyclerView.setAdapter(adapter);

        // Three or fewer groups are always expanded; with more, only the groups recorded in
        // selectedGroupIndices are reopened.
        if (contentAreaGroups.size() <= 3) {
            adapter.expandAll();
        } else {
            if (selectedGroupIndices != null && selectedGroupIndices.size() > 0) {
                for (Integer groupIndex : selectedGroupIndices) {
                    adapter.expandPos(groupIndex);
                }
            }
        }

        adapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
            @Override
            public void onGroupExpanded(ExpandableGroup group) {

                if (selectedGroupIndices == null) {
                    selectedGroupIndices = new ArrayList<>();
                }

                // Indices are positions in adapter.getGroups(), and the contains check keeps each
                // index once.
                if (!selectedGroupIndices.contains(adapter.getGroups().indexOf(group)))
                    selectedGroupIndices.add(adapter.getGroups().indexOf(group));

                if (adapter.getGroups().indexOf(group) == adapter.getGroups().size() - 1) {
                    //if the selected group is the last group of the list, auto scroll to the bottom
                    contentAreasRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                }


            }

            @Override
            public void onGroupCollapsed(ExpandableGroup group) {
                // The Integer cast makes remove delete by value. With an int it would remove by
                // position: collapsing group 4 in [1, 4] would target index 4 and throw.
                if (selectedGroupIndices != null)
                    selectedGroupIndices.remove((Integer) adapter.getGroups().indexOf(group));
            }
        });

        adapter.setChildClickListener((view, checked, group, childPosition) -> {

            // The clicked child is one pool's FocusedReviewAttempts; the cast below assumes
            // getResults returns an ArrayList.
            FocusedReviewAttempts fraResult = (FocusedReviewAttempts) group.getItems().get(childPosition);

            ArrayList<Result> results = (ArrayList<Result>) fraResult.getResults();

            if (results == null || results.size() == 0) {
                //display message that this assessment cannot be attempted now
                showNoAttemptsDialog();
                return;
            }

            // A single result opens directly as "Attempt 1", with no review-tab flag and no
            // post-study data.
            if (results.size() == 1) {

                String sessionId = (String) SharedPrefsUtils.getSavedDataFromPref(getContext(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
                AssessmentDataForAnAttempt assessmentForAttempt = new AssessmentDataForAnAttempt(sessionId, 8, fraResult.getAuthorizationID(), results.get(0).getBookletID(), results.get(0).getFocusedReview());
                loadFocusedReviewOptions(assessmentForAttempt, "Attempt " + 1, false, null);

                return;
            }

            int size = results.size();
            String[] attempts = new String[size];

            // Labels count down, so three results give "Attempt 3", "Attempt 2", "Attempt 1". A
            // tap on position which picks results.get(which) and the title attempts.length -
            // which.
            for (int i = 0; i < size; i++) {
                attempts[i] = "Attempt " + (size - i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select Attempt")
                    .setItems(attempts, (dialogInterface, which) -> {

                        Result result = results.get(which);

                        String sessionId = (String) SharedPrefsUtils.getSavedDataFromPref(getContext(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
                        AssessmentDataForAnAttempt assessmentForAttempt = new AssessmentDataForAnAttempt(sessionId, 8, fraResult.getAuthorizationID(), result.getBookletID(), result.getFocusedReview());
                        loadFocusedReviewOptions(assessmentForAttempt, "Attempt " + (attempts.length - which), false, null);

                    });

            AlertDialog dialog = builder.create();
            dialog.show();

        });

        // Hides the progress bar again once the list is bound.
        hideProgressBar(R.id.focused_review_progress);
    }

    private void loadFocusedReviewOptions(AssessmentDataForAnAttempt assessmentToLoad, String attemptTitle, boolean loadReviewTab, PostStudyQuizData mPostStudyQuizData) {

        Intent i = new Intent(getActivity(), FocusedReviewOptionsActivity.class);
        i.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentToLoad);
        i.putExtra("INTENT_EXTRA_ATTEMPT_TITLE", attemptTitle);
        i.putExtra("INTENT_EXTRA_LOAD_REVIEW_TAB", loadReviewTab);

        // Post-study data is attached only when present, so the extra is absent rather than null.
        if(mPostStudyQuizData != null) {
            i.putExtra("POST_STUDY_QUIZ_DATA", mPostStudyQuizData);
        }

        // Started for a result, but onActivityResult checks only the result code, never this
        // request code.
        startActivityForResult(i, AppConstants.START_FOCUSED_REVIEW_REQ_CODE);
    }

    private void showNoAttemptsDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));

        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.assessment_learn_more_dialog, null);
        TextView message = dialogView.findViewById(R.id.dialog_message);
        message.setText("Assessment not available");
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        // Looked up after show(), once the dialog's content view exists; the button only dismisses
        // the dialog.
        final View dismiss = alertDialog.findViewById(R.id.dialog_button_learn_more);
        dismiss.setOnClickListener(clickedView -> {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes the subscriptions made in handleLearningLoopItems and createLearningItems.
        compositeDisposable.dispose();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.help_button) {

            View fragmentView = getView();

            if (fragmentView == null) {
                return;
            }

            // A missing preference counts as false, so the help panel appears until the user opts
            // out.
            Boolean hideHelpLayout = (Boolean) SharedPrefsUtils.getSavedDataFromPref(getContext(), "FR_2.0_HIDE_HELP_LAYOUT", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);

            if (hideHelpLayout == null || !hideHelpLayout) {
                LinearLayout helpLayout = fragmentView.findViewById(R.id.help_layout);
                helpLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares raw screen coordinates with the help panel's global visible rect. While the panel
     * is visible, each touch saves the checkbox state, and a touch outside the panel hides it.
     */
    public void handleTouchEvent(MotionEvent event) {
        View fragmentView = getView();

        if (fragmentView == null)
            return;

        LinearLayout helpLayout = fragmentView.findViewById(R.id.help_layout);
        if (helpLayout != null && helpLayout.getVisibility() != View.GONE) {
            Rect rect = new Rect();
            helpLayout.getGlobalVisibleRect(rect);

            AppCompatCheckBox doNotShowAgainCheckBox = fragmentView.findViewById(R.id.do_not_show_again);
            if (doNotShowAgainCheckBox.isChecked()) {
                SharedPrefsUtils.saveInSharedPrefs(getContext(), "FR_2.0_HIDE_HELP_LAYOUT", true);
            } else {
                SharedPrefsUtils.saveInSharedPrefs(getContext(), "FR_2.0_HIDE_HELP_LAYOUT", false);
            }

            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {

                helpLayout.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Adds verticalSpaceHeight pixels above each item whose adapter view type is 2 and leaves
     * every other offset untouched.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpaceHeight;

        VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // requireNonNull throws if the RecyclerView has no adapter set.
            if (Objects.requireNonNull(parent.getAdapter()).getItemViewType(parent.getChildAdapterPosition(view)) == 2) {
                outRect.top = verticalSpaceHeight;
            }
        }
    }

}
