/*
 * Gson model for the reply sent back after a quiz answer: a Summary of the scored answer, a list
 * of per-choice Detail entries, an assessment status code, a stopped flag and a
 * UserSessionStatusDetail. Gson fills each field by its serialized name, and the accessors pass
 * values through unchanged.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response;

import com.valvora.ati.fr2.data.model.api.quiz.quiz_response.UserSessionStatusDetail;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuizAnswerResponse {
    @SerializedName("Summary")
    @Expose
    private Summary summary;
    /**
     * Stays null rather than empty when the reply has no "Details" key, so callers must check for
     * null before iterating. The getter returns this same list, so changes made through it alter
     * this object.
     */
    @SerializedName("Details")
    @Expose
    private List<Detail> details = null;
    @SerializedName("AssessmentStatus")
    @Expose
    private Integer assessmentStatus;
    @SerializedName("IsAssessmentStopped")
    @Expose
    private Boolean isAssessmentStopped;
    @SerializedName("UserSessionStatusDetail")
    @Expose
    private UserSessionStatusDetail userSessionStatusDetail;

    public Summary getSummary() {
        return summary;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }

    public Integer getAssessmentStatus() {
        return assessmentStatus;
    }

    public void setAssessmentStatus(Integer assessmentStatus) {
        this.assessmentStatus = assessmentStatus;
    }

    public Boolean getIsAssessmentStopped() {
        return isAssessmentStopped;
    }

    public void setIsAssessmentStopped(Boolean isAssessmentStopped) {
        this.isAssessmentStopped = isAssessmentStopped;
    }

    public UserSessionStatusDetail getUserSessionStatusDetail() {
        return userSessionStatusDetail;
    }

    public void setUserSessionStatusDetail(UserSessionStatusDetail userSessionStatusDetail) {
        this.userSessionStatusDetail = userSessionStatusDetail;
    }
}
