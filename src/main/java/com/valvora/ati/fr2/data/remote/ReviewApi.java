/*
 * Declares the review screens' network calls: open-page and remediation-session syncs, study
 * materials, open-page details and remediation content, a PDF template download and the open-page
 * heartbeat. The caller supplies each URL; most calls post one of the request classes as the body
 * and read one of the response classes.
 */
package com.valvora.ati.fr2.data.remote;

import com.valvora.ati.fr2.data.model.api.review.GetOpenPageRemediationResponse;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResponse;
import com.valvora.ati.fr2.data.model.api.review.request.OpenPageActivityRequest;
import com.valvora.ati.fr2.data.model.api.review.request.OpenPageHeartbeatRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncOpenPageRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncRemediationSessionExtendedRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncRemediationSessionRequest;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageActivityResponse;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageHeartbeatResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncOpenPageResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncRemediationSessionResponse;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ReviewApi {

    @POST
    Single<SyncOpenPageResult> syncOpenPage(@Url String endPointUrl, @Body SyncOpenPageRequest syncOpenPageRequest);

    /**
     * Overloaded with the next method on the body type; Java picks one at compile time from the
     * argument's declared type, and both return the same response class.
     */
    @POST
    Single<SyncRemediationSessionResponse> syncRemediationSession (@Url String endPointUrl, @Body SyncRemediationSessionRequest syncRemediationSessionRequest);

    @POST
    Single<SyncRemediationSessionResponse> syncRemediationSession (@Url String endPointUrl, @Body SyncRemediationSessionExtendedRequest syncRemediationSessionRequest);

    /**
     * The _ parameter takes a timestamp so each request has a distinct URL, which stops a
     * URL-keyed HTTP cache from answering with an earlier reply; the Call is sent only on execute
     * or enqueue.
     */
    @GET
    Call<GetStudyMaterialsResponse> getStudyMaterials(@Url String endPointUrl,
                                                      @Query("SessionKey") String sessionKey,
                                                      @Query("ApplicationID") int appId,
                                                      @Query("TestAttemptID") int testAttemptId,
                                                      @Query("_") long timestampInMillis);

    @POST
    Single<OpenPageActivityResponse> downloadOpenPageDetails(
            @Url String endPointUrl,
            @Body OpenPageActivityRequest openPageActivityRequest);

    /**
     * Sends the four fields form-encoded in the body rather than as JSON, with Retrofit encoding
     * each value.
     */
    @FormUrlEncoded
    @POST
    Single<GetOpenPageRemediationResponse> downloadOpenPageRemediation(
            @Url String endPointUrl,
            @Field("contextId") String contextId,
            @Field("remediationSections") String remediationSections,
            @Field("userId") String userId,
            @Field("signature") String signature);

    /**
     * Returns the raw body without conversion; it must be closed once read to free the connection.
     */
    @GET
    Single<ResponseBody> downloadPDFTemplate(@Url String endPointUrl);

    @POST
    Single<OpenPageHeartbeatResult> openPageHeartbeat(@Url String endPointUrl, @Body OpenPageHeartbeatRequest openPageHeartbeatRequest);

}
