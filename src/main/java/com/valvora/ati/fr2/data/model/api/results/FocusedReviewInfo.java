/*
 * Gson model for one focused-review item: a name, type, counter and path as strings, learning unit
 * and question ids, and a PDF flag. Each field takes the JSON value under the key in its
 * annotation. The getters and setters only read or replace fields and do no validation.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FocusedReviewInfo {

    @SerializedName("Counter")
    @Expose
    private String counter;

    @SerializedName("FocusedReviewName")
    @Expose
    private String focusedReviewName;

    @SerializedName("FocusedReviewType")
    @Expose
    private String focusedReviewType;

    @SerializedName("LearningUnitID")
    @Expose
    private int learningUnitID;

    @SerializedName("Path")
    @Expose
    private String path;

    @SerializedName("QuestionID")
    @Expose
    private int questionID;

    @SerializedName("hasPDF")
    @Expose
    private boolean hasPDF;

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getFocusedReviewName() {
        return focusedReviewName;
    }

    public void setFocusedReviewName(String focusedReviewName) {
        this.focusedReviewName = focusedReviewName;
    }

    public String getFocusedReviewType() {
        return focusedReviewType;
    }

    public void setFocusedReviewType(String focusedReviewType) {
        this.focusedReviewType = focusedReviewType;
    }

    public int getLearningUnitID() {
        return learningUnitID;
    }

    public void setLearningUnitID(int learningUnitID) {
        this.learningUnitID = learningUnitID;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public boolean getHasPDF() {
        return hasPDF;
    }

    public void setHasPDF(boolean hasPDF) {
        this.hasPDF = hasPDF;
    }

}
