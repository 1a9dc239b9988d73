/*
 * Holds one test section as Gson reads it, with each annotated field bound to a capitalized JSON
 * key. Gson parses AssessmentQuestions into a list of AssessmentQuestion elements using the
 * field's generic type. A key that is absent leaves its field null, including the question list,
 * which is explicitly initialized to null.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestSection {

    @SerializedName("ID")
    @Expose
    private Integer iD;
    @SerializedName("AssessmentID")
    @Expose
    private Integer assessmentID;
    @SerializedName("TimeLimit")
    @Expose
    private Integer timeLimit;
    @SerializedName("PauseTimeLimit")
    @Expose
    private Integer pauseTimeLimit;
    @SerializedName("QuestionCount")
    @Expose
    private Integer questionCount;
    @SerializedName("SectionName")
    @Expose
    private String sectionName;
    /**
     * SequenceNumber is Object, so a numeric value arrives as a Double, for example 3 as 3.0.
     * Sorting sections by it needs a cast to Number first.
     */
    @SerializedName("SequenceNumber")
    @Expose
    private Object sequenceNumber;
    @SerializedName("AssessmentQuestions")
    @Expose
    private List<AssessmentQuestion> assessmentQuestions = null;

    public Integer getID() {
        return iD;
    }

    public void setID(Integer iD) {
        this.iD = iD;
    }

    public Integer getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(Integer assessmentID) {
        this.assessmentID = assessmentID;
    }

    public Integer getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }

    public Integer getPauseTimeLimit() {
        return pauseTimeLimit;
    }

    public void setPauseTimeLimit(Integer pauseTimeLimit) {
        this.pauseTimeLimit = pauseTimeLimit;
    }

    public Integer getQuestionCount() {
        return questionCount;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Object getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Object sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes questions
     * changes this section. The list is null when the key was absent, so check for null before
     * iterating.
     */
    public List<AssessmentQuestion> getAssessmentQuestions() {
        return assessmentQuestions;
    }

    public void setAssessmentQuestions(List<AssessmentQuestion> assessmentQuestions) {
        this.assessmentQuestions = assessmentQuestions;
    }

}
