/*
 * Shared base for the review list fragments. It stores the assessment attempt in the fragment
 * arguments, builds the intent that opens ReviewOptionsActivity for one study material, and
 * re-sorts the shown list when a local broadcast asks for it. The sort receiver is registered in
 * onResume and removed in onPause, so only a resumed fragment reacts to sort requests. Subclasses
 * supply the list through getStudyMaterialsResults and redraw in studyMaterialsSorted, and
 * handleSorting sorts that list in place between those two calls.
 */
package com.valvora.ati.fr2.ui.review;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.ui.BaseFragment;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseReviewFragment extends BaseFragment {

    private BroadcastReceiver sortingIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getExtras() != null) {
                // The sort type arrives as a serializable extra under INTENT_EXTRA_SORT_TYPE and
                // is read as a SORT_ITEMS value.
                FocusedReviewOptionsActivity.SORT_ITEMS sortType = (FocusedReviewOptionsActivity.SORT_ITEMS) intent.getExtras().get("INTENT_EXTRA_SORT_TYPE");
                handleSorting(sortType);
            }
        }
    };

    abstract void studyMaterialsSorted(ArrayList<GetStudyMaterialsResult> newlyOrderedData);

    abstract ArrayList<GetStudyMaterialsResult> getStudyMaterialsResults();

    static protected void setDataForAnAttempt(AssessmentDataForAnAttempt assessmentData, Fragment fragment) {
        Bundle bundle = new Bundle();
        // The fragment manager keeps arguments across recreation, so the attempt data survives
        // where a plain field would not; getDataForAnAttempt reads it back under the same key.
        bundle.putSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", assessmentData);
        fragment.setArguments(bundle);
    }

    AssessmentDataForAnAttempt getDataForAnAttempt() {
        Bundle bundle = getArguments();
        return bundle != null ? (AssessmentDataForAnAttempt) bundle
                .getSerializable("ASSESSMENT_DATA_FOR_TEST_ATTEMPT") : null;
    }

    protected Intent prepareIntentWithFocusedReview(GetStudyMaterialsResult data) {
        Intent intent = new Intent(getContext(), ReviewOptionsActivity.class);
        intent.putExtra("FOCUSED_REVIEW_DATA_FOR_REVIEW", data.getFocusedReviewData());
        intent.putExtra("CONTENT_AREA_ID_FOR_REVIEW", data.getContentAreaID());
        intent.putExtra("TEST_ATTEMPT_ID_FOR_REVIEW", data.getTestAttemptID());
        // Forwards this fragment's own attempt data, which is null when no arguments were set.
        intent.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", getDataForAnAttempt());
        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(sortingIntentReceiver, new IntentFilter("INTENT_ACTION_SORT_LIST"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(sortingIntentReceiver);
        }
    }

    void handleSorting(FocusedReviewOptionsActivity.SORT_ITEMS sortType) {
        ArrayList<GetStudyMaterialsResult> resultsData = getStudyMaterialsResults();
        // There is nothing to sort before an adapter exists or while it holds no rows.
        if(resultsData != null && resultsData.size() != 0) {
            switch (sortType) {
                case ALPHABETICALLY:
                    Collections.sort(resultsData, getAlphabeticalComparator());
                    break;
                case LOW_TO_HIGH_SCORE:
                    Collections.sort(resultsData, getLowScoreToHighComparator());
                    break;
                case HIGH_TO_LOW_SCORE:
                    Collections.sort(resultsData, getHighScoreToLowComparator());
                    break;
                default:
                    // Any other value falls back to the reverse of the items' natural ordering,
                    // which is the same order ReviewContentAdapter applies when it is built.
                    Collections.sort(resultsData, Collections.reverseOrder());
                    break;
            }
            studyMaterialsSorted(resultsData);
        }
    }

    Comparator<GetStudyMaterialsResult> getAlphabeticalComparator() {
        return (materialsResult1, materialsResult2) -> {
            return materialsResult1.getContentAreaName().compareTo(materialsResult2.getContentAreaName());
        };
    }

    Comparator<GetStudyMaterialsResult> getLowScoreToHighComparator() {
        return (o1, o2) -> {
            // Orders rows by the fraction answered correctly: 3 of 4 gives 0.75 and sorts before 9
            // of 10 at 0.9. Float division by a zero total yields NaN or Infinity, which
            // Float.compare places after every finite ratio.
            float a = (float) o1.getCorrect() / o1.getTotal();
            float b = (float) o2.getCorrect() / o2.getTotal();
            return Float.compare(a, b);
        };
    }

    Comparator<GetStudyMaterialsResult> getHighScoreToLowComparator() {
        // Reverses the low-to-high comparator, so a ratio of 0.9 now comes before 0.75.
        return Collections.reverseOrder(getLowScoreToHighComparator());
    }
}
