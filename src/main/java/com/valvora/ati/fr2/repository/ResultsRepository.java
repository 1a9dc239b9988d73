/*
 * Supplies assessment results to the UI. getAssessmentResult builds a NetworkBoundResource that
 * reads the stored ResultSummary for one test attempt, asks ResultsApi for fresh data when the
 * device is online, and writes any summary it receives into ResultsDao. The two PDF methods pass
 * their arguments straight to ResultsApi and return its Single unchanged, without subscribing.
 * Both fields are filled by the DI component in the constructor.
 */
package com.valvora.ati.fr2.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.dao.ResultsDao;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFReportResponse;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFScoreExplanation;
import com.valvora.ati.fr2.data.model.api.results.GetAssessmentResponse;
import com.valvora.ati.fr2.data.model.api.results.ResultSummary;
import com.valvora.ati.fr2.data.remote.ResultsApi;
import com.valvora.ati.fr2.helpers.NetworkBoundResource;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;

import io.reactivex.Single;

import javax.inject.Inject;

import retrofit2.Call;

public class ResultsRepository extends BaseRepository {

    @Inject
    ResultsApi resultsApi;
    @Inject
    ResultsDao resultsDao;

    public ResultsRepository() {
        // Injection happens here rather than through constructor parameters, so a plain new
        // ResultsRepository() gets its resultsApi and resultsDao; without this call the methods
        // below would work on null fields.
        FRApp.getApp().getDiComponent().inject(this);
    }

    public LiveData<Resource<ResultSummary>> getAssessmentResult(String URL, String sessionKey, int testAttemptID, Context context) {
        return new NetworkBoundResource<ResultSummary, GetAssessmentResponse>() {

            @Override
            protected boolean shouldFetch(ResultSummary data) {
                // The cached summary passed in is ignored: the decision rests only on
                // connectivity, so while online a fetch is requested whatever is already stored.
                return CommonUtils.isNetworkConnected(context);
            }

            @Override
            protected void saveCallResult(GetAssessmentResponse item) {
                // Each link of the response chain may be null; a response without a summary is
                // dropped and the stored row is left as it was.
                if (item != null && item.getAssessmentResult() != null && item.getAssessmentResult().getResultSummary() != null) {
                    resultsDao.insertResult(item.getAssessmentResult().getResultSummary());
                }
            }

            @Override
            protected LiveData<ResultSummary> loadFromDb() {
                // Reads by testAttemptID, the same id sent in the request below.
                return resultsDao.getResult(testAttemptID);
            }

            @Override
            protected Call<GetAssessmentResponse> createCall() {
                return resultsApi.getAssessmentResult(URL, sessionKey, 1, testAttemptID);
            }

        }.getAsLiveData();
    }

    public Single<DownloadPDFReportResponse> downloadPDFReport(String url, String sessionKey, int testAttemptID, int reportId) {
        return resultsApi.downloadPDFReport(url, sessionKey, testAttemptID, reportId);
    }

    public Single<DownloadPDFScoreExplanation> downloadScoreExplanation(String url, String sessionKey, int testAttemptID, int sectionId, int rationaleId, int questionId) {
        return resultsApi.downloadScoreExplanation(url, sessionKey, testAttemptID, sectionId, rationaleId, questionId);
    }

}
