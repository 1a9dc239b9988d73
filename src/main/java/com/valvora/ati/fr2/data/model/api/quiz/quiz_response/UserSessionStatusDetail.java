/*
 * Holds one user session status record as Gson reads it, with each field bound to a JSON key by
 * @SerializedName and marked by @Expose. The annotation order differs from the other models, which
 * makes no difference to Gson. Fields missing from the JSON stay null, and the accessors only read
 * or write them. The keys TestAttemptID, AssessmentBatchID, UserID, StartTime, DateModified and
 * PercentComplete have the same spelling and Java types as in TestAttemptDetail, so their values
 * can be compared with equals.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSessionStatusDetail {

    @Expose
    @SerializedName("UserSessionDetailID")
    private Integer userSessionDetailID;
    @Expose
    @SerializedName("UserID")
    private Integer userID;
    @Expose
    @SerializedName("ResourceTypeID")
    private Integer resourceTypeID;
    @Expose
    @SerializedName("ResourceInstanceID")
    private Integer resourceInstanceID;
    /**
     * StartTime and EndTime are raw strings with no parsing. A null EndTime only means the key was
     * missing or null, and nothing here checks it against StartTime or IsCompleted.
     */
    @Expose
    @SerializedName("StartTime")
    private String startTime;
    @Expose
    @SerializedName("EndTime")
    private String endTime;
    /**
     * BookmarkID is Object, so a numeric id arrives as a Double, for example 42 as 42.0. Comparing
     * it with an Integer id therefore fails unless it goes through Number.intValue().
     */
    @Expose
    @SerializedName("BookmarkID")
    private Object bookmarkID;
    @Expose
    @SerializedName("IsCompleted")
    private Boolean isCompleted;
    @Expose
    @SerializedName("DateModified")
    private String dateModified;
    @Expose
    @SerializedName("TestAttemptID")
    private Integer testAttemptID;
    @Expose
    @SerializedName("AssessmentBatchID")
    private Integer assessmentBatchID;
    @Expose
    @SerializedName("PercentComplete")
    private Double percentComplete;

    public Integer getUserSessionDetailID() {
        return userSessionDetailID;
    }

    public void setUserSessionDetailID(Integer userSessionDetailID) {
        this.userSessionDetailID = userSessionDetailID;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Integer getResourceTypeID() {
        return resourceTypeID;
    }

    public void setResourceTypeID(Integer resourceTypeID) {
        this.resourceTypeID = resourceTypeID;
    }

    public Integer getResourceInstanceID() {
        return resourceInstanceID;
    }

    public void setResourceInstanceID(Integer resourceInstanceID) {
        this.resourceInstanceID = resourceInstanceID;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Object getBookmarkID() {
        return bookmarkID;
    }

    public void setBookmarkID(Object bookmarkID) {
        this.bookmarkID = bookmarkID;
    }

    /**
     * Returns the nullable wrapper. Boolean.TRUE.equals(getIsCompleted()) treats a missing value
     * as not completed, while unboxing it directly throws NullPointerException.
     */
    public Boolean getIsCompleted() {
        return isCompleted;
    }

    public void setIsCompleted(Boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public Integer getTestAttemptID() {
        return testAttemptID;
    }

    public void setTestAttemptID(Integer testAttemptID) {
        this.testAttemptID = testAttemptID;
    }

    public Integer getAssessmentBatchID() {
        return assessmentBatchID;
    }

    public void setAssessmentBatchID(Integer assessmentBatchID) {
        this.assessmentBatchID = assessmentBatchID;
    }

    /**
     * Whole numbers arrive as doubles here too, for example 100 as 100.0. No range check is
     * applied.
     */
    public Double getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Double percentComplete) {
        this.percentComplete = percentComplete;
    }

}
