/*
 * Holds the review screen's study-material LiveData and runs a chain of network calls for an open
 * focused-review page. getReviewData reuses the cached LiveData unless the session was refreshed
 * or the cached result does not match the requested test attempt. focusedReviewContentLaunched
 * stores the content area, attempt data and test attempt ID, then starts a remediation-session
 * sync. That sync's IDs feed an open-page sync, whose learning unit attempt ID drives a 30-second
 * timer of heartbeat and session-sync calls. Every subscription shares one CompositeDisposable,
 * which focusedReviewContentClosed clears along with the timer and onCleared disposes for good.
 */
package com.valvora.ati.fr2.ui.review;

import android.app.Application;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.valvora.ati.fr2.data.model.api.review.GetOpenPageRemediationResponse;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.data.model.api.review.request.OpenPageActivityRequest;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageActivityResponse;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageHeartbeatResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncOpenPageResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncRemediationSessionResponse;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.ReviewRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class ReviewViewModel extends AndroidViewModel {
    private ReviewRepository reviewRepository;
    private LiveData<Resource<List<GetStudyMaterialsResult>>> reviewLiveData;
    /**
     * These four IDs start at -1 and are filled in by the call chain. contentAreaID comes from
     * focusedReviewContentLaunched, tutorialAttemptID and userSessionDetailID from the first sync
     * response, and learningUnitAttemptID from the open-page sync; the later calls read them back.
     */
    private long contentAreaID = -1L;
    private long tutorialAttemptID = -1L;
    private long userSessionDetailID = -1L;
    private long learningUnitAttemptID = -1L;
    /**
     * Created at most once, because it is only built when null and never reset to null; later
     * starts cancel and restart the same object.
     */
    public CountDownTimer frTimeSpentTimer;
    private int testAttemptID = -1;
    private AssessmentDataForAnAttempt dataForAnAttempt;
    /**
     * clear() in focusedReviewContentClosed leaves this container usable for the next launch,
     * while dispose() in onCleared makes it dispose anything added afterwards.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Inject
    ReviewViewModel(ReviewRepository reviewRepository, Application application) {
        super(application);
        this.reviewRepository = reviewRepository;
    }

    void getReviewData(String sessionKey, int testAttemptID, int selectedContentAreaID, boolean isSessionRefreshed) {

        /* Download the details in case of first attempt or session refreshed.
         * Compare the current test attempt id for which data was downloaded.
         *
         * if (session refreshed) -> refresh data.
         * else if (reviewLiveData is null) -> fetch data.
         * else if (reviewLiveData.value is null) -> fetch data.
         * else if (reviewLiveData.value.status not success) -> fetch data.
         * else if (reviewLiveData.value.data is null) -> fetch data
         * else if (reviewLiveData.value.data is empty) -> fetch data.
         * else if (test attempt id doesn't match current)-> fetch data..
         */
        if (!isSessionRefreshed) {
            if (reviewLiveData != null) {
                if (reviewLiveData.getValue() != null) {
                    if (reviewLiveData.getValue().status == Resource.Status.SUCCESS) {
                        if (reviewLiveData.getValue().data != null) {
                            if (reviewLiveData.getValue().data.size() > 0) {
                                if (reviewLiveData.getValue().data.get(0) != null) {
                                    // Example: if the cached first item has attempt 42 and
                                    // isSessionRefreshed is false, a call with 42 returns here,
                                    // while a call with 43 falls through to a new request.
                                    if (reviewLiveData.getValue().data.get(0).getTestAttemptID() == testAttemptID) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The field is replaced rather than updated, so an observer attached to the previous
        // LiveData must re-observe through getReviewLiveData to see this request.
        reviewLiveData = reviewRepository.getReviewDetails(URLHelper.getStudyMaterialsURL(),
                sessionKey, testAttemptID, getApplication(), selectedContentAreaID);
    }

    LiveData<Resource<List<GetStudyMaterialsResult>>> getReviewLiveData() {
        return reviewLiveData;
    }

    /**
     * data must be non-null, since callSecondAPI calls getAuthorizationID on it once the first
     * sync succeeds.
     */
    public void focusedReviewContentLaunched(long contentAreaID, AssessmentDataForAnAttempt data, int testAttemptID) {
        this.contentAreaID = contentAreaID;
        this.dataForAnAttempt = data;
        this.testAttemptID = testAttemptID;
        callFirstTimeAPIs();
    }

    /**
     * Stops further heartbeats and drops pending responses; the IDs from the last launch stay in
     * the fields until a later launch or response overwrites them.
     */
    public void focusedReviewContentClosed() {
        compositeDisposable.clear();
        cancelAPICallsTimer();
    }

    /**
     * First link of the chain: it passes null for the tutorial attempt and session detail IDs and
     * keeps the IDs from the response for later syncs. On error it only logs, so no open-page sync
     * or timer follows.
     */
    private void callFirstTimeAPIs() {
        String sessionID = (String) SharedPrefsUtils
                .getSavedDataFromPref(FRApp.getApp(),
                        "FR_2.0_SESSION_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        Single<SyncRemediationSessionResponse> syncRemediationSessionSingle = reviewRepository
                .syncRemediationSession(URLHelper.getSyncRemediationSessionURL(), 1, contentAreaID,
                        sessionID, testAttemptID, null, null);
        compositeDisposable.add(
                syncRemediationSessionSingle
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(syncRemediationSessionResponse -> {
                            tutorialAttemptID = syncRemediationSessionResponse.getSyncRemediationSessionResult().getTutorialAttemptID();
                            userSessionDetailID = syncRemediationSessionResponse.getSyncRemediationSessionResult().getUserSessionDetailID();
                            callSecondAPI();
                        }, throwable -> {
                            Log.e("FR TIME-SPENT API ERROR", String.valueOf(throwable.getMessage()));
                        })
        );
    }

    /**
     * Second link: registers the open page with the attempt data's authorization ID and stores the
     * returned learning unit attempt ID, which each heartbeat sends. Only a successful response
     * starts the timer.
     */
    private void callSecondAPI() {
        String sessionID = (String) SharedPrefsUtils
                .getSavedDataFromPref(FRApp.getApp(),
                        "FR_2.0_SESSION_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        Single<SyncOpenPageResult> syncOpenPageResultSingle = reviewRepository.syncOpenPage(URLHelper.getSyncOpenPageURL(),
                1, dataForAnAttempt.getAuthorizationID(), 1, 1, sessionID);
        compositeDisposable.add(
                syncOpenPageResultSingle
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(syncOpenPageResult -> {
                            learningUnitAttemptID = syncOpenPageResult.getSyncOpenPageResult();
                            startAPICallsTimer();
                        }, throwable -> {
                            Log.e("FR TIME SPENT API ERROR", String.valueOf(throwable.getMessage()));
                        })
        );
    }

    /**
     * The timer gets a Long.MAX_VALUE duration and a 30-second interval. Each onTick sends the
     * heartbeat chain only while a network connection is reported, so offline ticks are skipped,
     * not queued.
     */
    private void startAPICallsTimer() {
        if (frTimeSpentTimer == null) {
            Log.d("FR TIME-SPENT TIMER", "NEW TIMER STARTED");
            frTimeSpentTimer = new CountDownTimer(Long.MAX_VALUE, 30 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("FR TIME-SPENT TIMER", "CALLBACK");
                    if (CommonUtils.isNetworkConnected(FRApp.getApp())) {
                        callFRTimeSpentAPIs();
                    }
                }

                @Override
                public void onFinish() {
                    Log.d("FR TIME-SPENT TIMER", "FINISHED");
                }
            };
            frTimeSpentTimer.start();
        } else {
            // A second launch reuses the existing timer; cancelling first makes the restart begin
            // a fresh countdown from now.
            frTimeSpentTimer.cancel();
            frTimeSpentTimer.start();
            Log.d("FR TIME-SPENT TIMER", "STARTED");
        }
    }

    private void cancelAPICallsTimer() {
        // Does nothing when no timer has been created yet.
        if (frTimeSpentTimer != null) {
            Log.d("FR TIME-SPENT TIMER", "CANCELLED");
            frTimeSpentTimer.cancel();
        }
    }

    /**
     * Runs on each timer tick: sends a heartbeat for learningUnitAttemptID and, only if it
     * succeeds, follows with a session sync, so a failed heartbeat skips that tick's sync.
     */
    private void callFRTimeSpentAPIs() {
        String sessionID = (String) SharedPrefsUtils
                .getSavedDataFromPref(FRApp.getApp(),
                        "FR_2.0_SESSION_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        Single<OpenPageHeartbeatResult> openPageHeartbeatResultSingle = reviewRepository.openPageHeartbeat(URLHelper.getOpenPageHeartbeatURL(),
                1, learningUnitAttemptID, sessionID);
        compositeDisposable.add(
                openPageHeartbeatResultSingle
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(openPageHeartbeatResult -> {
                            callSyncRemediationAPI();
                        }, throwable -> {
                            Log.e("FR TIME SPENT API ERROR", String.valueOf(throwable.getMessage()));
                        })
        );
    }

    /**
     * Unlike the first sync, this one passes the stored tutorial attempt and session detail IDs;
     * the response is ignored and errors are only logged.
     */
    private void callSyncRemediationAPI() {
        String sessionID = (String) SharedPrefsUtils
                .getSavedDataFromPref(FRApp.getApp(),
                        "FR_2.0_SESSION_KEY",
                        AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        Single<SyncRemediationSessionResponse> syncRemediationSessionSingle = reviewRepository
                .syncRemediationSession(URLHelper.getSyncRemediationSessionURL(), 1, contentAreaID,
                        sessionID, testAttemptID, tutorialAttemptID, userSessionDetailID);
        compositeDisposable.add(
                syncRemediationSessionSingle
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(syncRemediationSessionResponse -> {

                        }, throwable -> {
                            Log.e("FR TIME SPENT API ERROR", String.valueOf(throwable.getMessage()));
                        })
        );
    }

    /**
     * This and the other two download methods return the repository's Single without subscribing
     * to it, so the caller chooses threads and owns the subscription.
     */
    public Single<ResponseBody> downloadPDFTemplate(String url) {
        return reviewRepository.downloadPDFTemplate(url);
    }

    public Single<OpenPageActivityResponse> downloadOpenPageDetails(String url, OpenPageActivityRequest request) {
        return reviewRepository.downloadOpenPageDetails(url, request);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancelling here stops the ticks when the ViewModel ends, even if
        // focusedReviewContentClosed was never called.
        cancelAPICallsTimer();
        dataForAnAttempt = null;
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    public Single<GetOpenPageRemediationResponse> downloadOpenPageRemediation(String url, String contextID, FocusedReviewData reviewData, String userID, String openPageSignature) {
        return reviewRepository.downloadOpenPageRemediation(url, contextID, reviewData, userID, openPageSignature);
    }
}
