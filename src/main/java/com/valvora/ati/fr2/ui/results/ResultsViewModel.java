/*
 * Holds one assessment result as LiveData and exposes the PDF report and score explanation
 * downloads as RxJava Singles, each delegated to ResultsRepository with its endpoint taken from
 * URLHelper. getResultLiveData returns null until getAssessmentResult has run once.
 */
package com.valvora.ati.fr2.ui.results;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.results.DownloadPDFReportResponse;
import com.valvora.ati.fr2.data.model.api.results.DownloadPDFScoreExplanation;
import com.valvora.ati.fr2.data.model.api.results.ResultSummary;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.ResultsRepository;

import io.reactivex.Single;

import javax.inject.Inject;

public class ResultsViewModel extends AndroidViewModel {

    private ResultsRepository resultsRepository;
    private LiveData<Resource<ResultSummary>> resultLiveData;
    /**
     * Starts at zero and is only stored here for the caller; downloadScoreExplanation does not
     * read it, because it takes its template ID as an argument.
     */
    private int reportTemplateExplID;

    @Inject
    ResultsViewModel(ResultsRepository resultsRepository, Application application) {
        super(application);
        this.resultsRepository = resultsRepository;
    }

    // Keeps the current result when reuse is allowed and it already holds this booklet successfully
    void getAssessmentResult(String studentExternalID, int bookletID, boolean useCache) {
        // All five checks must hold for reuse: a successful cached result for booklet 5 is kept
        // when booklet 5 is requested again, but booklet 6, a failed or loading result, or
        // useCache false starts a new fetch.
        if(useCache && resultLiveData != null && resultLiveData.getValue() != null &&
                resultLiveData.getValue().status == Resource.Status.SUCCESS &&
                resultLiveData.getValue().data != null && resultLiveData.getValue().data.getBookletID() == bookletID) {
            return;
        }
        // A cache miss replaces the LiveData object itself, so anything observing the previous one
        // must read getResultLiveData again and observe the new instance.
        resultLiveData = resultsRepository.getAssessmentResult(URLHelper.getAssessmentResultURL(), studentExternalID, bookletID, getApplication());
    }

    LiveData<Resource<ResultSummary>> getResultLiveData() {
        return resultLiveData;
    }

    public int getReportTemplateExplID() {
        return reportTemplateExplID;
    }

    public void setReportTemplateExplID(int reportTemplateExplID) {
        this.reportTemplateExplID = reportTemplateExplID;
    }
    public Single<DownloadPDFReportResponse> downloadPDFReport(String studentExternalID,
                                                          int bookletID, int contentAreaID) {
        return resultsRepository.downloadPDFReport(URLHelper.getDownloadPDFReportURL(), studentExternalID, bookletID, contentAreaID);
    }
    public Single<DownloadPDFScoreExplanation> downloadScoreExplanation(String studExtID, int bookID, int contAreaID, int BookTestAttemptID, int reportTempExplID) {
        return resultsRepository.downloadScoreExplanation(URLHelper.getDownloadScoreExplanationURL(), studExtID, bookID, contAreaID, BookTestAttemptID, reportTempExplID);
    }
}
