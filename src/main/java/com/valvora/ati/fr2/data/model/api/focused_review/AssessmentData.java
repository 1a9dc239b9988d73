/*
 * Holds one assessment as described by a JSON payload: Gson fills it by matching each field's
 * @SerializedName key, and callers read it back through the getters. Every field has a boxed or
 * reference type, so a key absent from the JSON leaves its field null rather than zero or false.
 * Each getter returns its field as it is and each setter replaces it, with no validation and no
 * link between fields.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AssessmentData {

    @SerializedName("AssessmentID")
    @Expose
    private Integer assessmentID;
    @SerializedName("AssessmentName")
    @Expose
    private String assessmentName;
    @SerializedName("BatchID")
    @Expose
    private Integer batchID;
    @SerializedName("BookletID")
    @Expose
    private Integer bookletID;
    @SerializedName("HoursBetweenAttempts")
    @Expose
    private Integer hoursBetweenAttempts;
    /**
     * Boolean flags are boxed, so a caller that unboxes one into a primitive boolean gets a
     * NullPointerException when the key was missing; callers must check for null or compare with
     * Boolean.TRUE.
     */
    @SerializedName("IsBringYourOwnDevice")
    @Expose
    private Boolean isBringYourOwnDevice;
    @SerializedName("IsClosed")
    @Expose
    private Boolean isClosed;
    @SerializedName("IsCustomAssessment")
    @Expose
    private Boolean isCustomAssessment;
    /**
     * IsEnable and IsEnabled are separate JSON keys held in separate fields, and neither is
     * derived from the other.
     */
    @SerializedName("IsEnable")
    @Expose
    private Boolean isEnable;
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    @SerializedName("IsLegacy")
    @Expose
    private Boolean isLegacy;
    @SerializedName("IsProctorAvailable")
    @Expose
    private Boolean isProctorAvailable;
    @SerializedName("IsRational")
    @Expose
    private Boolean isRational;
    @SerializedName("IsResultsAvailable")
    @Expose
    private Boolean isResultsAvailable;
    @SerializedName("IsRetake")
    @Expose
    private Boolean isRetake;
    @SerializedName("IsScoringEnabled")
    @Expose
    private Boolean isScoringEnabled;
    @SerializedName("IsSecureBrowserRequired")
    @Expose
    private Boolean isSecureBrowserRequired;
    @SerializedName("IsTEAS")
    @Expose
    private Boolean isTEAS;
    @SerializedName("IsThinkingMode")
    @Expose
    private Boolean isThinkingMode;
    /**
     * Gson builds this list from a JSON array, using the element type given in the generic
     * declaration; a missing or null key leaves the field null rather than an empty list.
     */
    @SerializedName("Results")
    @Expose
    private ArrayList<Result> results;
    /**
     * Stored as received; nothing here derives it from the size of results or checks it against
     * that size.
     */
    @SerializedName("ResultsCount")
    @Expose
    private Integer resultsCount;
    @SerializedName("RetakeCount")
    @Expose
    private Integer retakeCount;
    @SerializedName("RetakeTimeMessage")
    @Expose
    private String retakeTimeMessage;
    @SerializedName("ShowCalc")
    @Expose
    private Boolean showCalc;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    /**
     * Declared as Object, so Gson picks the runtime type from the JSON itself: a JSON object
     * becomes a map, an array becomes a list, a number becomes a Double, a string stays a String
     * and null stays null.
     */
    @SerializedName("StudentEngagementUsage")
    @Expose
    private Object studentEngagementUsage;
    @SerializedName("TestType")
    @Expose
    private String testType;
    @SerializedName("TestTypeID")
    @Expose
    private Integer testTypeID;
    @SerializedName("TestingMethodID")
    @Expose
    private Integer testingMethodID;

    public Integer getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(Integer assessmentID) {
        this.assessmentID = assessmentID;
    }

    public String getAssessmentName() {
        return assessmentName;
    }

    public void setAssessmentName(String assessmentName) {
        this.assessmentName = assessmentName;
    }

    public Integer getBatchID() {
        return batchID;
    }

    public void setBatchID(Integer batchID) {
        this.batchID = batchID;
    }

    public Integer getBookletID() {
        return bookletID;
    }

    public void setBookletID(Integer bookletID) {
        this.bookletID = bookletID;
    }

    public Integer getHoursBetweenAttempts() {
        return hoursBetweenAttempts;
    }

    public void setHoursBetweenAttempts(Integer hoursBetweenAttempts) {
        this.hoursBetweenAttempts = hoursBetweenAttempts;
    }

    public Boolean getIsBringYourOwnDevice() {
        return isBringYourOwnDevice;
    }

    public void setIsBringYourOwnDevice(Boolean isBringYourOwnDevice) {
        this.isBringYourOwnDevice = isBringYourOwnDevice;
    }

    public Boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }

    public Boolean getIsCustomAssessment() {
        return isCustomAssessment;
    }

    public void setIsCustomAssessment(Boolean isCustomAssessment) {
        this.isCustomAssessment = isCustomAssessment;
    }

    public Boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(Boolean isEnable) {
        this.isEnable = isEnable;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getIsLegacy() {
        return isLegacy;
    }

    public void setIsLegacy(Boolean isLegacy) {
        this.isLegacy = isLegacy;
    }

    public Boolean getIsProctorAvailable() {
        return isProctorAvailable;
    }

    public void setIsProctorAvailable(Boolean isProctorAvailable) {
        this.isProctorAvailable = isProctorAvailable;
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

    public Boolean getIsRetake() {
        return isRetake;
    }

    public void setIsRetake(Boolean isRetake) {
        this.isRetake = isRetake;
    }

    public Boolean getIsScoringEnabled() {
        return isScoringEnabled;
    }

    public void setIsScoringEnabled(Boolean isScoringEnabled) {
        this.isScoringEnabled = isScoringEnabled;
    }

    public Boolean getIsSecureBrowserRequired() {
        return isSecureBrowserRequired;
    }

    public void setIsSecureBrowserRequired(Boolean isSecureBrowserRequired) {
        this.isSecureBrowserRequired = isSecureBrowserRequired;
    }

    public Boolean getIsTEAS() {
        return isTEAS;
    }

    public void setIsTEAS(Boolean isTEAS) {
        this.isTEAS = isTEAS;
    }

    public Boolean getIsThinkingMode() {
        return isThinkingMode;
    }

    public void setIsThinkingMode(Boolean isThinkingMode) {
        this.isThinkingMode = isThinkingMode;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it is seen by this object.
     */
    public ArrayList<Result> getResults() {
        return results;
    }

    /**
     * Keeps the reference that is passed in, and resultsCount is not updated to match it.
     */
    public void setResults(ArrayList<Result> results) {
        this.results = results;
    }

    public Integer getResultsCount() {
        return resultsCount;
    }

    public void setResultsCount(Integer resultsCount) {
        this.resultsCount = resultsCount;
    }

    public Integer getRetakeCount() {
        return retakeCount;
    }

    public void setRetakeCount(Integer retakeCount) {
        this.retakeCount = retakeCount;
    }

    public String getRetakeTimeMessage() {
        return retakeTimeMessage;
    }

    public void setRetakeTimeMessage(String retakeTimeMessage) {
        this.retakeTimeMessage = retakeTimeMessage;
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

    /**
     * Callers must test the runtime type before casting, since that type depends on the JSON that
     * was parsed.
     */
    public Object getStudentEngagementUsage() {
        return studentEngagementUsage;
    }

    public void setStudentEngagementUsage(Object studentEngagementUsage) {
        this.studentEngagementUsage = studentEngagementUsage;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    /**
     * TestType and TestTypeID are separate keys, and this class keeps no mapping between the name
     * and the numeric ID.
     */
    public Integer getTestTypeID() {
        return testTypeID;
    }

    public void setTestTypeID(Integer testTypeID) {
        this.testTypeID = testTypeID;
    }

    public Integer getTestingMethodID() {
        return testingMethodID;
    }

    public void setTestingMethodID(Integer testingMethodID) {
        this.testingMethodID = testingMethodID;
    }
}
