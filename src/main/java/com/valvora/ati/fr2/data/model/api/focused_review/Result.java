/*
 * Holds one focused-review result record that Gson fills from a JSON object, with each field bound
 * to the key named in its @SerializedName, plus plain getters and setters to read or overwrite the
 * values afterwards. The class is Serializable, so a record can be passed on as a whole. It orders
 * itself by booklet ID through compareTo, so a list of results can be sorted with List.sort or
 * Collections.sort without a separate comparator.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Primitive fields keep their Java defaults (0, 0.0 or false) when the JSON lacks a key, so a
 * caller cannot tell a missing value from a real zero or false. Java serialization also writes
 * focusedReview and the Object fields, so whatever they hold must itself be serializable, or
 * writeObject throws NotSerializableException.
 */
public class Result implements Serializable, Comparable<Result> {

    @SerializedName("BookletID")
    @Expose
    private int bookletID;

    @SerializedName("CompletionDate")
    @Expose
    private String completionDate;

    @SerializedName("FocusedReview")
    @Expose
    private FocusedReview focusedReview;

    /**
     * Typed as Object, so Gson stores whatever JSON value arrives: a String, a Double for any
     * number, a Boolean, a map for an object, a list for an array, or null. Callers must check the
     * runtime type before casting.
     */
    @SerializedName("FocusedReviewLastAccessed")
    @Expose
    private Object focusedReviewLastAccessed;

    /**
     * Also an Object, so the same runtime-type check applies before using it as text.
     */
    @SerializedName("FocusedReviewName")
    @Expose
    private Object focusedReviewName;

    @SerializedName("FocusedReviewTimeSpent")
    @Expose
    private long focusedReviewTimeSpent;

    @SerializedName("HasQuiz")
    @Expose
    private boolean hasQuiz;

    @SerializedName("HideTEAS")
    @Expose
    private boolean hideTEAS;

    @SerializedName("InstitutionID")
    @Expose
    private int institutionID;

    @SerializedName("QuizID")
    @Expose
    private int quizID;

    @SerializedName("RemediationResourceTypeID")
    @Expose
    private int remediationResourceTypeID;

    @SerializedName("ResultsAvailable")
    @Expose
    private boolean resultsAvailable;

    @SerializedName("Score")
    @Expose
    private double score;

    @SerializedName("UseAdjustmentTable")
    @Expose
    private boolean useAdjustmentTable;

    @SerializedName("WithFocusedReview")
    @Expose
    private boolean withFocusedReview;

    public int getBookletID() {
        return bookletID;
    }

    public void setBookletID(int bookletID) {
        this.bookletID = bookletID;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String completionDate) {
        this.completionDate = completionDate;
    }

    public FocusedReview getFocusedReview() {
        return focusedReview;
    }

    public void setFocusedReview(FocusedReview focusedReview) {
        this.focusedReview = focusedReview;
    }

    public Object getFocusedReviewLastAccessed() {
        return focusedReviewLastAccessed;
    }

    public void setFocusedReviewLastAccessed(Object focusedReviewLastAccessed) {
        this.focusedReviewLastAccessed = focusedReviewLastAccessed;
    }

    public Object getFocusedReviewName() {
        return focusedReviewName;
    }

    public void setFocusedReviewName(Object focusedReviewName) {
        this.focusedReviewName = focusedReviewName;
    }

    public long getFocusedReviewTimeSpent() {
        return focusedReviewTimeSpent;
    }

    public void setFocusedReviewTimeSpent(long focusedReviewTimeSpent) {
        this.focusedReviewTimeSpent = focusedReviewTimeSpent;
    }

    public boolean getHasQuiz() {
        return hasQuiz;
    }

    public void setHasQuiz(boolean hasQuiz) {
        this.hasQuiz = hasQuiz;
    }

    public boolean getHideTEAS() {
        return hideTEAS;
    }

    public void setHideTEAS(boolean hideTEAS) {
        this.hideTEAS = hideTEAS;
    }

    public int getInstitutionID() {
        return institutionID;
    }

    public void setInstitutionID(int institutionID) {
        this.institutionID = institutionID;
    }

    public int getQuizID() {
        return quizID;
    }

    public void setQuizID(int quizID) {
        this.quizID = quizID;
    }

    public int getRemediationResourceTypeID() {
        return remediationResourceTypeID;
    }

    public void setRemediationResourceTypeID(int remediationResourceTypeID) {
        this.remediationResourceTypeID = remediationResourceTypeID;
    }

    public boolean getResultsAvailable() {
        return resultsAvailable;
    }

    public void setResultsAvailable(boolean resultsAvailable) {
        this.resultsAvailable = resultsAvailable;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public boolean getUseAdjustmentTable() {
        return useAdjustmentTable;
    }

    public void setUseAdjustmentTable(boolean useAdjustmentTable) {
        this.useAdjustmentTable = useAdjustmentTable;
    }

    public boolean getWithFocusedReview() {
        return withFocusedReview;
    }

    public void setWithFocusedReview(boolean withFocusedReview) {
        this.withFocusedReview = withFocusedReview;
    }

    @Override
    public int compareTo(Result result) {
        // Sorts ascending by booklet ID: a result with ID 3 compared with one with ID 7 returns a
        // negative value. Integer.compare cannot overflow the way subtracting two IDs can. Results
        // with the same ID compare as 0, so a TreeSet keeps only one of them. A null argument
        // throws NullPointerException.
        return Integer.compare(this.bookletID, result.getBookletID());
    }
}
