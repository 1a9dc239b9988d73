/*
 * Lists the study materials whose resource type ID is not 1 for one assessment attempt, as the
 * counterpart of the assessment review list. The progress bar shows from view creation until the
 * ReviewDownloadListener callbacks arrive. Error or success then hands the data to
 * handleReviewData, which filters it and builds a ReviewContentAdapter that carries the attempt's
 * post study quiz counts when they exist; otherwise it shows an empty-state text. Sorting from
 * BaseReviewFragment reorders the adapter's list in place and studyMaterialsSorted redraws it,
 * while a tapped row opens the focused review screen.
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

public class PostStudyQuizReviewFragment extends BaseReviewFragment implements ReviewContentAdapter.ReviewItemClickListener, ReviewFragment.ReviewDownloadListener {

    /**
     * Holds the filtering subscription; once it is disposed in onDestroy, RxJava also disposes
     * anything added to it afterwards.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public static PostStudyQuizReviewFragment newInstance(AssessmentDataForAnAttempt assessmentData) {
        PostStudyQuizReviewFragment instance = new PostStudyQuizReviewFragment();
        setDataForAnAttempt(assessmentData, instance);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_post_study_quiz_review, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bar stays up until the download listener's error or success callback hides it.
        showProgressBar(R.id.post_study_quiz_review_progress);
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
        // Opens ReviewOptionsActivity for this row with the shared attempt data, under the focused
        // review request code.
        startActivityForResult(prepareIntentWithFocusedReview(data), AppConstants.FOCUSED_REVIEW_TIME_SPENT_REQUEST_CODE);
    }

    @Override
    public void loading() {
        showProgressBar(R.id.post_study_quiz_review_progress);
    }

    @Override
    public void error() {
        hideProgressBar(R.id.post_study_quiz_review_progress);
        // Passing null shows the empty view, so a failed download looks like a list with no
        // entries.
        handleReviewData(null);
    }

    @Override
    public void success(ArrayList<GetStudyMaterialsResult> studyMaterialsResults) {
        hideProgressBar(R.id.post_study_quiz_review_progress);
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
        RecyclerView contentListView = getView().findViewById(R.id.post_study_quiz_review_content_list);
        if(contentListView != null && contentListView.getAdapter() != null) {
            ReviewContentAdapter adapter = (ReviewContentAdapter) contentListView.getAdapter();
            // Hands back the adapter's live list, not a copy, so BaseReviewFragment's in-place
            // sort changes what the rows show; the result is null before any adapter is set.
            return adapter.getStudyMaterialsResults();
        }
        return null;

    }

    @Override
    void studyMaterialsSorted(ArrayList<GetStudyMaterialsResult> newlyOrderedData) {
        RecyclerView contentListView = getView().findViewById(R.id.post_study_quiz_review_content_list);
        if(contentListView != null && contentListView.getAdapter() != null) {
            // No new data is needed here because the adapter already holds the sorted list.
            contentListView.getAdapter().notifyDataSetChanged();
        }
    }

    private void handleReviewData(ArrayList<GetStudyMaterialsResult> resultsData) {
        View rootView = getView();
        // Callbacks that arrive after the view is destroyed are dropped.
        if(rootView == null) return;
        if(resultsData == null || resultsData.size() == 0) {
            showEmptyView(rootView);
        } else {
            hideEmptyView(rootView);
            RecyclerView contentListView = getView().findViewById(R.id.post_study_quiz_review_content_list);
            contentListView.setHasFixedSize(true);
            contentListView.setLayoutManager(new LinearLayoutManager(getContext()));

            //get all results other than assessment data from resultsData as this is Post Study Quiz fragment
            compositeDisposable.add(Observable.fromIterable(resultsData)
                    .filter(studyMaterialsResult -> {
                        if(studyMaterialsResult.getResourceTypeID() != 1) {
                            return true;
                        }
                        return false;
                    })
                    .toList()
                    .subscribe(resultData -> {
                        if(resultData != null && resultData.size() != 0) {
                            AssessmentDataForAnAttempt assessmentData = getDataForAnAttempt();
                            ReviewContentAdapter adapter;
                            // Without a focused review the adapter gets no quiz, and its rows that
                            // are not type 1 then hide the score text.
                            if(assessmentData == null || assessmentData.getFocusedReview() == null) {
                                adapter = new ReviewContentAdapter(this, (ArrayList) resultData);
                            } else {
                                adapter = new ReviewContentAdapter(this, (ArrayList) resultData, assessmentData.getFocusedReview().getPostStudyQuiz());
                            }
                            // Unlike the assessment list, this always sets a new adapter directly,
                            // replacing any previous one and rebinding the rows from the new list.
                            contentListView.setAdapter(adapter);
                            contentListView.getAdapter().notifyDataSetChanged();
                        } else {
                            // Data arrived but every item had type 1, so the empty state is shown.
                            showEmptyView(rootView);
                        }
                    }));
        }
    }
}
