/*
 * Gson model for an assessment's settings as the server sends them: identity and type IDs, a name,
 * timer and navigation flags, scoring and review switches, survey and remediation values, the list
 * of test sections, institution data and a stopped flag. Gson fills each field from its serialized
 * key, and every accessor passes the value through with no checks or conversion. Every field is a
 * boxed or reference type, so any key the JSON omits leaves its field null.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AssessmentDetails {

    @SerializedName("ID")
    @Expose
    private Integer iD;
    @SerializedName("TestTypeID")
    @Expose
    private Integer testTypeID;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Boxed like every flag here, so a missing key gives null and writing if
     * (details.getIsTimerCountUp()) then throws NullPointerException. Comparing with
     * Boolean.TRUE.equals treats null as false.
     */
    @SerializedName("IsTimerCountUp")
    @Expose
    private Boolean isTimerCountUp;
    @SerializedName("IsTimerVisible")
    @Expose
    private Boolean isTimerVisible;
    @SerializedName("IsForwardOnly")
    @Expose
    private Boolean isForwardOnly;
    @SerializedName("ShowCalc")
    @Expose
    private Boolean showCalc;
    @SerializedName("IsThinkingMode")
    @Expose
    private Boolean isThinkingMode;
    @SerializedName("IsScoringEnabled")
    @Expose
    private Boolean isScoringEnabled;
    @SerializedName("IsRational")
    @Expose
    private Boolean isRational;
    @SerializedName("LearningActivityTypeId")
    @Expose
    private Integer learningActivityTypeId;
    @SerializedName("AssessmentStyleID")
    @Expose
    private Integer assessmentStyleID;
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("WithFocusedReview")
    @Expose
    private Boolean withFocusedReview;
    /**
     * Typed as Object, so with default Gson settings the value arrives as whatever the JSON holds.
     * A number becomes a Double (7 becomes 7.0), a string stays a String, a JSON object becomes a
     * map and JSON null stays null. Callers must check the runtime type before casting.
     */
    @SerializedName("PostSurveyAssessmentID")
    @Expose
    private Object postSurveyAssessmentID;
    /**
     * Also an Object despite its flag-like name, so a JSON true arrives as a Boolean but a quoted
     * "true" arrives as a String. The getter does no conversion.
     */
    @SerializedName("IsPostSurveyMandatory")
    @Expose
    private Object isPostSurveyMandatory;
    /**
     * Decoded like the other Object fields, so a numeric value such as 4 reads back as the Double
     * 4.0, not an Integer.
     */
    @SerializedName("RemediationResourceTypeID")
    @Expose
    private Object remediationResourceTypeID;
    /**
     * Null rather than empty when "TestSections" is absent. The getter returns this same list, so
     * edits made through it change this object.
     */
    @SerializedName("TestSections")
    @Expose
    private List<TestSection> testSections = null;
    /**
     * Nested object that Gson builds as an InstitutionData when the key is present and leaves null
     * otherwise.
     */
    @SerializedName("InstitutionData")
    @Expose
    private InstitutionData institutionData;
    @SerializedName("IsCustomAssessment")
    @Expose
    private Boolean isCustomAssessment;
    /**
     * Read from the same JSON key as the flag in QuizAnswerResponse, so each model takes the
     * stopped state from its own reply.
     */
    @SerializedName("IsAssessmentStopped")
    @Expose
    private Boolean isAssessmentStopped;
    @SerializedName("TestingMethodID")
    @Expose
    private Integer testingMethodID;

    public Integer getID() {
        return iD;
    }

    public void setID(Integer iD) {
        this.iD = iD;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIsTimerCountUp() {
        return isTimerCountUp;
    }

    public void setIsTimerCountUp(Boolean isTimerCountUp) {
        this.isTimerCountUp = isTimerCountUp;
    }

    public Boolean getIsTimerVisible() {
        return isTimerVisible;
    }

    public void setIsTimerVisible(Boolean isTimerVisible) {
        this.isTimerVisible = isTimerVisible;
    }

    public Boolean getIsForwardOnly() {
        return isForwardOnly;
    }

    public void setIsForwardOnly(Boolean isForwardOnly) {
        this.isForwardOnly = isForwardOnly;
    }

    public Boolean getShowCalc() {
        return showCalc;
    }

    public void setShowCalc(Boolean showCalc) {
        this.showCalc = showCalc;
    }

    public Boolean getIsThinkingMode() {
        return isThinkingMode;
    }

    public void setIsThinkingMode(Boolean isThinkingMode) {
        this.isThinkingMode = isThinkingMode;
    }

    public Boolean getIsScoringEnabled() {
        return isScoringEnabled;
    }

    public void setIsScoringEnabled(Boolean isScoringEnabled) {
        this.isScoringEnabled = isScoringEnabled;
    }

    public Boolean getIsRational() {
        return isRational;
    }

    public void setIsRational(Boolean isRational) {
        this.isRational = isRational;
    }

    public Integer getTestTypeID() {
        return testTypeID;
    }

    public void setTestTypeID(Integer testTypeID) {
        this.testTypeID = testTypeID;
    }


    public List<TestSection> getTestSections() {
        return testSections;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up here.
     */
    public void setTestSections(List<TestSection> testSections) {
        this.testSections = testSections;
    }

    public Integer getAssessmentStyleID() {
        return assessmentStyleID;
    }

    public void setAssessmentStyleID(Integer assessmentStyleID) {
        this.assessmentStyleID = assessmentStyleID;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getWithFocusedReview() {
        return withFocusedReview;
    }

    public void setWithFocusedReview(Boolean withFocusedReview) {
        this.withFocusedReview = withFocusedReview;
    }

    public Object getPostSurveyAssessmentID() {
        return postSurveyAssessmentID;
    }

    public void setPostSurveyAssessmentID(Object postSurveyAssessmentID) {
        this.postSurveyAssessmentID = postSurveyAssessmentID;
    }

    public Object getIsPostSurveyMandatory() {
        return isPostSurveyMandatory;
    }

    public void setIsPostSurveyMandatory(Object isPostSurveyMandatory) {
        this.isPostSurveyMandatory = isPostSurveyMandatory;
    }

    public Object getRemediationResourceTypeID() {
        return remediationResourceTypeID;
    }

    public void setRemediationResourceTypeID(Object remediationResourceTypeID) {
        this.remediationResourceTypeID = remediationResourceTypeID;
    }

    public InstitutionData getInstitutionData() {
        return institutionData;
    }

    public void setInstitutionData(InstitutionData institutionData) {
        this.institutionData = institutionData;
    }

    public Boolean getIsCustomAssessment() {
        return isCustomAssessment;
    }

    public void setIsCustomAssessment(Boolean isCustomAssessment) {
        this.isCustomAssessment = isCustomAssessment;
    }

    public Integer getLearningActivityTypeId() {
        return learningActivityTypeId;
    }

    public void setLearningActivityTypeId(Integer learningActivityTypeId) {
        this.learningActivityTypeId = learningActivityTypeId;
    }

    public Boolean getIsAssessmentStopped() {
        return isAssessmentStopped;
    }

    public void setIsAssessmentStopped(Boolean IsAssessmentStopped) {
        this.isAssessmentStopped = IsAssessmentStopped;
    }

     public Integer getTestingMethodID() {
        return testingMethodID;
    }

    public void setTestingMethodID(Integer testingMethodID) {
        this.testingMethodID = testingMethodID;
    }
}
