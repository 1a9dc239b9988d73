/*
 * Holds one study material entry as Gson maps it, with nested focused review and review content.
 * Entries are ordered by their last-access string, so a sorted list puts entries with no access
 * string first.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetStudyMaterialsResult implements Comparable<GetStudyMaterialsResult> {
    @SerializedName("TestAttemptID")
    @Expose
    private Integer testAttemptID;
    @SerializedName("TimeStamp")
    @Expose
    private String timeStamp;
    @SerializedName("ContentAreaID")
    @Expose
    private Integer contentAreaID;
    @SerializedName("ContentAreaName")
    @Expose
    private String contentAreaName;
    @SerializedName("AssessmentName")
    @Expose
    private String assessmentName;
    /**
     * compareTo compares this as a plain string, so string order matches time order only when
     * every value shares the same fixed-width layout, with the largest unit first.
     */
    @SerializedName("LastAccessed")
    @Expose
    private String lastAccessed;
    /**
     * Unlike the four fields defaulted in the constructor, correct, total, resourceID and
     * resourceTypeID stay null when their keys are missing. Unboxing any of them into an int needs
     * a null check first.
     */
    @SerializedName("Correct")
    @Expose
    private Integer correct;
    @SerializedName("Total")
    @Expose
    private Integer total;
    @SerializedName("ResourceID")
    @Expose
    private Integer resourceID;
    @SerializedName("ResourceTypeID")
    @Expose
    private Integer resourceTypeID;
    @SerializedName("FocusedReviewData")
    @Expose
    private FocusedReviewData focusedReviewData;
    @SerializedName("ReviewContent")
    @Expose
    private ReviewContent reviewContent;

    /**
     * Gson calls this no-argument constructor before filling fields, so a key absent from the JSON
     * keeps these defaults: 0 for the ids and empty strings for the text. A key present with a
     * JSON null still overwrites the default with null.
     */
    public GetStudyMaterialsResult() {
        contentAreaID = 0;
        contentAreaName = "";
        testAttemptID = 0;
        timeStamp = "";
    }
    
    public String getAssessmentName() {
        return assessmentName;
    }

    public void setAssessmentName(String assessmentName) {
        this.assessmentName = assessmentName;
    }

    public Integer getContentAreaID() {
        return contentAreaID;
    }

    public void setContentAreaID(Integer contentAreaID) {
        this.contentAreaID = contentAreaID;
    }

    public String getContentAreaName() {
        return contentAreaName;
    }

    public void setContentAreaName(String contentAreaName) {
        this.contentAreaName = contentAreaName;
    }

    public Integer getCorrect() {
        return correct;
    }

    public void setCorrect(Integer correct) {
        this.correct = correct;
    }

    public FocusedReviewData getFocusedReviewData() {
        return focusedReviewData;
    }

    public void setFocusedReviewData(FocusedReviewData focusedReviewData) {
        this.focusedReviewData = focusedReviewData;
    }

    public String getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(String lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Integer getResourceID() {
        return resourceID;
    }

    public void setResourceID(Integer resourceID) {
        this.resourceID = resourceID;
    }

    public Integer getResourceTypeID() {
        return resourceTypeID;
    }

    public void setResourceTypeID(Integer resourceTypeID) {
        this.resourceTypeID = resourceTypeID;
    }

    public ReviewContent getReviewContent() {
        return reviewContent;
    }

    public void setReviewContent(ReviewContent reviewContent) {
        this.reviewContent = reviewContent;
    }

    public Integer getTestAttemptID() {
        return testAttemptID;
    }

    public void setTestAttemptID(Integer testAttemptID) {
        this.testAttemptID = testAttemptID;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    @Override
    public int compareTo(GetStudyMaterialsResult o) {
        // TextUtils.isEmpty treats null and "" alike, so an entry with no access string sorts
        // before any entry that has one; null versus "2" gives -1. Two empty values tie at 0. That
        // test must come before the last branch, which calls compareTo on lastAccessed and would
        // throw if it were null. When both values are non-empty, String.compareTo decides by the
        // first differing character, so "10" sorts before "9".
        if(TextUtils.isEmpty(lastAccessed) && !TextUtils.isEmpty(o.getLastAccessed()))
            return -1;
        else if(!TextUtils.isEmpty(lastAccessed) && TextUtils.isEmpty(o.getLastAccessed()))
            return 1;
        else if(TextUtils.isEmpty(lastAccessed) && TextUtils.isEmpty(o.getLastAccessed()))
            return 0;
        else
            return lastAccessed.compareTo(o.getLastAccessed());
    }
}
