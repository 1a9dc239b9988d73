/*
 * Fetches assessment results: a PDF report, a score explanation page and the assessment result,
 * each at a URL the caller gives, with the session key and application id sent as query
 * parameters.
 */
package com.valvora.ati.fr2.data.remote;

import com.valvora.ati.fr2.data.model.api.results.DownloadPDFReportResponse;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFScoreExplanation;
import com.valvora.ati.fr2.data.model.api.results.GetAssessmentResponse;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ResultsApi {

    @GET
    Single<DownloadPDFReportResponse> downloadPDFReport(@Url String endPointUrl, @Query("SessionKey") String sessionKey,
                       @Query("ApplicationID") int applicationId, @Query("BookletID") int bookletId);

    /**
     * The argument named bookletId is sent as PDFViewerID, and pageNumber keeps its lowercase key.
     */
    @GET
    Single<DownloadPDFScoreExplanation> downloadScoreExplanation(@Url String endPointUrl, @Query("SessionKey") String sessionKey,
                                                     @Query("ApplicationID") int applicationId, @Query("PDFViewerID") int bookletId,
                                                     @Query("pageNumber") int pageNumber, @Query("PDFViewerType") int PDFViewerType);

    /**
     * Returns a Call rather than a Single, so nothing is sent until the caller runs execute, which
     * blocks the calling thread, or enqueue.
     */
    @GET
    Call<GetAssessmentResponse> getAssessmentResult(@Url String endPointUrl,
                                                    @Query("SessionKey") String authorizationId,
                                                    @Query("ApplicationID") int applicationId,
                                                    @Query("TestAttemptID") int testAttemptId);

}
