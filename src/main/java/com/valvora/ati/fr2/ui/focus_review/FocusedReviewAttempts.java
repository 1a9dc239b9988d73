/*
 * Mutable holder for one assessment attempt: its name, authorization ID and list of API results,
 * filled through setters and read by the list adapter.
 */
package com.valvora.ati.fr2.ui.focus_review;

import com.valvora.ati.fr2.data.model.api.focused_review.Result;

import java.util.ArrayList;
import java.util.List;

public class FocusedReviewAttempts {
    private String assessmentName;
    private String authorizationID;
    /**
     * Starts as an empty list, so getResults returns a non-null list until setResults replaces it.
     */
    private List<Result> results = new ArrayList<>();

    public String getAssessmentName() {
        return assessmentName;
    }

    public List<Result> getResults() {
        return results;
    }

    public String getAuthorizationID() {
        return authorizationID;
    }

    public void setAuthorizationID(String authorizationID) {
        this.authorizationID = authorizationID;
    }


    public void setAssessmentName(String assessmentName) {
        this.assessmentName = assessmentName;
    }

    public void setResults(List<Result> results) {
        this.results = results;
    }
}
