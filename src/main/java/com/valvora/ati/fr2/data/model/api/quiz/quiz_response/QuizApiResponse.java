/*
 * Represents the top-level quiz response as a Gson data object. It nests assessment, attempt and
 * session-status objects beside scalar identifiers, timers and display flags, each mapped from the
 * JSON key in its @SerializedName. The accessors read and write the fields directly with no
 * validation, so values stay as the server sent them unless a setter replaces them.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QuizApiResponse {

    /**
     * AssessmentDetails, TestAttemptDetail and UserSessionStatusDetail are nested types from this
     * package. Gson builds each through its own mappings from the JSON object under the key, and
     * leaves the field null when the key is absent or null.
     */
    @SerializedName("AssessmentDetails")
    @Expose
    private AssessmentDetails assessmentDetails;
    @SerializedName("TestAttemptDetail")
    @Expose
    private TestAttemptDetail testAttemptDetail;
    @SerializedName("UserSessionStatusDetail")
    @Expose
    private UserSessionStatusDetail userSessionStatusDetail;
    /**
     * The identifiers are boxed Integers, so a missing key gives null. Comparing two of them with
     * == compares references and can be false for equal values above 127, so use equals or
     * intValue.
     */
    @SerializedName("UserID")
    @Expose
    private Integer userID;
    @SerializedName("CurrentSectionID")
    @Expose
    private Integer currentSectionID;
    @SerializedName("CurrentQuestionNumber")
    @Expose
    private Integer currentQuestionNumber;
    @SerializedName("TestAttemptID")
    @Expose
    private Integer testAttemptID;
    /**
     * InstitutionID here shares its key name with the InstitutionData field, but the two are
     * separate values and nothing in this class links them.
     */
    @SerializedName("InstitutionID")
    @Expose
    private Integer institutionID;
    @SerializedName("ProgramTypeID")
    @Expose
    private Integer programTypeID;
    @SerializedName("DivisionID")
    @Expose
    private Integer divisionID;
    /**
     * TimeLimit, TimeLeft and PauseTimeLeft are stored as sent, with no unit conversion and no
     * check that TimeLeft stays within TimeLimit. Arithmetic on them must handle null in each
     * before unboxing.
     */
    @SerializedName("TimeLimit")
    @Expose
    private Integer timeLimit;
    @SerializedName("TimeLeft")
    @Expose
    private Integer timeLeft;
    @SerializedName("PauseTimeLeft")
    @Expose
    private Integer pauseTimeLeft;
    /**
     * Each flag is a three-state Boolean, so a missing key reads as null rather than false.
     * Boolean.TRUE.equals on the getter gives false for both false and null.
     */
    @SerializedName("ShowRationales")
    @Expose
    private Boolean showRationales;
    @SerializedName("ShowCalc")
    @Expose
    private Boolean showCalc;
    @SerializedName("IsForwardOnly")
    @Expose
    private Boolean isForwardOnly;
    @SerializedName("IsThinkingMode")
    @Expose
    private Boolean isThinkingMode;
    @SerializedName("IsScoringEnabled")
    @Expose
    private Boolean isScoringEnabled;

    /**
     * Returns the nested object itself, so changes made through its own setters are visible to
     * anyone holding this response.
     */
    public AssessmentDetails getAssessmentDetails() {
        return assessmentDetails;
    }

    public void setAssessmentDetails(AssessmentDetails assessmentDetails) {
        this.assessmentDetails = assessmentDetails;
    }

    public TestAttemptDetail getTestAttemptDetail() {
        return testAttemptDetail;
    }

    public void setTestAttemptDetail(TestAttemptDetail testAttemptDetail) {
        this.testAttemptDetail = testAttemptDetail;
    }

    public UserSessionStatusDetail getUserSessionStatusDetail() {
        return userSessionStatusDetail;
    }

    public void setUserSessionStatusDetail(UserSessionStatusDetail userSessionStatusDetail) {
        this.userSessionStatusDetail = userSessionStatusDetail;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Integer getCurrentSectionID() {
        return currentSectionID;
    }

    public void setCurrentSectionID(Integer currentSectionID) {
        this.currentSectionID = currentSectionID;
    }

    public Integer getCurrentQuestionNumber() {
        return currentQuestionNumber;
    }

    public void setCurrentQuestionNumber(Integer currentQuestionNumber) {
        this.currentQuestionNumber = currentQuestionNumber;
    }

    public Integer getTestAttemptID() {
        return testAttemptID;
    }

    public void setTestAttemptID(Integer testAttemptID) {
        this.testAttemptID = testAttemptID;
    }

    public Integer getInstitutionID() {
        return institutionID;
    }

    public void setInstitutionID(Integer institutionID) {
        this.institutionID = institutionID;
    }

    public Integer getProgramTypeID() {
        return programTypeID;
    }

    public void setProgramTypeID(Integer programTypeID) {
        this.programTypeID = programTypeID;
    }

    public Integer getDivisionID() {
        return divisionID;
    }

    public void setDivisionID(Integer divisionID) {
        this.divisionID = divisionID;
    }

    public Integer getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(Integer timeLimit) {
        this.timeLimit = timeLimit;
    }

    public Integer getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(Integer timeLeft) {
        this.timeLeft = timeLeft;
    }

    public Integer getPauseTimeLeft() {
        return pauseTimeLeft;
    }

    public void setPauseTimeLeft(Integer pauseTimeLeft) {
        this.pauseTimeLeft = pauseTimeLeft;
    }

    public Boolean getShowRationales() {
        return showRationales;
    }

    public void setShowRationales(Boolean showRationales) {
        this.showRationales = showRationales;
    }

    public Boolean getShowCalc() {
        return showCalc;
    }

    public void setShowCalc(Boolean showCalc) {
        this.showCalc = showCalc;
    }

    public Boolean getIsForwardOnly() {
        return isForwardOnly;
    }

    public void setIsForwardOnly(Boolean isForwardOnly) {
        this.isForwardOnly = isForwardOnly;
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

}
