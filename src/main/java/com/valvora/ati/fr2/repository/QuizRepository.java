/*
 * Drives quiz requests against QuizApi and exposes each stage as LiveData. getQuizData runs a
 * three-call chain: the assessment-activity reply yields an EntryKey for the set-up-session call,
 * whose JSON reply supplies a session key (saved to shared preferences) and the fields of the
 * quiz-data request; only that last call posts success. getAnswerForQuestion and completeQuiz are
 * single calls, and completeQuiz reads back the saved quiz session key. stopQuiz subscribes by
 * itself and only logs failures, while the status, sync, session and watermark methods return
 * unsubscribed Observables. Each subscription runs on IO, reports on the main thread and joins the
 * shared Disposable bag.
 */
package com.valvora.ati.fr2.repository;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.valvora.ati.fr2.data.model.api.focused_review.PostStudyQuiz;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response.QuizAnswerResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.QuizApiResponse;
import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.UserSessionStatusDetail;
import com.valvora.ati.fr2.data.model.api.quiz.request.AssessmentActivityRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SetUpSessionRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.StopQuizRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitAnswerRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitQuizCompleteRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SyncStatusRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.SyncTestAttemptRequest;
import com.valvora.ati.fr2.data.model.api.quiz.request.UpdateStatusRequest;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.CreateUserSessionDetailResponse;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.SyncStatusResponse;
import com.valvora.ati.fr2.data.model.api.quiz.sync_status.SyncTestAttemptResponse;
import com.valvora.ati.fr2.data.remote.QuizApi;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

public class QuizRepository extends BaseRepository {

    /**
     * Package-private so the injector can assign it during the constructor.
     */
    @Inject
    QuizApi quizApi;

    /**
     * Each chain step captures this field when it starts. An earlier chain still in flight stops
     * once a later getQuizData call replaces it.
     */
    private LiveData<Resource<QuizApiResponse>> quizResponse;

    /**
     * Replaced on every getAnswerForQuestion call and returned to that caller.
     */
    private LiveData<Resource<QuizAnswerResponse>> answerResponse;

    /**
     * Replaced on every completeQuiz call and returned to that caller.
     */
    private LiveData<Resource<Boolean>> completeQuizResponse;

    public QuizRepository() {
        // Fills quizApi before any request method can run.
        FRApp.getApp().getDiComponent().inject(this);
    }

    /**
     * very first api call in the flow and returns quiz data that contains questions of the quiz and options
     */
    public LiveData<Resource<QuizApiResponse>> getQuizData(String baseUrl, AssessmentDataForAnAttempt assessmentData) {

        // This is created before the chain starts, so each step can tie its callbacks to it.
        quizResponse = new MutableLiveData<>();
        ((MutableLiveData<Resource<QuizApiResponse>>) quizResponse).setValue(Resource.loading(null));

        //call AssessmentActivity API first
        callAssessmentActivityAPI(baseUrl, assessmentData);

        // Returned while still loading. Either the chain's final step or any step's error updates
        // it later.
        return quizResponse;
    }

    /**
     * Each call replaces answerResponse. The callbacks post into the LiveData created by their
     * own call.
     */
    public LiveData<Resource<QuizAnswerResponse>> getAnswerForQuestion(String baseUrl, SubmitAnswerRequest requestBody) {

        // A fresh LiveData per call, so an observer of an earlier answer is not fed a later one.
        answerResponse = new MutableLiveData<>();
        ((MutableLiveData<Resource<QuizAnswerResponse>>) answerResponse).setValue(Resource.loading(null));
        final MutableLiveData<Resource<QuizAnswerResponse>> target = (MutableLiveData<Resource<QuizAnswerResponse>>) answerResponse;

        Observable<QuizAnswerResponse> answerObs = quizApi.submitQuizAnswer(baseUrl, requestBody);

        Disposable disposable = answerObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> target.setValue(Resource.success(result)),
                        throwable -> target.setValue(
                                getErrorValue(throwable)
                        )
                );
        compositeDisposable.add(disposable);

        return answerResponse;
    }

    public LiveData<Resource<Boolean>> completeQuiz(String baseUrl, AssessmentDataForAnAttempt assessmentData) {

        completeQuizResponse = new MutableLiveData<>();
        ((MutableLiveData<Resource<Boolean>>) completeQuizResponse).setValue(Resource.loading(null));

        //generate requestBody for complete quiz API
        PostStudyQuiz postStudyQuiz = assessmentData.getFocusedReview().getPostStudyQuiz();
        // Reads the key that callQuizApi saved from the set-up-session reply, so this call relies
        // on getQuizData having reached that step.
        String sessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_QUIZ_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        // Uses the same assessment, batch, booklet, authorization and parent attempt IDs as the
        // quiz-data body built in callQuizApi.
        SubmitQuizCompleteRequest requestBody = new SubmitQuizCompleteRequest(1, 8, postStudyQuiz.getAssessmentID(),
                assessmentData.getAuthorizationID(), postStudyQuiz.getBatchID(), postStudyQuiz.getBookletID(), false,
                true, false, false, false, false, postStudyQuiz.getParentTestAttemptID(), null, 0, 0, sessionKey, 0, 0L);

        Observable<Boolean> obs = quizApi.completeQuiz(baseUrl, requestBody);
        Disposable disposable = obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        b -> ((MutableLiveData<Resource<Boolean>>) completeQuizResponse).setValue(Resource.success(b)),
                        throwable -> ((MutableLiveData<Resource<Boolean>>) completeQuizResponse).setValue(
                                getErrorValue(throwable)
                        )
                );
        compositeDisposable.add(disposable);

        return completeQuizResponse;
    }

    /**
     * updates the active assessment quiz status
     */
    public Observable<UserSessionStatusDetail> updateQuizStatus(String updateStatusURL, UpdateStatusRequest updateStatusRequest) {
        // Returns the Observable unsubscribed. The caller subscribes and owns the Disposable, as
        // with the sync, session and watermark calls below.
        return quizApi.updateQuizStatus(updateStatusURL, updateStatusRequest);
    }

    public Observable<SyncStatusResponse> syncQuizStatus(String syncStatusURL, SyncStatusRequest syncStatusRequest) {
        return quizApi.syncQuizStatus(syncStatusURL, syncStatusRequest);
    }

    public Observable<SyncTestAttemptResponse> syncTestAttempt(String syncTestAttemptURL, SyncTestAttemptRequest syncTestAttemptRequest) {
        return quizApi.syncTestAttempt(syncTestAttemptURL, syncTestAttemptRequest);
    }

    /**
     * Takes the same SyncStatusRequest type as syncQuizStatus but sends it to the URL given here.
     */
    public Observable<CreateUserSessionDetailResponse> createUserSessionDetail(String createUserSessionURL, SyncStatusRequest syncStatusRequest) {
        return quizApi.createUserSessionDetail(createUserSessionURL, syncStatusRequest);
    }

    /**
     * returns the watermark images to be displayed above the quiz
     */
    public Observable<String[]> getWatermarkImages(String getWatermarkImagesURL) {
        return quizApi.getWatermarkImages(getWatermarkImagesURL);
    }

    /**
     * stops the quiz on the server; the response is received but not parsed
     */
    public void stopQuiz(String baseUrl, StopQuizRequest requestBody) {
        // Nothing reaches the caller: success is ignored, and an error is only logged under the
        // tag shown.
        Observable<String> obs = quizApi.stopQuiz(baseUrl, requestBody);
        Disposable disposable = obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                        }, throwable -> Log.e("Error in StopQuiz API", throwable.getLocalizedMessage())
                );
        // Joins the bag like the other calls, so disposing the bag cancels a pending stop.
        compositeDisposable.add(disposable);
    }

    /**
     * First step of getQuizData's chain. It reads the general session key from shared preferences,
     * not the quiz session key that callQuizApi saves.
     */
    private void callAssessmentActivityAPI(String baseUrl, AssessmentDataForAnAttempt assessmentData) {
        PostStudyQuiz postStudyQuiz = assessmentData.getFocusedReview().getPostStudyQuiz();
        AssessmentActivityRequest request = new AssessmentActivityRequest((String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING), 1, assessmentData.getAuthorizationID(),
                String.valueOf(postStudyQuiz.getAssessmentID()), String.valueOf(postStudyQuiz.getBatchID()), postStudyQuiz.getParentTestAttemptID());

        final MutableLiveData<Resource<QuizApiResponse>> target = (MutableLiveData<Resource<QuizApiResponse>>) quizResponse;
        Observable<Object> activityObs = quizApi.assessmentActivity(baseUrl, request);
        Disposable disposable = activityObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                            // Example: if getQuizData is called twice, the first chain's target no
                            // longer matches the field, so its reply is dropped here. Its errors
                            // still reach its own LiveData.
                            if (quizResponse == target) {
                                // The result is passed on untyped, and callSetUpSessionAPI reads
                                // it as a map.
                                callSetUpSessionAPI(URLHelper.getSetUpSessionURL(), result, assessmentData);
                            }
                        },
                        error -> target.setValue(
                                getErrorValue(error)
                        ));

        compositeDisposable.add(disposable);
    }

    private void callSetUpSessionAPI(String baseUrl, Object result, AssessmentDataForAnAttempt assessmentData) {
        // The Observable is typed Object, so Gson yields a LinkedTreeMap for the reply, and its
        // AssessmentActivityResult entry is a String. Example: for "A=1&EntryKey=xyz&B=2", the
        // text between "EntryKey=" and the next '&' is xyz.
        String response = (String) ((LinkedTreeMap) result).get("AssessmentActivityResult");
        // the entry key is the value between "EntryKey=" and the next '&'
        String entryKey = response.substring(response.indexOf("EntryKey=") + "EntryKey=".length(), response.indexOf('&', response.indexOf("EntryKey=")));

        int applicationIdFromPref = assessmentData.getApplicationIDForQuiz();

        SetUpSessionRequest request = new SetUpSessionRequest(entryKey, applicationIdFromPref);
        final MutableLiveData<Resource<QuizApiResponse>> target = (MutableLiveData<Resource<QuizApiResponse>>) quizResponse;
        Observable<JsonObject> setUpSessionObs = quizApi.setUpSession(baseUrl, request);
        // An error at any step goes straight to the captured LiveData, so the caller sees the
        // first failure and later steps never run.
        Disposable disposable = setUpSessionObs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                            // Same staleness check as the first step: a replaced chain stops
                            // before the quiz-data request.
                            if (quizResponse == target) {
                                callQuizApi(URLHelper.getQuizDataURL(), jsonObject, assessmentData);
                            }
                        },
                        error -> target.setValue(
                                getErrorValue(error)
                        ));

        compositeDisposable.add(disposable);
    }

    private void callQuizApi(String baseUrl, JsonObject jsonObject, AssessmentDataForAnAttempt assessmentData) {
        // A null set-up reply records a Crashlytics key and posts a generic error instead of
        // building a request.
        if (jsonObject == null) {
            FirebaseCrashlytics.getInstance().setCustomKey("callQuizApi error", "NetworkErrorReceived");
            ((MutableLiveData<Resource<QuizApiResponse>>) quizResponse).setValue(Resource.error("Error while getting quiz data", null));
            return;
        }

        //save session key of quiz in shared pref
        if (jsonObject.has("SessionKey")) {
            // Saved before the request is built, so completeQuiz can read this key even if the
            // quiz-data call then fails.
            SharedPrefsUtils.saveInSharedPrefs(FRApp.getApp(), "FR_2.0_QUIZ_SESSION_KEY", jsonObject.get("SessionKey").getAsString());
        }

        // Re-read from the assessment data that getQuizData received, which is carried through
        // each step of the chain.
        PostStudyQuiz postStudyQuiz = assessmentData.getFocusedReview().getPostStudyQuiz();
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("AccommodationFactor", 1);
        requestBody.addProperty("ApplicationID", 8);
        requestBody.addProperty("AssessmentID", postStudyQuiz.getAssessmentID());
        requestBody.addProperty("AuthorizationID", assessmentData.getAuthorizationID());
        requestBody.addProperty("BatchID", postStudyQuiz.getBatchID());
        requestBody.addProperty("BookletID", postStudyQuiz.getBookletID());
        requestBody.addProperty("FromClose", false);
        requestBody.addProperty("HasQuiz", true);
        // Each of the four flags copies the set-up reply's value when present and otherwise
        // defaults to false, so the body always carries all four.
        if (jsonObject.has("IsAnswerKey")) {
            requestBody.addProperty("IsAnswerKey", jsonObject.get("IsAnswerKey").getAsBoolean());
        } else {
            requestBody.addProperty("IsAnswerKey", false);
        }
        if (jsonObject.has("IsDemo")) {
            requestBody.addProperty("IsDemo", jsonObject.get("IsDemo").getAsBoolean());
        } else {
            requestBody.addProperty("IsDemo", false);
        }
        if (jsonObject.has("IsScoringEnabled")) {
            requestBody.addProperty("IsScoringEnabled", jsonObject.get("IsScoringEnabled").getAsBoolean());
        } else {
            requestBody.addProperty("IsScoringEnabled", false);
        }
        if (jsonObject.has("IsSecured")) {
            requestBody.addProperty("IsSecured", jsonObject.get("IsSecured").getAsBoolean());
        } else {
            requestBody.addProperty("IsSecured", false);
        }
        requestBody.addProperty("ParentTestAttemptID", postStudyQuiz.getParentTestAttemptID());
        // These optional fields are left out entirely when the set-up reply lacks them, rather
        // than given a default.
        if (jsonObject.has("ScrambleID")) {
            requestBody.addProperty("ScrambleID", jsonObject.get("ScrambleID").getAsInt());
        }
        if (jsonObject.has("SectionID")) {
            requestBody.addProperty("SectionID", jsonObject.get("SectionID").getAsInt());
        }
        if (jsonObject.has("SessionKey")) {
            requestBody.addProperty("SessionKey", jsonObject.get("SessionKey").getAsString());
        }
        if (jsonObject.has("TestAttemptID")) {
            requestBody.addProperty("TestAttemptID", jsonObject.get("TestAttemptID").getAsInt());
        }

        // Only this last step posts success. Its errors, like those of the earlier steps, go to
        // the captured LiveData.
        final MutableLiveData<Resource<QuizApiResponse>> target = (MutableLiveData<Resource<QuizApiResponse>>) quizResponse;
        Observable<QuizApiResponse> obs = quizApi.getQuizData(baseUrl, requestBody);
        Disposable disposable = obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> target.setValue(Resource.success(result)),
                        error -> target.setValue(
                                getErrorValue(error)
                        )
                );

        compositeDisposable.add(disposable);
    }
}
