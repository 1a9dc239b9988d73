/*
 * Gson model of an assessment result, with typed fields for the ResultSummary and the per-section
 * SectionScoreSummary list, and untyped fields for exemplar, outcome and review-topic data.
 * Accessors only get or set fields.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAssessmentResult {

    @SerializedName("ExemplarsSummary")
    @Expose
    private List<Object> exemplarsSummary = null;

    @SerializedName("ExemplarsTypeSummary")
    @Expose
    private List<Object> exemplarsTypeSummary = null;

    @SerializedName("OutcomesSummary")
    @Expose
    private List<Object> outcomesSummary = null;

    @SerializedName("OutcomesTypeSummary")
    @Expose
    private List<Object> outcomesTypeSummary = null;

    @SerializedName("ReviewTopics")
    @Expose
    private Object reviewTopics;

    @SerializedName("ResultSummary")
    @Expose
    private ResultSummary resultSummary;

    @SerializedName("SectionScoreSummary")
    @Expose
    private List<SectionScoreSummary> sectionScoreSummary = null;

    public List<Object> getExemplarsSummary() {
        return exemplarsSummary;
    }

    public void setExemplarsSummary(List<Object> exemplarsSummary) {
        this.exemplarsSummary = exemplarsSummary;
    }

    public List<Object> getExemplarsTypeSummary() {
        return exemplarsTypeSummary;
    }

    public void setExemplarsTypeSummary(List<Object> exemplarsTypeSummary) {
        this.exemplarsTypeSummary = exemplarsTypeSummary;
    }

    public List<Object> getOutcomesSummary() {
        return outcomesSummary;
    }

    public void setOutcomesSummary(List<Object> outcomesSummary) {
        this.outcomesSummary = outcomesSummary;
    }

    public List<Object> getOutcomesTypeSummary() {
        return outcomesTypeSummary;
    }

    public void setOutcomesTypeSummary(List<Object> outcomesTypeSummary) {
        this.outcomesTypeSummary = outcomesTypeSummary;
    }

    public ResultSummary getResultSummary() {
        return resultSummary;
    }

    public void setResultSummary(ResultSummary resultSummary) {
        this.resultSummary = resultSummary;
    }

    public Object getReviewTopics() {
        return reviewTopics;
    }

    public void setReviewTopics(Object reviewTopics) {
        this.reviewTopics = reviewTopics;
    }

    public List<SectionScoreSummary> getSectionScoreSummary() {
        return sectionScoreSummary;
    }

    public void setSectionScoreSummary(List<SectionScoreSummary> sectionScoreSummary) {
        this.sectionScoreSummary = sectionScoreSummary;
    }
}
