/*
 * Holds the assessment list for the focused review screen as LiveData backed by a repository.
 * fetchLearningLoopItems must run before getLearningLoopItems, which returns null until then. Each
 * fetch starts a download from the assessment-list URL and replaces the held LiveData.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.focused_review.LearningLoopListItem;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.FocusReviewRepository;

import java.util.List;

import javax.inject.Inject;

public class FocusedReviewViewModel extends AndroidViewModel {

    private FocusReviewRepository focusReviewRepository;
    /**
     * Replaced on every fetch, so observers of an earlier instance receive no later results.
     */
    private LiveData<Resource<List<LearningLoopListItem>>> learningLoopItems;

    @Inject
    FocusedReviewViewModel(FocusReviewRepository focusReviewRepository, Application application) {
        super(application);
        this.focusReviewRepository = focusReviewRepository;
    }

    void fetchLearningLoopItems(String sessionKey) {
        learningLoopItems = focusReviewRepository.downloadAssessmentList(URLHelper.getAssessmentListURL(), sessionKey);
    }


    LiveData<Resource<List<LearningLoopListItem>>> getLearningLoopItems() {
        return learningLoopItems;
    }

}
