/*
 * Gives the review screens their study materials and the remediation and open-page calls behind
 * them. getReviewDetails builds a NetworkBoundResource that loads stored study materials for the
 * attempt and an optional post-study quiz, fetches from ReviewApi while online, and saves
 * non-empty results into ReviewDao. The sync, heartbeat and download methods wrap their arguments
 * in request objects, or pass them through, and return ReviewApi's Single without subscribing.
 * Both fields come from the DI component in the constructor.
 */
package com.valvora.ati.fr2.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.dao.ReviewDao;
import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.valvora.ati.fr2.data.model.api.review.GetOpenPageRemediationResponse;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResponse;
import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;
import com.valvora.ati.fr2.data.model.api.review.request.OpenPageActivityRequest;
import com.valvora.ati.fr2.data.model.api.review.request.OpenPageHeartbeatRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncOpenPageRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncRemediationSessionExtendedRequest;
import com.valvora.ati.fr2.data.model.api.review.request.SyncRemediationSessionRequest;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageActivityResponse;
import com.valvora.ati.fr2.data.model.api.review.sync_response.OpenPageHeartbeatResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncOpenPageResult;
import com.valvora.ati.fr2.data.model.api.review.sync_response.SyncRemediationSessionResponse;
import com.valvora.ati.fr2.data.remote.ReviewApi;
import com.valvora.ati.fr2.helpers.NetworkBoundResource;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;
import com.google.gson.Gson;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ReviewRepository extends BaseRepository {

    @Inject
    ReviewApi reviewApi;
    @Inject
    ReviewDao reviewDao;

    public ReviewRepository() {
        // Without this injection reviewApi and reviewDao would stay null for every method below.
        FRApp.getApp().getDiComponent().inject(this);
    }

    public LiveData<Resource<List<GetStudyMaterialsResult>>> getReviewDetails(String URL, String sessionKey, int testAttemptID, Context context, int postStudyQuizID) {

        return new NetworkBoundResource<List<GetStudyMaterialsResult>, GetStudyMaterialsResponse>() {

            @Override
            protected boolean shouldFetch(List<GetStudyMaterialsResult> data) {
                // The cached list is ignored; while online a fetch is requested regardless of what
                // is stored.
                return CommonUtils.isNetworkConnected(context);
            }

            @Override
            protected void saveCallResult(GetStudyMaterialsResponse item) {
                if (item != null) {
                    // A null or empty result list is never written, so a response with no
                    // materials leaves previously stored rows untouched.
                    if (item != null && item.getStudyMaterialsResult() != null && item.getStudyMaterialsResult().size() > 0) {
                        reviewDao.insertReviewData(item.getStudyMaterialsResult());
                    }
                }
            }

            @Override
            protected LiveData<List<GetStudyMaterialsResult>> loadFromDb() {
                // testAttemptID is always queried, and postStudyQuizID only when it is positive,
                // so zero or a negative value means no quiz; e.g. (1200, 0) queries [1200] and
                // (1200, 45) queries [1200, 45].
                List<Integer> postStudyQuizIds = new ArrayList<>();
                postStudyQuizIds.add(testAttemptID);
                if (postStudyQuizID > 0) {
                    postStudyQuizIds.add(postStudyQuizID);
                }
                return reviewDao.getReviewData(postStudyQuizIds);
            }

            @Override
            protected Call<GetStudyMaterialsResponse> createCall() {
                // The last argument is the current time in milliseconds, read when the call is
                // created, so it changes from one call to the next.
                return reviewApi.getStudyMaterials(URL, sessionKey, 1, testAttemptID, System.currentTimeMillis());
            }

        }.getAsLiveData();

    }

    public Single<SyncRemediationSessionResponse> syncRemediationSession(String url, int testAttemptID, long bypassCache, String sessionKey, long startTimestamp, Long openPageTestPlanID, Long openPageID) {
        // The basic request is sent only when both open-page ids are null; if either one is set,
        // the extended request is built instead.
        if (openPageID == null && openPageTestPlanID == null) {
            return reviewApi.syncRemediationSession(url, new SyncRemediationSessionRequest(testAttemptID, bypassCache, sessionKey, startTimestamp));
        } else {
            // Callers must pass both open-page ids or neither: if the branch is entered with one
            // of them null, unboxing it here throws NullPointerException before any request is
            // made.
            long openPageTestID = openPageTestPlanID;
            long openPageIDValue = openPageID;
            return reviewApi.syncRemediationSession(url, new SyncRemediationSessionExtendedRequest(testAttemptID, bypassCache, sessionKey, startTimestamp, openPageTestID, openPageIDValue));
        }
    }

    public Single<OpenPageHeartbeatResult> openPageHeartbeat(String url, int testAttemptID, long bypassCache, String sessionKey) {
        // Only wraps the three values in a request; no local state is read or changed.
        return reviewApi.openPageHeartbeat(url, new OpenPageHeartbeatRequest(testAttemptID, bypassCache, sessionKey));
    }

    public Single<SyncOpenPageResult> syncOpenPage(String url, int testAttemptID, String sessionKey, int pageActivityID, int pageID, String pageIdNumber) {
        return reviewApi.syncOpenPage(url, new SyncOpenPageRequest(testAttemptID, sessionKey, pageActivityID, pageID, pageIdNumber));
    }

    public Single<ResponseBody> downloadPDFTemplate(String url) {
        // Returns the raw ResponseBody, so decoding it and closing its stream are left to the
        // subscriber.
        return reviewApi.downloadPDFTemplate(url);

    }

    public Single<OpenPageActivityResponse> downloadOpenPageDetails(String url, OpenPageActivityRequest
        request) {
        return reviewApi.downloadOpenPageDetails(url, request);
    }

    public Single<GetOpenPageRemediationResponse> downloadOpenPageRemediation(String redirectToPageURL, String sessionKey, FocusedReviewData focusedReviewData, String intractivityID, String jwtToken) {
        // focusedReviewData is turned into a JSON string by a fresh Gson, and jwtToken is trimmed
        // of surrounding whitespace, so a null token throws NullPointerException here before the
        // request is created.
        return reviewApi.downloadOpenPageRemediation(redirectToPageURL, sessionKey, new Gson().toJson(focusedReviewData), intractivityID, jwtToken.trim());
    }
}
