/*
 * Holds one module record that Gson decodes from JSON. Each field maps to the JSON key named in
 * its @SerializedName, and each field has a plain getter and setter that read or replace it with
 * no checks or conversion. Gson builds the object through the implicit no-argument constructor, so
 * the field initializers run first. Any key present in the JSON then overwrites its field, while
 * keys absent from the JSON leave the field at its initializer value. Nested values are decoded
 * the same way into Lesson and TutorialAssessment, and no method here depends on another or on
 * call order.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Module {

    @SerializedName("AuthorizationID")
    @Expose
    private String authorizationID;
    /**
     * Starts as an empty list, so a response without ContentAreas still yields a list that can be
     * iterated; an explicit JSON null, however, replaces it with null.
     */
    @SerializedName("ContentAreas")
    @Expose
    private List<String> contentAreas = new ArrayList<String>();
    /**
     * Fields declared as Object take whatever Gson builds by default for the JSON value: a string
     * becomes String, a number Double, true or false Boolean, an object a map, an array a list,
     * and JSON null stays null. For example, "Created": 5 arrives as the Double 5.0, so casting
     * the getter result to Integer throws ClassCastException.
     */
    @SerializedName("Created")
    @Expose
    private Object created;
    @SerializedName("CurrentAttempt")
    @Expose
    private Object currentAttempt;
    @SerializedName("CurrentOptimalAttempt")
    @Expose
    private Object currentOptimalAttempt;
    @SerializedName("DueDate")
    @Expose
    private Object dueDate;
    @SerializedName("ExpirationDate")
    @Expose
    private Object expirationDate;
    @SerializedName("ExternalIdentifier")
    @Expose
    private String externalIdentifier;
    /**
     * Boolean flags are boxed, so each has three states: true, false, or null when the key is
     * missing or null. Using one directly in an if statement unboxes it and throws
     * NullPointerException on null.
     */
    @SerializedName("HasResults")
    @Expose
    private Boolean hasResults;
    @SerializedName("InstitutionPurchaseID")
    @Expose
    private Object institutionPurchaseID;
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("IsClosed")
    @Expose
    private Boolean isClosed;
    @SerializedName("IsEnable")
    @Expose
    private Boolean isEnable;
    /**
     * Unlike the Boolean flags around it, this one is typed Object, so a JSON true arrives as a
     * Boolean object that must be cast, and any other JSON type is accepted without error.
     */
    @SerializedName("IsEnableOptimalResponses")
    @Expose
    private Object isEnableOptimalResponses;
    @SerializedName("IsExpired")
    @Expose
    private Boolean isExpired;
    @SerializedName("IsModuleVisible")
    @Expose
    private Boolean isModuleVisible;
    @SerializedName("IsResultsAvailable")
    @Expose
    private Object isResultsAvailable;
    /**
     * Kept as the raw JSON text; no date parsing happens here, so any format conversion is up to
     * the caller.
     */
    @SerializedName("LastAccessed")
    @Expose
    private String lastAccessed;
    /**
     * Integer fields reject a JSON number with a fraction or one outside the int range, and Gson
     * then fails the whole decode with JsonSyntaxException rather than skipping the field.
     */
    @SerializedName("LearningActivityTypeID")
    @Expose
    private Integer learningActivityTypeID;
    @SerializedName("LearningUnitTypeID")
    @Expose
    private Integer learningUnitTypeID;
    /**
     * A nested JSON object is decoded into Lesson by Gson; the field is null when the key is
     * missing or null.
     */
    @SerializedName("Lesson")
    @Expose
    private Lesson lesson;
    @SerializedName("ModuleID")
    @Expose
    private Integer moduleID;
    @SerializedName("ResourceID")
    @Expose
    private Integer resourceID;
    @SerializedName("ResourceTypeID")
    @Expose
    private Integer resourceTypeID;
    @SerializedName("Resources")
    @Expose
    private Object resources;
    @SerializedName("Results")
    @Expose
    private Object results;
    @SerializedName("SemesterPaymentRequired")
    @Expose
    private Boolean semesterPaymentRequired;
    @SerializedName("SequenceNumber")
    @Expose
    private Integer sequenceNumber;
    @SerializedName("SortDueDate")
    @Expose
    private Object sortDueDate;
    @SerializedName("Status")
    @Expose
    private Object status;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    @SerializedName("StudentEngagementUsage")
    @Expose
    private Object studentEngagementUsage;
    /**
     * Boxed like the other Integer fields, so it is null rather than 0 when the key is absent, and
     * arithmetic on it must check first.
     */
    @SerializedName("TimeSpent")
    @Expose
    private Integer timeSpent;
    @SerializedName("Title")
    @Expose
    private String title;
    /**
     * Same empty-list default as contentAreas. Each element of the JSON array is decoded into a
     * TutorialAssessment, an empty array gives an empty list, and an explicit null gives null.
     */
    @SerializedName("TutorialAssessments")
    @Expose
    private List<TutorialAssessment> tutorialAssessments = new ArrayList<TutorialAssessment>();
    @SerializedName("TutorialAttemptList")
    @Expose
    private Object tutorialAttemptList;
    @SerializedName("TutorialID")
    @Expose
    private Integer tutorialID;
    @SerializedName("TutorialScoreDetailsList")
    @Expose
    private Object tutorialScoreDetailsList;

    public String getAuthorizationID() {
        return authorizationID;
    }

    public void setAuthorizationID(String authorizationID) {
        this.authorizationID = authorizationID;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing items through the result
     * changes this object.
     */
    public List<String> getContentAreas() {
        return contentAreas;
    }

    /**
     * Stores the given reference as is. Passing null replaces the empty default, and later changes
     * to the caller's list show through getContentAreas.
     */
    public void setContentAreas(List<String> contentAreas) {
        this.contentAreas = contentAreas;
    }

    /**
     * Check the runtime type before casting, since the value's type follows the JSON type as
     * described on the field.
     */
    public Object getCreated() {
        return created;
    }

    public void setCreated(Object created) {
        this.created = created;
    }

    public Object getCurrentAttempt() {
        return currentAttempt;
    }

    public void setCurrentAttempt(Object currentAttempt) {
        this.currentAttempt = currentAttempt;
    }

    public Object getCurrentOptimalAttempt() {
        return currentOptimalAttempt;
    }

    public void setCurrentOptimalAttempt(Object currentOptimalAttempt) {
        this.currentOptimalAttempt = currentOptimalAttempt;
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

    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    public Boolean getHasResults() {
        return hasResults;
    }

    public void setHasResults(Boolean hasResults) {
        this.hasResults = hasResults;
    }

    public Object getInstitutionPurchaseID() {
        return institutionPurchaseID;
    }

    public void setInstitutionPurchaseID(Object institutionPurchaseID) {
        this.institutionPurchaseID = institutionPurchaseID;
    }

    /**
     * Returns the boxed value unchanged; Boolean.TRUE.equals(getIsActive()) treats a missing flag
     * as false without throwing.
     */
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

    public Boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(Boolean isEnable) {
        this.isEnable = isEnable;
    }

    public Object getIsEnableOptimalResponses() {
        return isEnableOptimalResponses;
    }

    public void setIsEnableOptimalResponses(Object isEnableOptimalResponses) {
        this.isEnableOptimalResponses = isEnableOptimalResponses;
    }

    public Boolean getIsExpired() {
        return isExpired;
    }

    public void setIsExpired(Boolean isExpired) {
        this.isExpired = isExpired;
    }

    public Boolean getIsModuleVisible() {
        return isModuleVisible;
    }

    public void setIsModuleVisible(Boolean isModuleVisible) {
        this.isModuleVisible = isModuleVisible;
    }

    public Object getIsResultsAvailable() {
        return isResultsAvailable;
    }

    public void setIsResultsAvailable(Object isResultsAvailable) {
        this.isResultsAvailable = isResultsAvailable;
    }

    public String getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(String lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public Integer getLearningActivityTypeID() {
        return learningActivityTypeID;
    }

    public void setLearningActivityTypeID(Integer learningActivityTypeID) {
        this.learningActivityTypeID = learningActivityTypeID;
    }

    public Integer getLearningUnitTypeID() {
        return learningUnitTypeID;
    }

    public void setLearningUnitTypeID(Integer learningUnitTypeID) {
        this.learningUnitTypeID = learningUnitTypeID;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public void setLesson(Lesson lesson) {
        this.lesson = lesson;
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

    public Object getResources() {
        return resources;
    }

    public void setResources(Object resources) {
        this.resources = resources;
    }

    public Object getResults() {
        return results;
    }

    public void setResults(Object results) {
        this.results = results;
    }

    public Boolean getSemesterPaymentRequired() {
        return semesterPaymentRequired;
    }

    public void setSemesterPaymentRequired(Boolean semesterPaymentRequired) {
        this.semesterPaymentRequired = semesterPaymentRequired;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Object getSortDueDate() {
        return sortDueDate;
    }

    public void setSortDueDate(Object sortDueDate) {
        this.sortDueDate = sortDueDate;
    }

    public Object getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status;
    }

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public Object getStudentEngagementUsage() {
        return studentEngagementUsage;
    }

    public void setStudentEngagementUsage(Object studentEngagementUsage) {
        this.studentEngagementUsage = studentEngagementUsage;
    }

    public Integer getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Integer timeSpent) {
        this.timeSpent = timeSpent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Hands out the live list, so edits through it are visible to every holder of this Module.
     */
    public List<TutorialAssessment> getTutorialAssessments() {
        return tutorialAssessments;
    }

    /**
     * Keeps the caller's list reference; a null argument makes getTutorialAssessments return null
     * until it is set again.
     */
    public void setTutorialAssessments(List<TutorialAssessment> tutorialAssessments) {
        this.tutorialAssessments = tutorialAssessments;
    }

    public Object getTutorialAttemptList() {
        return tutorialAttemptList;
    }

    public void setTutorialAttemptList(Object tutorialAttemptList) {
        this.tutorialAttemptList = tutorialAttemptList;
    }

    public Integer getTutorialID() {
        return tutorialID;
    }

    public void setTutorialID(Integer tutorialID) {
        this.tutorialID = tutorialID;
    }

    /**
     * Like the other Object fields, holds the list, map or scalar that Gson built from the JSON
     * value, or null.
     */
    public Object getTutorialScoreDetailsList() {
        return tutorialScoreDetailsList;
    }

    public void setTutorialScoreDetailsList(Object tutorialScoreDetailsList) {
        this.tutorialScoreDetailsList = tutorialScoreDetailsList;
    }

}
