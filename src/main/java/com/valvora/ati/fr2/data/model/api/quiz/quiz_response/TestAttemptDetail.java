/*
 * Holds one test attempt record as Gson reads it from a quiz response. Each field is bound by
 * @SerializedName to a JSON key with leading capitals, and @Expose marks it for a Gson instance
 * built to skip unannotated fields. Gson writes the private fields directly by reflection, so the
 * setters are not on the parsing path. The getters and setters only read and write those same
 * fields, with no checks or conversion. A key that is absent or sent as null leaves its boxed
 * field null, so any getter may return null.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Only the implicit no-argument constructor exists, and Gson uses it to create the instance before
 * filling the fields. A field with no matching key keeps its default of null.
 */
public class TestAttemptDetail {

    /**
     * The key string, not the Java field name, decides the binding. Renaming testAttemptID is
     * harmless for parsing. Changing "TestAttemptID" makes Gson leave the field null for existing
     * payloads, and also changes the key Gson writes on output.
     */
    @SerializedName("TestAttemptID")
    @Expose
    private Integer testAttemptID;
    @SerializedName("InstitutionID")
    @Expose
    private Integer institutionID;
    @SerializedName("ProgramTypeID")
    @Expose
    private Integer programTypeID;
    @SerializedName("DivisionID")
    @Expose
    private Integer divisionID;
    @SerializedName("AssessmentID")
    @Expose
    private Integer assessmentID;
    @SerializedName("TestTypeID")
    @Expose
    private Integer testTypeID;
    @SerializedName("GraduatingClassID")
    @Expose
    private Integer graduatingClassID;
    @SerializedName("AssessmentBatchID")
    @Expose
    private Integer assessmentBatchID;
    @SerializedName("UserID")
    @Expose
    private Integer userID;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    /**
     * Integer fields accept only whole numbers. A Mean of 72.0 is stored as 72, but 72.5 makes
     * JsonReader.nextInt throw, and the whole TestAttemptDetail parse fails with a
     * JsonSyntaxException.
     */
    @SerializedName("Mean")
    @Expose
    private Integer mean;
    @SerializedName("PMean")
    @Expose
    private Integer pMean;
    /**
     * Object-typed fields keep whatever JSON shape arrives under Gson's default handling: a number
     * becomes a Double, a string a String, true or false a Boolean, an object a Map, and an array
     * a List. For example, 85 arrives as Double 85.0, so casting it to Integer throws
     * ClassCastException; check the runtime type first.
     */
    @SerializedName("Percentage")
    @Expose
    private Object percentage;
    @SerializedName("Percentile")
    @Expose
    private Object percentile;
    @SerializedName("BPercentile")
    @Expose
    private Object bPercentile;
    @SerializedName("IPercentile")
    @Expose
    private Object iPercentile;
    @SerializedName("PPercentile")
    @Expose
    private Object pPercentile;
    /**
     * This is the Boolean wrapper, so a missing IsPaid leaves null. Unboxing it in a condition
     * such as if (getIsPaid()) then throws NullPointerException, while
     * Boolean.TRUE.equals(getIsPaid()) treats null as false.
     */
    @SerializedName("IsPaid")
    @Expose
    private Boolean isPaid;
    @SerializedName("IsDemo")
    @Expose
    private Boolean isDemo;
    /**
     * Accepts whole or fractional JSON numbers: 40 becomes 40.0 and 37.5 stays 37.5. Nothing here
     * clamps the value to any range.
     */
    @SerializedName("PercentComplete")
    @Expose
    private Double percentComplete;
    @SerializedName("IsScored")
    @Expose
    private Boolean isScored;
    @SerializedName("ScoringStep")
    @Expose
    private Object scoringStep;
    @SerializedName("Total")
    @Expose
    private Integer total;
    /**
     * Score is Object while Total and Answered are Integer. Arithmetic mixing them must first cast
     * Score to Number, because a numeric Score is a Double.
     */
    @SerializedName("Score")
    @Expose
    private Object score;
    @SerializedName("Answered")
    @Expose
    private Integer answered;
    @SerializedName("AdjPercentage")
    @Expose
    private Object adjPercentage;
    @SerializedName("AdjMean")
    @Expose
    private Object adjMean;
    @SerializedName("AdjPMean")
    @Expose
    private Object adjPMean;
    @SerializedName("AdjPercentile")
    @Expose
    private Object adjPercentile;
    @SerializedName("AdjPPercentile")
    @Expose
    private Object adjPPercentile;
    @SerializedName("IsNorming")
    @Expose
    private Boolean isNorming;
    /**
     * Unlike AssessmentID this field is Object. A value of 512 arrives as Double 512.0, so
     * Integer.valueOf(512).equals(getMainAssessmentID()) is false; compare through
     * Number.intValue() instead.
     */
    @SerializedName("MainAssessmentID")
    @Expose
    private Object mainAssessmentID;
    @SerializedName("AtRisk")
    @Expose
    private Object atRisk;
    @SerializedName("HighRisk")
    @Expose
    private Object highRisk;
    @SerializedName("ScaledScore")
    @Expose
    private Object scaledScore;
    @SerializedName("PAtRisk")
    @Expose
    private Object pAtRisk;
    @SerializedName("PHighRisk")
    @Expose
    private Object pHighRisk;
    @SerializedName("PScaledScore")
    @Expose
    private Object pScaledScore;
    /**
     * Kept as the raw JSON string. Nothing in this class parses or validates it, and a missing key
     * yields null rather than an empty string.
     */
    @SerializedName("StartTime")
    @Expose
    private String startTime;
    /**
     * TimeLimit, TimeLeft and PauseTimeLeft are stored independently, and their units are not
     * stated here. Nothing keeps TimeLeft within TimeLimit or above zero.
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
     * No relation between TotalQuestions, Total and Answered is enforced; each holds whatever the
     * payload sent.
     */
    @SerializedName("TotalQuestions")
    @Expose
    private Integer totalQuestions;
    @SerializedName("ContentTagID")
    @Expose
    private Integer contentTagID;
    @SerializedName("ContentTagTaken")
    @Expose
    private Object contentTagTaken;
    @SerializedName("ContentTagCount")
    @Expose
    private Object contentTagCount;
    /**
     * A numeric page number arrives as a Double, for example 2 as 2.0. Using it as an index needs
     * ((Number) getPageNumber()).intValue().
     */
    @SerializedName("PageNumber")
    @Expose
    private Object pageNumber;
    @SerializedName("Pages")
    @Expose
    private Object pages;
    /**
     * PrevStatusID is Object while StatusID is Integer. A previous status of 3 is Double 3.0, so
     * getStatusID().equals(getPrevStatusID()) is false even when both are 3.
     */
    @SerializedName("PrevStatusID")
    @Expose
    private Object prevStatusID;
    /**
     * These dates are plain strings. String.compareTo orders them by text, which matches time
     * order only if every value uses the same fixed-width, most-significant-first format.
     */
    @SerializedName("DateModified")
    @Expose
    private String dateModified;
    @SerializedName("DateCreated")
    @Expose
    private String dateCreated;
    /**
     * Closed is Object rather than Boolean. A JSON true arrives as Boolean.TRUE, but a numeric 1
     * arrives as Double 1.0, so Boolean.TRUE.equals(getClosed()) is false for the numeric form.
     */
    @SerializedName("Closed")
    @Expose
    private Object closed;

    /**
     * Each getter returns the field as stored, with no default substituted.
     */
    public Integer getTestAttemptID() {
        return testAttemptID;
    }

    /**
     * Setters do no validation. When Gson serializes this object, a field left or set to null is
     * omitted from the output unless the Gson instance enables serializeNulls().
     */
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

    public Integer getAssessmentID() {
        return assessmentID;
    }

    public void setAssessmentID(Integer assessmentID) {
        this.assessmentID = assessmentID;
    }

    public Integer getTestTypeID() {
        return testTypeID;
    }

    public void setTestTypeID(Integer testTypeID) {
        this.testTypeID = testTypeID;
    }

    public Integer getGraduatingClassID() {
        return graduatingClassID;
    }

    public void setGraduatingClassID(Integer graduatingClassID) {
        this.graduatingClassID = graduatingClassID;
    }

    public Integer getAssessmentBatchID() {
        return assessmentBatchID;
    }

    public void setAssessmentBatchID(Integer assessmentBatchID) {
        this.assessmentBatchID = assessmentBatchID;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public Integer getMean() {
        return mean;
    }

    public void setMean(Integer mean) {
        this.mean = mean;
    }

    /**
     * getPMean and setPMean pair with the field pMean and the key "PMean". Gson binds through the
     * annotation, not through these accessor names.
     */
    public Integer getPMean() {
        return pMean;
    }

    public void setPMean(Integer pMean) {
        this.pMean = pMean;
    }

    /**
     * Returns the Object exactly as Gson built it, so the caller must check its type before
     * casting.
     */
    public Object getPercentage() {
        return percentage;
    }

    public void setPercentage(Object percentage) {
        this.percentage = percentage;
    }

    public Object getPercentile() {
        return percentile;
    }

    public void setPercentile(Object percentile) {
        this.percentile = percentile;
    }

    public Object getBPercentile() {
        return bPercentile;
    }

    public void setBPercentile(Object bPercentile) {
        this.bPercentile = bPercentile;
    }

    public Object getIPercentile() {
        return iPercentile;
    }

    public void setIPercentile(Object iPercentile) {
        this.iPercentile = iPercentile;
    }

    public Object getPPercentile() {
        return pPercentile;
    }

    public void setPPercentile(Object pPercentile) {
        this.pPercentile = pPercentile;
    }

    /**
     * The getter is named getIsPaid, not isPaid, and it returns the nullable wrapper rather than a
     * primitive.
     */
    public Boolean getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(Boolean isPaid) {
        this.isPaid = isPaid;
    }

    public Boolean getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(Boolean isDemo) {
        this.isDemo = isDemo;
    }

    /**
     * May return null when PercentComplete was absent; unboxing the result to double then throws
     * NullPointerException.
     */
    public Double getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Double percentComplete) {
        this.percentComplete = percentComplete;
    }

    public Boolean getIsScored() {
        return isScored;
    }

    public void setIsScored(Boolean isScored) {
        this.isScored = isScored;
    }

    public Object getScoringStep() {
        return scoringStep;
    }

    public void setScoringStep(Object scoringStep) {
        this.scoringStep = scoringStep;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    /**
     * Returns Double, String or another JSON shape depending on the payload, or null.
     */
    public Object getScore() {
        return score;
    }

    public void setScore(Object score) {
        this.score = score;
    }

    public Integer getAnswered() {
        return answered;
    }

    public void setAnswered(Integer answered) {
        this.answered = answered;
    }

    public Object getAdjPercentage() {
        return adjPercentage;
    }

    public void setAdjPercentage(Object adjPercentage) {
        this.adjPercentage = adjPercentage;
    }

    public Object getAdjMean() {
        return adjMean;
    }

    public void setAdjMean(Object adjMean) {
        this.adjMean = adjMean;
    }

    public Object getAdjPMean() {
        return adjPMean;
    }

    public void setAdjPMean(Object adjPMean) {
        this.adjPMean = adjPMean;
    }

    public Object getAdjPercentile() {
        return adjPercentile;
    }

    public void setAdjPercentile(Object adjPercentile) {
        this.adjPercentile = adjPercentile;
    }

    public Object getAdjPPercentile() {
        return adjPPercentile;
    }

    public void setAdjPPercentile(Object adjPPercentile) {
        this.adjPPercentile = adjPPercentile;
    }

    public Boolean getIsNorming() {
        return isNorming;
    }

    public void setIsNorming(Boolean isNorming) {
        this.isNorming = isNorming;
    }

    public Object getMainAssessmentID() {
        return mainAssessmentID;
    }

    public void setMainAssessmentID(Object mainAssessmentID) {
        this.mainAssessmentID = mainAssessmentID;
    }

    public Object getAtRisk() {
        return atRisk;
    }

    public void setAtRisk(Object atRisk) {
        this.atRisk = atRisk;
    }

    public Object getHighRisk() {
        return highRisk;
    }

    public void setHighRisk(Object highRisk) {
        this.highRisk = highRisk;
    }

    public Object getScaledScore() {
        return scaledScore;
    }

    public void setScaledScore(Object scaledScore) {
        this.scaledScore = scaledScore;
    }

    public Object getPAtRisk() {
        return pAtRisk;
    }

    public void setPAtRisk(Object pAtRisk) {
        this.pAtRisk = pAtRisk;
    }

    public Object getPHighRisk() {
        return pHighRisk;
    }

    public void setPHighRisk(Object pHighRisk) {
        this.pHighRisk = pHighRisk;
    }

    public Object getPScaledScore() {
        return pScaledScore;
    }

    public void setPScaledScore(Object pScaledScore) {
        this.pScaledScore = pScaledScore;
    }

    /**
     * Returns the unparsed start time string, or null.
     */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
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

    public Integer getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(Integer totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getContentTagID() {
        return contentTagID;
    }

    public void setContentTagID(Integer contentTagID) {
        this.contentTagID = contentTagID;
    }

    public Object getContentTagTaken() {
        return contentTagTaken;
    }

    public void setContentTagTaken(Object contentTagTaken) {
        this.contentTagTaken = contentTagTaken;
    }

    public Object getContentTagCount() {
        return contentTagCount;
    }

    public void setContentTagCount(Object contentTagCount) {
        this.contentTagCount = contentTagCount;
    }

    public Object getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Object pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Object getPages() {
        return pages;
    }

    public void setPages(Object pages) {
        this.pages = pages;
    }

    public Object getPrevStatusID() {
        return prevStatusID;
    }

    public void setPrevStatusID(Object prevStatusID) {
        this.prevStatusID = prevStatusID;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Object getClosed() {
        return closed;
    }

    /**
     * A value set here replaces whatever Gson parsed. It is written back unchanged if this object
     * is serialized again.
     */
    public void setClosed(Object closed) {
        this.closed = closed;
    }

}
