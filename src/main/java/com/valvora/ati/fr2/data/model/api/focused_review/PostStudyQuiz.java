/*
 * Holds one post-study quiz record that Gson decodes from JSON. Each field maps to the key named
 * in its @SerializedName and has a getter and setter that read or replace it without checks. The
 * class implements Serializable, so an instance can also be written through Java object
 * serialization, which requires every value it holds at that moment to be serializable too. Nested
 * result entries are decoded into Result, and no method relies on another or on call order.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class's structure. Adding,
 * removing or retyping a field changes it, and instances serialized before such a change then fail
 * to deserialize with InvalidClassException.
 */
public class PostStudyQuiz implements Serializable {

    /**
     * Keys are matched case-sensitively; a key renamed in the JSON leaves the field at its default
     * instead of raising an error.
     */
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
    /**
     * Object-typed fields receive Gson's default for the JSON value: a number becomes Double, a
     * string String, a boolean Boolean, an object a map and an array a list. For instance,
     * "HoursBetweenAttempts": 24 arrives as the Double 24.0, so read it as ((Number)
     * value).intValue() rather than casting to Integer.
     */
    @SerializedName("HoursBetweenAttempts")
    @Expose
    private Object hoursBetweenAttempts;
    @SerializedName("IsBringYourOwnDevice")
    @Expose
    private Object isBringYourOwnDevice;
    /**
     * Boxed flags are null when the key is missing or null, so test them with Boolean.TRUE.equals
     * rather than unboxing.
     */
    @SerializedName("IsCarpIgnore")
    @Expose
    private Boolean isCarpIgnore;
    /**
     * Typed Object here, so a JSON true arrives as a Boolean that has to be cast before use.
     */
    @SerializedName("IsClosed")
    @Expose
    private Object isClosed;
    @SerializedName("IsConcepts")
    @Expose
    private Object isConcepts;
    @SerializedName("IsCustomAssessment")
    @Expose
    private Boolean isCustomAssessment;
    @SerializedName("IsEnable")
    @Expose
    private Object isEnable;
    /**
     * IsEnable and IsEnabled are both mapped, each to its own field, and Gson fills each one only
     * from its exact key.
     */
    @SerializedName("IsEnabled")
    @Expose
    private Object isEnabled;
    @SerializedName("IsFocusedReviewAvailable")
    @Expose
    private Object isFocusedReviewAvailable;
    @SerializedName("IsLegacy")
    @Expose
    private Object isLegacy;
    @SerializedName("IsProctorAvailable")
    @Expose
    private Object isProctorAvailable;
    @SerializedName("IsRational")
    @Expose
    private Boolean isRational;
    @SerializedName("IsResultsAvailable")
    @Expose
    private Object isResultsAvailable;
    @SerializedName("IsRetake")
    @Expose
    private Object isRetake;
    @SerializedName("IsScoringEnabled")
    @Expose
    private Boolean isScoringEnabled;
    @SerializedName("IsSecureBrowserRequired")
    @Expose
    private Object isSecureBrowserRequired;
    @SerializedName("IsTEAS")
    @Expose
    private Boolean isTEAS;
    @SerializedName("IsThinkingMode")
    @Expose
    private Boolean isThinkingMode;
    /**
     * A numeric score arrives as a Double, so a JSON 87 is held as 87.0.
     */
    @SerializedName("MostRecentScore")
    @Expose
    private Object mostRecentScore;
    @SerializedName("ParentTestAttemptID")
    @Expose
    private Integer parentTestAttemptID;
    /**
     * Both counts are boxed and may be null. A ratio computed from them needs a null check and a
     * cast to double, since 7 / 10 in int arithmetic gives 0, and a zero total makes int division
     * throw ArithmeticException.
     */
    @SerializedName("QuizCorrectAnswers")
    @Expose
    private Integer quizCorrectAnswers;
    @SerializedName("QuizTotalQuestions")
    @Expose
    private Integer quizTotalQuestions;
    /**
     * Unlike the list fields in Module, this starts as null, so a response without Results leaves
     * it null and callers must check before iterating; each array element is decoded into a
     * Result. Under Java serialization, the list and every Result in it must be serializable, or
     * writeObject throws NotSerializableException.
     */
    @SerializedName("Results")
    @Expose
    private List<Result> results = null;
    /**
     * Decoded independently of results, so nothing here keeps it equal to the list's size.
     */
    @SerializedName("ResultsCount")
    @Expose
    private Integer resultsCount;
    /**
     * A JSON count of 2 arrives as the Double 2.0, so compare or convert it through Number rather
     * than Integer.
     */
    @SerializedName("RetakeCount")
    @Expose
    private Object retakeCount;
    @SerializedName("RetakeTimeMessage")
    @Expose
    private Object retakeTimeMessage;
    @SerializedName("ShowCalc")
    @Expose
    private Boolean showCalc;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    @SerializedName("TestType")
    @Expose
    private Object testType;
    @SerializedName("TestTypeID")
    @Expose
    private Integer testTypeID;
    /**
     * Like the other Integer fields, a fractional or out-of-range JSON number here makes Gson
     * abort the decode with JsonSyntaxException.
     */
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

    public Object getHoursBetweenAttempts() {
        return hoursBetweenAttempts;
    }

    public void setHoursBetweenAttempts(Object hoursBetweenAttempts) {
        this.hoursBetweenAttempts = hoursBetweenAttempts;
    }

    public Object getIsBringYourOwnDevice() {
        return isBringYourOwnDevice;
    }

    public void setIsBringYourOwnDevice(Object isBringYourOwnDevice) {
        this.isBringYourOwnDevice = isBringYourOwnDevice;
    }

    public Boolean getIsCarpIgnore() {
        return isCarpIgnore;
    }

    public void setIsCarpIgnore(Boolean isCarpIgnore) {
        this.isCarpIgnore = isCarpIgnore;
    }

    public Object getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Object isClosed) {
        this.isClosed = isClosed;
    }

    public Object getIsConcepts() {
        return isConcepts;
    }

    public void setIsConcepts(Object isConcepts) {
        this.isConcepts = isConcepts;
    }

    public Boolean getIsCustomAssessment() {
        return isCustomAssessment;
    }

    public void setIsCustomAssessment(Boolean isCustomAssessment) {
        this.isCustomAssessment = isCustomAssessment;
    }

    public Object getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(Object isEnable) {
        this.isEnable = isEnable;
    }

    public Object getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Object isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Object getIsFocusedReviewAvailable() {
        return isFocusedReviewAvailable;
    }

    public void setIsFocusedReviewAvailable(Object isFocusedReviewAvailable) {
        this.isFocusedReviewAvailable = isFocusedReviewAvailable;
    }

    public Object getIsLegacy() {
        return isLegacy;
    }

    public void setIsLegacy(Object isLegacy) {
        this.isLegacy = isLegacy;
    }

    public Object getIsProctorAvailable() {
        return isProctorAvailable;
    }

    public void setIsProctorAvailable(Object isProctorAvailable) {
        this.isProctorAvailable = isProctorAvailable;
    }

    public Boolean getIsRational() {
        return isRational;
    }

    public void setIsRational(Boolean isRational) {
        this.isRational = isRational;
    }

    public Object getIsResultsAvailable() {
        return isResultsAvailable;
    }

    public void setIsResultsAvailable(Object isResultsAvailable) {
        this.isResultsAvailable = isResultsAvailable;
    }

    public Object getIsRetake() {
        return isRetake;
    }

    public void setIsRetake(Object isRetake) {
        this.isRetake = isRetake;
    }

    public Boolean getIsScoringEnabled() {
        return isScoringEnabled;
    }

    public void setIsScoringEnabled(Boolean isScoringEnabled) {
        this.isScoringEnabled = isScoringEnabled;
    }

    public Object getIsSecureBrowserRequired() {
        return isSecureBrowserRequired;
    }

    public void setIsSecureBrowserRequired(Object isSecureBrowserRequired) {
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

    public Object getMostRecentScore() {
        return mostRecentScore;
    }

    public void setMostRecentScore(Object mostRecentScore) {
        this.mostRecentScore = mostRecentScore;
    }

    public Integer getParentTestAttemptID() {
        return parentTestAttemptID;
    }

    public void setParentTestAttemptID(Integer parentTestAttemptID) {
        this.parentTestAttemptID = parentTestAttemptID;
    }

    public Integer getQuizCorrectAnswers() {
        return quizCorrectAnswers;
    }

    public void setQuizCorrectAnswers(Integer quizCorrectAnswers) {
        this.quizCorrectAnswers = quizCorrectAnswers;
    }

    public Integer getQuizTotalQuestions() {
        return quizTotalQuestions;
    }

    public void setQuizTotalQuestions(Integer quizTotalQuestions) {
        this.quizTotalQuestions = quizTotalQuestions;
    }

    /**
     * Returns the list reference itself, possibly null, so changes made through it alter this
     * quiz.
     */
    public List<Result> getResults() {
        return results;
    }

    /**
     * Stores the reference without copying; null is accepted and is what getResults then returns.
     */
    public void setResults(List<Result> results) {
        this.results = results;
    }

    public Integer getResultsCount() {
        return resultsCount;
    }

    public void setResultsCount(Integer resultsCount) {
        this.resultsCount = resultsCount;
    }

    public Object getRetakeCount() {
        return retakeCount;
    }

    public void setRetakeCount(Object retakeCount) {
        this.retakeCount = retakeCount;
    }

    public Object getRetakeTimeMessage() {
        return retakeTimeMessage;
    }

    public void setRetakeTimeMessage(Object retakeTimeMessage) {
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
     * Inspect the runtime type first; depending on the JSON it may be a String, a map, or another
     * of Gson's default types.
     */
    public Object getTestType() {
        return testType;
    }

    public void setTestType(Object testType) {
        this.testType = testType;
    }

    public Integer getTestTypeID() {
        return testTypeID;
    }

    public void setTestTypeID(Integer testTypeID) {
        this.testTypeID = testTypeID;
    }

    public Integer getTestingMethodID() {
        return testingMethodID;
    }

    /**
     * Replaces the value without validation; null is allowed because the field is boxed.
     */
    public void setTestingMethodID(Integer testingMethodID) {
        this.testingMethodID = testingMethodID;
    }

}
