/*
 * Retrofit GET for the learning loop item list at a URL the caller gives; the authorizationId
 * argument is sent as the SessionKey query parameter, and the Single emits the parsed reply or an
 * error.
 */
package com.valvora.ati.fr2.data.remote;

import com.valvora.ati.fr2.data.model.api.focused_review.LearningLoopItemsResponse;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AssessmentsListApi {
    @GET
    Single<LearningLoopItemsResponse> getAssessmentList(@Url String endPointUrl, @Query("SessionKey") String authorizationId,
                                                        @Query("ApplicationID") int applicationId, @Query("Stage") int stage);
}
