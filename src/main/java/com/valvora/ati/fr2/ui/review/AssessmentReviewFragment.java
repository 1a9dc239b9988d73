/*
 * Lists the study materials whose resource type ID is 1 for one assessment attempt in a
 * RecyclerView, with an empty-state text when there are none. The progress bar appears once the
 * view is created and stays until the ReviewDownloadListener reports error or success. Both
 * callbacks pass their data through handleReviewData, which filters the list and installs a
 * ReviewContentAdapter. Sort requests handled in BaseReviewFragment read the adapter's list
 * through getStudyMaterialsResults, reorder it in place, and call studyMaterialsSorted to redraw
 * it. Tapping a row opens the focused review screen for that result.
 */
package com.valvora.ati.fr2.ui.review;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.utils.AppConstants;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class AssessmentReviewFragment extends BaseReviewFragment implements ReviewContentAdapter.ReviewItemClickListener, ReviewFragment.ReviewDownloadListener {

    /**
     * Collects the filtering subscriptions so that onDestroy can dispose of them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public static AssessmentReviewFragment newInstance(AssessmentDataForAnAttempt assessmentData) {
        AssessmentReviewFragment instance = new AssessmentReviewFragment();
        setDataForAnAttempt(assessmentData, instance);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_assessment_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showProgressBar(R.id.assessment_review_progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    @Override
    public void onItemClick(int position, GetStudyMaterialsResult data) {
        // Started for a result under FOCUSED_REVIEW_TIME_SPENT_REQUEST_CODE, so the reply can be
        // told apart from other activity results.
        startActivityForResult(prepareIntentWithFocusedReview(data), AppConstants.FOCUSED_REVIEW_TIME_SPENT_REQUEST_CODE);
    }

    @Override
    public void loading() {
        showProgressBar(R.id.assessment_review_progress);
    }

    @Override
    public void error() {
        hideProgressBar(R.id.assessment_review_progress);
        // Null sends handleReviewData to the empty view, so a failed download shows the same state
        // as an empty list.
        handleReviewData(null);
    }

    @Override
    public void success(ArrayList<GetStudyMaterialsResult> studyMaterialsResults) {
        hideProgressBar(R.id.assessment_review_progress);
        handleReviewData(studyMaterialsResults);
    }

    private void showEmptyView(View rootView) {
        TextView emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void hideEmptyView(View rootView) {
        TextView emptyView = rootView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    ArrayList<GetStudyMaterialsResult> getStudyMaterialsResults() {
        RecyclerView contentListView = getView().findViewById(R.id.assessment_review_content_list);
        if(contentListView != null && contentListView.getAdapter() != null) {
            ReviewContentAdapter adapter = (ReviewContentAdapter) contentListView.getAdapter();
            // Returns the adapter's own list rather than a copy, so sorting it in
            // BaseReviewFragment reorders the rows directly; null means no adapter has been set
            // yet, and handleSorting then does nothing.
            return adapter.getStudyMaterialsResults();
        }
        return null;
    }

    @Override
    void studyMaterialsSorted(ArrayList<GetStudyMaterialsResult> studyMaterialsResults) {
        RecyclerView contentListView = getView().findViewById(R.id.assessment_review_content_list);
        if(contentListView != null && contentListView.getAdapter() != null) {
            // The list has already been sorted in place, so a full refresh of the existing adapter
            // is enough.
            contentListView.getAdapter().notifyDataSetChanged();
        }
    }

    private void handleReviewData(ArrayList<GetStudyMaterialsResult> resultsData) {
        View rootView = getView();
        // Download callbacks can arrive after the view is gone, and without a view there is
        // nothing to update.
        if(rootView == null) return;
        if(resultsData == null || resultsData.size() == 0) {
            showEmptyView(rootView);
        } else {
            hideEmptyView(rootView);
            RecyclerView contentListView = getView().findViewById(R.id.assessment_review_content_list);
            contentListView.setHasFixedSize(true);
            contentListView.setLayoutManager(new LinearLayoutManager(getContext()));

            //get assessment data only from resultsData
            compositeDisposable.add(Observable.fromIterable(resultsData)
                    .filter(studyMaterialsResult -> {
                        if(studyMaterialsResult.getResourceTypeID() == 1) {
                            return true;
                        }
                        return false;
                    })
                    .toList()
                    .subscribe(resultData -> {
                        if(resultData != null && resultData.size() != 0) {
                            ReviewContentAdapter adapter = new ReviewContentAdapter(this, (ArrayList) resultData);
                            // The first result sets the adapter; later results use swapAdapter
                            // with true, which drops the old adapter's cached views instead of
                            // rebinding them.
                            if (contentListView.getAdapter() == null) {
                                contentListView.setAdapter(adapter);
                            } else {
                                contentListView.swapAdapter(adapter, true);
                            }
                        } else {
                            // This branch runs when data arrived but none of it had type 1; any
                            // adapter that was already set stays in place.
                            showEmptyView(rootView);
                        }
                    }));
        }
    }
}
