/*
 * Models one tutorial assessment entry as Gson reads it from JSON: identifiers, scheduling values,
 * a cut score, display data and a set of Boolean flags, each tied to its JSON key by
 * @SerializedName. Nothing here computes or checks anything; the getters hand back exactly what
 * was parsed or last set. Boxed types mean an absent key yields null. The many Object fields hold
 * whatever raw JSON value arrived, so readers must null-check and type-check before using them.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TutorialAssessment {

    @SerializedName("AssessmentID")
    @Expose
    private Integer assessmentID;
    /**
     * Typed as a String, unlike the other IDs, so comparing two of them needs equals rather than
     * ==.
     */
    @SerializedName("AuthorizationID")
    @Expose
    private String authorizationID;
    /**
     * Object because the shape of the JSON value is not fixed here. Gson gives a String for text,
     * a Double for any number, a map for an object, and null for a JSON null or a missing key.
     */
    @SerializedName("AvailableAt")
    @Expose
    private Object availableAt;
    @SerializedName("BatchID")
    @Expose
    private Integer batchID;
    /**
     * Each element is an Object, so a content area arrives as whatever Gson builds for it, a map
     * of its keys for a JSON object. The empty-list initializer covers a missing key but not an
     * explicit null.
     */
    @SerializedName("ContentAreas")
    @Expose
    private List<Object> contentAreas = new ArrayList<>();
    /**
     * Null when the key is absent, and unboxing it in a comparison such as score >= cutScore then
     * throws NullPointerException.
     */
    @SerializedName("CutScore")
    @Expose
    private Integer cutScore;
    @SerializedName("DisplayName")
    @Expose
    private String displayName;
    /**
     * Null if absent, so sorting entries by it needs a comparator that places nulls, such as
     * Comparator.nullsLast.
     */
    @SerializedName("DisplayOrder")
    @Expose
    private Integer displayOrder;
    @SerializedName("DueDate")
    @Expose
    private Object dueDate;
    @SerializedName("ExpirationDate")
    @Expose
    private Object expirationDate;
    @SerializedName("HasDefaultCutScore")
    @Expose
    private Boolean hasDefaultCutScore;
    /**
     * Raw Object, while the message field below it is a String. A number arrives as a Double, so
     * 24 comes back as 24.0 and needs intValue() after a type check.
     */
    @SerializedName("HoursDifferenceBetweenAttempts")
    @Expose
    private Object hoursDifferenceBetweenAttempts;
    /**
     * Plain String, null when the key is absent; unlike the Object field above it, it needs no
     * type check.
     */
    @SerializedName("HoursDifferenceBetweenAttemptsMsg")
    @Expose
    private String hoursDifferenceBetweenAttemptsMsg;
    @SerializedName("InstitutionPurchaseID")
    @Expose
    private Integer institutionPurchaseID;
    /**
     * The Boolean flags from here on are boxed. An absent key gives null, and if (getIsActive())
     * on that null throws, so Boolean.TRUE.equals(...) is the null-tolerant test.
     */
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("IsClosed")
    @Expose
    private Boolean isClosed;
    @SerializedName("IsDemo")
    @Expose
    private Boolean isDemo;
    @SerializedName("IsEligibleForNextAttempt")
    @Expose
    private Boolean isEligibleForNextAttempt;
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    @SerializedName("IsHideResult")
    @Expose
    private Boolean isHideResult;
    @SerializedName("IsModuleEnable")
    @Expose
    private Boolean isModuleEnable;
    @SerializedName("IsRational")
    @Expose
    private Boolean isRational;
    @SerializedName("IsResultsAvailable")
    @Expose
    private Boolean isResultsAvailable;
    @SerializedName("IsScoringEnabled")
    @Expose
    private Boolean isScoringEnabled;
    @SerializedName("IsThinkingMode")
    @Expose
    private Boolean isThinkingMode;
    /**
     * Raw Object like availableAt; callers get a Double, a String, a map or null.
     */
    @SerializedName("LastAccessed")
    @Expose
    private Object lastAccessed;
    /**
     * The boxed IDs below are null, not 0, when absent. Comparing two of them with == checks
     * identity and matches values reliably only within the Integer cache range of -128 to 127,
     * while equals compares the values.
     */
    @SerializedName("LearningUnitTypeID")
    @Expose
    private Integer learningUnitTypeID;
    @SerializedName("ModuleAssessmentID")
    @Expose
    private Integer moduleAssessmentID;
    @SerializedName("ModuleDisplayName")
    @Expose
    private String moduleDisplayName;
    @SerializedName("ModuleID")
    @Expose
    private Integer moduleID;
    @SerializedName("ResourceID")
    @Expose
    private Integer resourceID;
    @SerializedName("ResourceTypeID")
    @Expose
    private Integer resourceTypeID;
    /**
     * Like contentAreas, this starts empty and is returned and replaced by reference.
     */
    @SerializedName("Results")
    @Expose
    private List<Object> results = new ArrayList<>();
    @SerializedName("ShowCalc")
    @Expose
    private Boolean showCalc;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    /**
     * Object-typed, so a nested JSON object here becomes a map of its keys rather than a typed
     * model.
     */
    @SerializedName("StudentEngagementUsageDataModuleAssessment")
    @Expose
    private Object studentEngagementUsageDataModuleAssessment;
    /**
     * Raw Object: a numeric value comes back as a Double, so callers that need whole units must
     * convert it.
     */
    @SerializedName("TimeSpent")
    @Expose
    private Object timeSpent;
    /**
     * Handled like timeSpent: a Double for numbers, and null when absent.
     */
    @SerializedName("TimeSuggested")
    @Expose
    private Object timeSuggested;

    public Integer getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(Integer assessmentID) {
        this.assessmentID = assessmentID;
    }

    public String getAuthorizationID() {
        return authorizationID;
    }

    public void setAuthorizationID(String authorizationID) {
        this.authorizationID = authorizationID;
    }

    /**
     * Returns the parsed value as is; no conversion to a date type happens here.
     */
    public Object getAvailableAt() {
        return availableAt;
    }

    public void setAvailableAt(Object availableAt) {
        this.availableAt = availableAt;
    }

    public Integer getBatchID() {
        return batchID;
    }

    public void setBatchID(Integer batchID) {
        this.batchID = batchID;
    }

    public List<Object> getContentAreas() {
        // Returns the live list, not a copy.
        return contentAreas;
    }

    public void setContentAreas(List<Object> contentAreas) {
        // Stores the reference given, including null, which would make later getContentAreas calls
        // return null.
        this.contentAreas = contentAreas;
    }

    public Integer getCutScore() {
        return cutScore;
    }

    public void setCutScore(Integer cutScore) {
        this.cutScore = cutScore;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Object getDueDate() {
        return dueDate;
    }

    public void setDueDate(Object dueDate) {
        this.dueDate = dueDate;
    }

    public Object getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Object expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Boolean getHasDefaultCutScore() {
        return hasDefaultCutScore;
    }

    public void setHasDefaultCutScore(Boolean hasDefaultCutScore) {
        this.hasDefaultCutScore = hasDefaultCutScore;
    }

    public Object getHoursDifferenceBetweenAttempts() {
        return hoursDifferenceBetweenAttempts;
    }

    public void setHoursDifferenceBetweenAttempts(Object hoursDifferenceBetweenAttempts) {
        this.hoursDifferenceBetweenAttempts = hoursDifferenceBetweenAttempts;
    }

    public String getHoursDifferenceBetweenAttemptsMsg() {
        return hoursDifferenceBetweenAttemptsMsg;
    }

    public void setHoursDifferenceBetweenAttemptsMsg(String hoursDifferenceBetweenAttemptsMsg) {
        this.hoursDifferenceBetweenAttemptsMsg = hoursDifferenceBetweenAttemptsMsg;
    }

    public Integer getInstitutionPurchaseID() {
        return institutionPurchaseID;
    }

    public void setInstitutionPurchaseID(Integer institutionPurchaseID) {
        this.institutionPurchaseID = institutionPurchaseID;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }

    public Boolean getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(Boolean isDemo) {
        this.isDemo = isDemo;
    }

    public Boolean getIsEligibleForNextAttempt() {
        return isEligibleForNextAttempt;
    }

    public void setIsEligibleForNextAttempt(Boolean isEligibleForNextAttempt) {
        this.isEligibleForNextAttempt = isEligibleForNextAttempt;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getIsHideResult() {
        return isHideResult;
    }

    public void setIsHideResult(Boolean isHideResult) {
        this.isHideResult = isHideResult;
    }

    public Boolean getIsModuleEnable() {
        return isModuleEnable;
    }

    public void setIsModuleEnable(Boolean isModuleEnable) {
        this.isModuleEnable = isModuleEnable;
    }

    public Boolean getIsRational() {
        return isRational;
    }

    public void setIsRational(Boolean isRational) {
        this.isRational = isRational;
    }

    public Boolean getIsResultsAvailable() {
        return isResultsAvailable;
    }

    public void setIsResultsAvailable(Boolean isResultsAvailable) {
        this.isResultsAvailable = isResultsAvailable;
    }

    public Boolean getIsScoringEnabled() {
        return isScoringEnabled;
    }

    public void setIsScoringEnabled(Boolean isScoringEnabled) {
        this.isScoringEnabled = isScoringEnabled;
    }

    public Boolean getIsThinkingMode() {
        return isThinkingMode;
    }

    public void setIsThinkingMode(Boolean isThinkingMode) {
        this.isThinkingMode = isThinkingMode;
    }

    public Object getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Object lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Integer getLearningUnitTypeID() {
        return learningUnitTypeID;
    }

    public void setLearningUnitTypeID(Integer learningUnitTypeID) {
        this.learningUnitTypeID = learningUnitTypeID;
    }

    public Integer getModuleAssessmentID() {
        return moduleAssessmentID;
    }

    public void setModuleAssessmentID(Integer moduleAssessmentID) {
        this.moduleAssessmentID = moduleAssessmentID;
    }

    public String getModuleDisplayName() {
        return moduleDisplayName;
    }

    public void setModuleDisplayName(String moduleDisplayName) {
        this.moduleDisplayName = moduleDisplayName;
    }

    public Integer getModuleID() {
        return moduleID;
    }

    public void setModuleID(Integer moduleID) {
        this.moduleID = moduleID;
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

    public List<Object> getResults() {
        // Hands back the stored list itself, so edits through it change this object; an explicit
        // JSON null for Results leaves it null.
        return results;
    }

    public void setResults(List<Object> results) {
        this.results = results;
    }

    public Boolean getShowCalc() {
        return showCalc;
    }

    public void setShowCalc(Boolean showCalc) {
        this.showCalc = showCalc;
    }

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public Object getStudentEngagementUsageDataModuleAssessment() {
        return studentEngagementUsageDataModuleAssessment;
    }

    public void setStudentEngagementUsageDataModuleAssessment(Object studentEngagementUsageDataModuleAssessment) {
        this.studentEngagementUsageDataModuleAssessment = studentEngagementUsageDataModuleAssessment;
    }

    public Object getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Object timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Object getTimeSuggested() {
        return timeSuggested;
    }

    public void setTimeSuggested(Object timeSuggested) {
        this.timeSuggested = timeSuggested;
    }

}
