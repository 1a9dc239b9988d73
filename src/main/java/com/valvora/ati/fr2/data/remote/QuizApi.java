/*
 * Declares the quiz session calls: session setup, status sync and update, test-attempt sync,
 * fetching quiz data and watermark images, submitting answers, completing or stopping a quiz, and
 * posting assessment activity. Every method takes its full URL from the caller and returns an
 * Observable, which with Retrofit's RxJava adapter emits the one reply and completes, or signals
 * an error.
 */
package com.valvora.ati.fr2.data.remote;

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
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface QuizApi {
    @POST
    Observable<JsonObject> setUpSession(@Url String endPointUrl, @Body SetUpSessionRequest setUpSessionRequest);

    /**
     * Posts the same SyncStatusRequest type as syncQuizStatus but expects a
     * CreateUserSessionDetailResponse in return.
     */
    @POST
    Observable<CreateUserSessionDetailResponse> createUserSessionDetail(@Url String endPointUrl, @Body SyncStatusRequest syncRequest);

    @POST
    Observable<SyncTestAttemptResponse> syncTestAttempt(@Url String endPointUrl, @Body SyncTestAttemptRequest syncTestAttemptRequest);

    /**
     * The reply must be a JSON array of strings to map into String[].
     */
    @GET
    Observable<String[]> getWatermarkImages(@Url String endPointUrl);

    /**
     * Takes a raw Gson JsonObject as the body, so the request shape is not checked at compile
     * time; whatever keys the caller adds are sent.
     */
    @POST
    Observable<QuizApiResponse> getQuizData(@Url String endPointUrl, @Body JsonObject jsonObject);

    @POST
    Observable<Boolean> completeQuiz(@Url String endPointUrl, @Body SubmitQuizCompleteRequest submitQuizCompleteRequest);

    @POST
    Observable<QuizAnswerResponse> submitQuizAnswer(@Url String endPointUrl, @Body SubmitAnswerRequest answerRequest);

    @POST
    Observable<String> stopQuiz(@Url String endPointUrl, @Body StopQuizRequest stopQuizRequest);

    @POST
    Observable<SyncStatusResponse> syncQuizStatus(@Url String endPointUrl, @Body SyncStatusRequest stIdRequest);

    @POST
    Observable<UserSessionStatusDetail> updateQuizStatus(@Url String endPointUrl, @Body UpdateStatusRequest updateStatusRequest);

    /**
     * Typed as Object, so Gson yields maps, lists, strings, doubles or booleans rather than a
     * model class.
     */
    @POST
    Observable<Object> assessmentActivity(@Url String endPointUrl, @Body AssessmentActivityRequest assessmentActivityRequest);
}
