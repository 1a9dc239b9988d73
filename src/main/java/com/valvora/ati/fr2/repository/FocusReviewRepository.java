/*
 * Fetches a user's learning-loop items from AssessmentsListApi and exposes them as a LiveData
 * Resource that goes from loading to success or error. The API reply groups the items under
 * several results, and the subscriber flattens them into one list before publishing it. The Single
 * runs on the IO scheduler and reports on the main thread, and its Disposable joins the bag
 * inherited from BaseRepository.
 */
package com.valvora.ati.fr2.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.valvora.ati.fr2.data.model.api.focused_review.GetLearningLoopItemsResult;
import com.valvora.ati.fr2.data.model.api.focused_review.LearningLoopItemsResponse;
import com.valvora.ati.fr2.data.model.api.focused_review.LearningLoopListItem;
import com.valvora.ati.fr2.data.remote.AssessmentsListApi;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.FRApp;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FocusReviewRepository extends BaseRepository{

    @Inject
    AssessmentsListApi assessmentsListApi;

    public FocusReviewRepository(){
      // Sets assessmentsListApi through the app's DI component, so this must run before
      // downloadAssessmentList can be used.
      FRApp.getApp().getDiComponent().inject(this);
    }

    public LiveData<Resource<List<LearningLoopListItem>>> downloadAssessmentList(String userId, String authId){

        MutableLiveData<Resource<List<LearningLoopListItem>>> assessmentListData = new MutableLiveData<>();
        // Callers see loading at once, before the request is subscribed. setValue requires the
        // main thread, so this method must be called from it.
        assessmentListData.setValue(Resource.loading(null));

        Single<LearningLoopItemsResponse> responseSingle =
                assessmentsListApi.getAssessmentList(userId,authId, 1,3);

        // Created outside the callback so items from every result are appended into one list.
        List<LearningLoopListItem> learningLoopListItems = new ArrayList<>();

        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // Example: two results holding 3 and 2 items give one success list of
                            // 5 items.
                            for (GetLearningLoopItemsResult getLearningLoopItemsResult : response.getGetLearningLoopItemsResult()) {
                                learningLoopListItems.addAll(getLearningLoopItemsResult.getLearningLoopListItems());
                            }
                            assessmentListData.setValue(Resource.success(learningLoopListItems));
                        },
                        error -> assessmentListData.setValue(getErrorValue(error))
                );

        compositeDisposable.add(disposable);

        return assessmentListData;
    }
}
