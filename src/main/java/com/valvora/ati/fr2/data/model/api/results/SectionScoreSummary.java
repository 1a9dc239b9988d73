/*
 * Holds one scored section of a results payload as Gson maps it. Each field takes the JSON value
 * under the key in its SerializedName annotation, and the getters and setters only read and write
 * those fields without computing anything. Gson matches keys case-sensitively, so a field can be
 * renamed freely as long as its annotation string keeps the exact key. Expose takes effect only
 * when the Gson instance is built with excludeFieldsWithoutExposeAnnotation; otherwise the fields
 * are mapped regardless. A key missing from the JSON leaves a primitive field at 0 or false and a
 * reference field at null.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SectionScoreSummary {

    @SerializedName("AssessmentID")
    @Expose
    private int assessmentID;
    /**
     * Typed as Object, so Gson builds whatever JSON value arrives: a String, a Double for any
     * number, a map for an object or a list for an array. Callers must check the runtime type
     * before casting.
     */
    @SerializedName("AssessmentName")
    @Expose
    private Object assessmentName;
    @SerializedName("AssessmentStyleID")
    @Expose
    private int assessmentStyleID;
    @SerializedName("AssessmentType")
    @Expose
    private int assessmentType;
    @SerializedName("BatchID")
    @Expose
    private int batchID;
    /**
     * Correct and Total are kept as sent. Percentage is not computed from them here, so the three
     * values can disagree if the payload does.
     */
    @SerializedName("Correct")
    @Expose
    private int correct;
    @SerializedName("DisplayScores")
    @Expose
    private boolean displayScores;
    /**
     * Starts null and stays null when the key is absent, so callers need a null check rather than
     * relying on an empty list.
     */
    @SerializedName("FocusReviewTopics")
    @Expose
    private List<FocusReviewTopic> focusReviewTopics = null;
    @SerializedName("IsRootSection")
    @Expose
    private boolean isRootSection;
    @SerializedName("Level")
    @Expose
    private int level;
    @SerializedName("MeanNational")
    @Expose
    private double meanNational;
    @SerializedName("MeanProgram")
    @Expose
    private double meanProgram;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Order")
    @Expose
    private int order;
    /**
     * Object-typed like assessmentName, so a JSON null, a number or a string can land here. A
     * number arrives as a Double, so 12 reads back as 12.0 and not as an Integer.
     */
    @SerializedName("ParentSectionID")
    @Expose
    private Object parentSectionID;
    @SerializedName("Percentage")
    @Expose
    private double percentage;
    @SerializedName("PercentileNational")
    @Expose
    private int percentileNational;
    @SerializedName("PercentileProgram")
    @Expose
    private int percentileProgram;
    @SerializedName("SectionID")
    @Expose
    private int sectionID;
    @SerializedName("TestAttemptID")
    @Expose
    private int testAttemptID;
    @SerializedName("TopLevelID")
    @Expose
    private int topLevelID;
    @SerializedName("Total")
    @Expose
    private int total;
    @SerializedName("UserID")
    @Expose
    private int userID;

    public int getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(int assessmentID) {
        this.assessmentID = assessmentID;
    }

    public Object getAssessmentName() {
        return assessmentName;
    }

    public void setAssessmentName(Object assessmentName) {
        this.assessmentName = assessmentName;
    }

    public int getAssessmentStyleID() {
        return assessmentStyleID;
    }

    public void setAssessmentStyleID(int assessmentStyleID) {
        this.assessmentStyleID = assessmentStyleID;
    }

    public int getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(int assessmentType) {
        this.assessmentType = assessmentType;
    }

    public int getBatchID() {
        return batchID;
    }

    public void setBatchID(int batchID) {
        this.batchID = batchID;
    }

    public int getCorrect() {
        return correct;
    }

    public void setCorrect(int correct) {
        this.correct = correct;
    }

    /**
     * Named get rather than is. Gson does not care, because it reads and writes the field directly
     * rather than through accessors.
     */
    public boolean getDisplayScores() {
        return displayScores;
    }

    public void setDisplayScores(boolean displayScores) {
        this.displayScores = displayScores;
    }

    public List<FocusReviewTopic> getFocusReviewTopics() {
        return focusReviewTopics;
    }

    public void setFocusReviewTopics(List<FocusReviewTopic> focusReviewTopics) {
        this.focusReviewTopics = focusReviewTopics;
    }

    /**
     * Returns the IsRootSection flag as stored; nothing here checks it against parentSectionID or
     * level.
     */
    public boolean getIsRootSection() {
        return isRootSection;
    }

    public void setIsRootSection(boolean isRootSection) {
        this.isRootSection = isRootSection;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getMeanNational() {
        return meanNational;
    }

    public void setMeanNational(double meanNational) {
        this.meanNational = meanNational;
    }

    public double getMeanProgram() {
        return meanProgram;
    }

    public void setMeanProgram(double meanProgram) {
        this.meanProgram = meanProgram;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Object getParentSectionID() {
        return parentSectionID;
    }

    public void setParentSectionID(Object parentSectionID) {
        this.parentSectionID = parentSectionID;
    }

    /**
     * Returned as the raw double from the payload, with no rounding or scaling applied.
     */
    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public int getPercentileNational() {
        return percentileNational;
    }

    public void setPercentileNational(int percentileNational) {
        this.percentileNational = percentileNational;
    }

    public int getPercentileProgram() {
        return percentileProgram;
    }

    public void setPercentileProgram(int percentileProgram) {
        this.percentileProgram = percentileProgram;
    }

    public int getSectionID() {
        return sectionID;
    }

    public void setSectionID(int sectionID) {
        this.sectionID = sectionID;
    }

    public int getTestAttemptID() {
        return testAttemptID;
    }

    public void setTestAttemptID(int testAttemptID) {
        this.testAttemptID = testAttemptID;
    }

    public int getTopLevelID() {
        return topLevelID;
    }

    public void setTopLevelID(int topLevelID) {
        this.topLevelID = topLevelID;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
