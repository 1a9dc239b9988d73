/*
 * Gson envelope whose single field unwraps the GetAssessmentResultsResult object into a
 * GetAssessmentResult.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetAssessmentResponse {

    @SerializedName("GetAssessmentResultsResult")
    @Expose
    private GetAssessmentResult assessmentResult;

    public GetAssessmentResult getAssessmentResult() {
        return assessmentResult;
    }

    public void setAssessmentResult(GetAssessmentResult assessmentResult) {
        this.assessmentResult = assessmentResult;
    }
}
