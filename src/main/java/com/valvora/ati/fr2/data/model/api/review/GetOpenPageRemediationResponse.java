/*
 * Wraps a remediation response for Gson: a status string, the focused review payload under the
 * JSON key "data", and an id under "remediationId".
 */
package com.valvora.ati.fr2.data.model.api.review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetOpenPageRemediationResponse {
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("data")
    @Expose
    private FocusedReviewData focusedReviewData;
    /**
     * The JSON key ends in "Id" while the field ends in "ID"; only the annotation string has to
     * match the payload.
     */
    @SerializedName("remediationId")
    @Expose
    private String remediationID;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public FocusedReviewData getFocusedReviewData() {
        return focusedReviewData;
    }

    public void setFocusedReviewData(FocusedReviewData focusedReviewData) {
        this.focusedReviewData = focusedReviewData;
    }

    public String getRemediationID() {
        return remediationID;
    }

    public void setRemediationID(String remediationID) {
        this.remediationID = remediationID;
    }
}
