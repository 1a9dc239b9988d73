/*
 * Holds one assessment result record as Gson maps it to and from JSON, with every field tied by
 * @SerializedName to an exact, case-sensitive JSON key. Gson fills the fields directly by
 * reflection and does not go through the getters and setters, which only copy values in and out
 * with no checks. Keys missing from the JSON leave each field at its Java default: false, 0 or 0.0
 * for primitives and null for String, Integer and Object. Fields typed Object take whatever JSON
 * type arrives, so callers must test the runtime type before using them.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson builds instances through the implicit no-argument constructor, so adding a constructor that
 * takes arguments without also keeping a no-argument one changes how Gson creates objects.
 */
public class ResultSummary {

    /**
     * The key "ATIProficiencyLevel" is a boolean and is separate from the int "ProficiencyLevel"
     * further down. Do not merge them, since each reads its own key.
     */
    @SerializedName("ATIProficiencyLevel")
    @Expose
    private boolean aTIProficiencyLevel;
    @SerializedName("AdjCorrect")
    @Expose
    private int adjCorrect;
    /**
     * The int fields such as this one accept only whole JSON numbers that fit in an int. A value
     * like 2.5 or one beyond the int range makes Gson throw while parsing the whole object, not
     * just this field.
     */
    @SerializedName("AssessmentBatchID")
    @Expose
    private int assessmentBatchID;
    @SerializedName("AssessmentID")
    @Expose
    private int assessmentID;
    @SerializedName("AssessmentName")
    @Expose
    private String assessmentName;
    @SerializedName("AssessmentPoolName")
    @Expose
    private String assessmentPoolName;
    @SerializedName("AssessmentStyleID")
    @Expose
    private int assessmentStyleID;
    @SerializedName("BookletID")
    @Expose
    private int bookletID;
    @SerializedName("CNEAwarded")
    @Expose
    private int cNEAwarded;
    @SerializedName("CabID")
    @Expose
    private int cabID;
    /**
     * "Closed" is kept as the raw JSON string. Nothing here parses it, so any date or flag meaning
     * is left to the caller.
     */
    @SerializedName("Closed")
    @Expose
    private String closed;
    /**
     * As a plain Object, this field gets Gson's default mapping. A JSON number becomes a Double, a
     * string a String, a boolean a Boolean, an object a map and an array a list.
     */
    @SerializedName("ConsortiumMean")
    @Expose
    private Object consortiumMean;
    @SerializedName("Days")
    @Expose
    private int days;
    /**
     * "FocusReview" has no typed shape here, so reading it needs an instanceof check on the value
     * Gson produced.
     */
    @SerializedName("FocusReview")
    @Expose
    private Object focusReview;
    /**
     * "FocusReviewTimeSpent" (Object) and "FocusedReviewTimeSpent" (int, below) are two distinct
     * keys that differ only by "ed". Each field reads only its own key.
     */
    @SerializedName("FocusReviewTimeSpent")
    @Expose
    private Object focusReviewTimeSpent;
    @SerializedName("FocusedReviewDateAccessed")
    @Expose
    private String focusedReviewDateAccessed;
    /**
     * Being an int, this field holds 0 both when the key is absent and when the JSON sends 0, so
     * the two cases cannot be told apart.
     */
    @SerializedName("FocusedReviewTimeSpent")
    @Expose
    private int focusedReviewTimeSpent;
    @SerializedName("GroupPerformance")
    @Expose
    private boolean groupPerformance;
    @SerializedName("HasQuiz")
    @Expose
    private boolean hasQuiz;
    /**
     * This field is an int although its sibling means below are double or Object. A fractional
     * JSON value for "IndividualMean" fails parsing rather than being rounded.
     */
    @SerializedName("IndividualMean")
    @Expose
    private int individualMean;
    @SerializedName("IndividualName")
    @Expose
    private String individualName;
    @SerializedName("IndividualPercentileRank")
    @Expose
    private int individualPercentileRank;
    @SerializedName("IndividualScore")
    @Expose
    private int individualScore;
    @SerializedName("InstitutionID")
    @Expose
    private int institutionID;
    @SerializedName("InstitutionName")
    @Expose
    private String institutionName;
    /**
     * The Java field keeps the "is" prefix from the JSON key "IsCarpIgnore". Its getter is
     * therefore getIsCarpIgnore rather than isCarpIgnore.
     */
    @SerializedName("IsCarpIgnore")
    @Expose
    private boolean isCarpIgnore;
    /**
     * Unlike the other "Is" keys, "IsConcepts" is declared as Object. A JSON true arrives as a
     * Boolean and a JSON null leaves it null, so callers should not unbox it blindly.
     */
    @SerializedName("IsConcepts")
    @Expose
    private Object isConcepts;
    @SerializedName("IsCustomAssessment")
    @Expose
    private boolean isCustomAssessment;
    @SerializedName("IsLegacy")
    @Expose
    private boolean isLegacy;
    @SerializedName("IsPNOnly")
    @Expose
    private boolean isPNOnly;
    @SerializedName("IsQuizCompleted")
    @Expose
    private boolean isQuizCompleted;
    @SerializedName("IsResultsAvailable")
    @Expose
    private boolean isResultsAvailable;
    @SerializedName("IsRetake")
    @Expose
    private boolean isRetake;
    @SerializedName("IsSubSectionCountHidden")
    @Expose
    private boolean isSubSectionCountHidden;
    @SerializedName("IsTopicsToReviewEnabled")
    @Expose
    private boolean isTopicsToReviewEnabled;
    @SerializedName("LearningActivityTypeID")
    @Expose
    private int learningActivityTypeID;
    @SerializedName("LearningUnitAssessmentName")
    @Expose
    private Object learningUnitAssessmentName;
    @SerializedName("LearningUnitID")
    @Expose
    private int learningUnitID;
    /**
     * Three similar keys carry different types. "Mean" is an Object, while "MeanNational" and
     * "MeanProgram" are doubles.
     */
    @SerializedName("Mean")
    @Expose
    private Object mean;
    /**
     * A double field keeps any fractional part. For example, a JSON value of 72.5 reads back as
     * 72.5, not 72.
     */
    @SerializedName("MeanNational")
    @Expose
    private double meanNational;
    @SerializedName("MeanProgram")
    @Expose
    private double meanProgram;
    @SerializedName("MinutesSpent")
    @Expose
    private int minutesSpent;
    @SerializedName("ModuleName")
    @Expose
    private String moduleName;
    /**
     * "NationalMean" is a boolean and is separate from the double "MeanNational" above. The same
     * split holds for "NationalPercentile" against the int "PercentileNational" and for
     * "ProgramMean" against "MeanProgram".
     */
    @SerializedName("NationalMean")
    @Expose
    private boolean nationalMean;
    @SerializedName("NationalPercentile")
    @Expose
    private boolean nationalPercentile;
    /**
     * The JSON key here is "NumberOfPoints" while the field and its accessors say
     * numberOfQuestions. Renaming the field does not change the key, but editing the annotation
     * changes which JSON value is read.
     */
    @SerializedName("NumberOfPoints")
    @Expose
    private int numberOfQuestions;
    @SerializedName("PaidCount")
    @Expose
    private int paidCount;
    /**
     * If the server sends this ID as a number, Gson's Object mapping yields a Double, so 12345
     * reads back as 12345.0. Callers need ((Number) value).intValue() rather than a cast to
     * Integer.
     */
    @SerializedName("ParentTestAttemptID")
    @Expose
    private Object parentTestAttemptID;
    @SerializedName("PercentageScore")
    @Expose
    private double percentageScore;
    /**
     * "Percentile" is untyped, while "PercentileNational" and "PercentileProgram" below are ints
     * and so reject fractional values during parsing.
     */
    @SerializedName("Percentile")
    @Expose
    private Object percentile;
    @SerializedName("PercentileNational")
    @Expose
    private int percentileNational;
    @SerializedName("PercentileProgram")
    @Expose
    private int percentileProgram;
    @SerializedName("PrintCertificate")
    @Expose
    private boolean printCertificate;
    /**
     * The key text "ProficentDescription" must match the JSON exactly as written. Changing its
     * spelling here stops the value from being read.
     */
    @SerializedName("ProficentDescription")
    @Expose
    private String proficentDescription;
    @SerializedName("ProficiencyLevel")
    @Expose
    private int proficiencyLevel;
    @SerializedName("ProgramMean")
    @Expose
    private boolean programMean;
    @SerializedName("ProgramPercentile")
    @Expose
    private boolean programPercentile;
    @SerializedName("ProgramType")
    @Expose
    private String programType;
    /**
     * This field is a boxed Integer, so it stays null when the key is absent or null, unlike the
     * int fields that fall back to 0.
     */
    @SerializedName("QuizCorrectAnswers")
    @Expose
    private Integer quizCorrectAnswers;
    /**
     * When deriving a ratio from the two quiz counts, check both for null and the total for zero
     * first. For example, 8 and 10 give 0.8, while a total of 0 would divide by zero.
     */
    @SerializedName("QuizTotalQuestions")
    @Expose
    private Integer quizTotalQuestions;
    @SerializedName("Rating")
    @Expose
    private Object rating;
    @SerializedName("RemediationResourceTypeID")
    @Expose
    private Object remediationResourceTypeID;
    @SerializedName("ReportTemplateExplID")
    @Expose
    private int reportTemplateExplID;
    /**
     * The report URL is stored exactly as received, with no parsing or format check.
     */
    @SerializedName("ReportURL")
    @Expose
    private String reportURL;
    @SerializedName("ResourceID")
    @Expose
    private int resourceID;
    @SerializedName("ResourceTypeID")
    @Expose
    private int resourceTypeID;
    @SerializedName("RetakeCount")
    @Expose
    private int retakeCount;
    @SerializedName("ShowAllSubscales")
    @Expose
    private boolean showAllSubscales;
    @SerializedName("StatusID")
    @Expose
    private int statusID;
    /**
     * The student number is kept as a String, so any leading zeros in the JSON value survive.
     */
    @SerializedName("StudentNumber")
    @Expose
    private String studentNumber;
    /**
     * Both test dates are raw JSON strings. Comparing them as strings orders them by text, not by
     * time, unless the format happens to sort that way.
     */
    @SerializedName("TestAccessedDate")
    @Expose
    private String testAccessedDate;
    @SerializedName("TestDate")
    @Expose
    private String testDate;
    @SerializedName("TestTypeID")
    @Expose
    private int testTypeID;
    @SerializedName("TotalAttempt")
    @Expose
    private int totalAttempt;
    /**
     * "UseAdjustmentTable" and "AdjCorrect" are separate keys. Nothing in this class uses one to
     * compute the other.
     */
    @SerializedName("UseAdjustmentTable")
    @Expose
    private boolean useAdjustmentTable;
    @SerializedName("WithFocusedReview")
    @Expose
    private boolean withFocusedReview;

    /**
     * Each getter returns its field and each setter overwrites it with no validation. Values set
     * here are what Gson writes back out when serializing.
     */
    public boolean getATIProficiencyLevel() { return aTIProficiencyLevel; }
    public void setATIProficiencyLevel(boolean aTIProficiencyLevel) { this.aTIProficiencyLevel = aTIProficiencyLevel; }

    public int getAdjCorrect() { return adjCorrect; }
    public void setAdjCorrect(int adjCorrect) { this.adjCorrect = adjCorrect; }

    public int getAssessmentBatchID() { return assessmentBatchID; }
    public void setAssessmentBatchID(int assessmentBatchID) { this.assessmentBatchID = assessmentBatchID; }

    public int getAssessmentID() { return assessmentID; }
    public void setAssessmentID(int assessmentID) { this.assessmentID = assessmentID; }

    public String getAssessmentName() { return assessmentName; }
    public void setAssessmentName(String assessmentName) { this.assessmentName = assessmentName; }

    public String getAssessmentPoolName() { return assessmentPoolName; }
    public void setAssessmentPoolName(String assessmentPoolName) { this.assessmentPoolName = assessmentPoolName; }

    public int getAssessmentStyleID() { return assessmentStyleID; }
    public void setAssessmentStyleID(int assessmentStyleID) { this.assessmentStyleID = assessmentStyleID; }

    public int getBookletID() { return bookletID; }
    public void setBookletID(int bookletID) { this.bookletID = bookletID; }

    public int getCNEAwarded() { return cNEAwarded; }
    public void setCNEAwarded(int cNEAwarded) { this.cNEAwarded = cNEAwarded; }

    public int getCabID() { return cabID; }
    public void setCabID(int cabID) { this.cabID = cabID; }

    public String getClosed() { return closed; }
    public void setClosed(String closed) { this.closed = closed; }

    /**
     * This getter returns whatever runtime type Gson stored, possibly null, so check its type
     * before casting.
     */
    public Object getConsortiumMean() { return consortiumMean; }
    public void setConsortiumMean(Object consortiumMean) { this.consortiumMean = consortiumMean; }

    public int getDays() { return days; }
    public void setDays(int days) { this.days = days; }

    public Object getFocusReview() { return focusReview; }
    public void setFocusReview(Object focusReview) { this.focusReview = focusReview; }

    public Object getFocusReviewTimeSpent() { return focusReviewTimeSpent; }
    public void setFocusReviewTimeSpent(Object focusReviewTimeSpent) { this.focusReviewTimeSpent = focusReviewTimeSpent; }

    public String getFocusedReviewDateAccessed() { return focusedReviewDateAccessed; }
    public void setFocusedReviewDateAccessed(String focusedReviewDateAccessed) { this.focusedReviewDateAccessed = focusedReviewDateAccessed; }

    /**
     * Reads the int "FocusedReviewTimeSpent" key, not the Object "FocusReviewTimeSpent" returned
     * by getFocusReviewTimeSpent.
     */
    public int getFocusedReviewTimeSpent() { return focusedReviewTimeSpent; }
    public void setFocusedReviewTimeSpent(int focusedReviewTimeSpent) { this.focusedReviewTimeSpent = focusedReviewTimeSpent; }

    public boolean getGroupPerformance() { return groupPerformance; }
    public void setGroupPerformance(boolean groupPerformance) { this.groupPerformance = groupPerformance; }

    public boolean getHasQuiz() { return hasQuiz; }
    public void setHasQuiz(boolean hasQuiz) { this.hasQuiz = hasQuiz; }

    public int getIndividualMean() { return individualMean; }
    public void setIndividualMean(int individualMean) { this.individualMean = individualMean; }

    public String getIndividualName() { return individualName; }
    public void setIndividualName(String individualName) { this.individualName = individualName; }

    public int getIndividualPercentileRank() { return individualPercentileRank; }
    public void setIndividualPercentileRank(int individualPercentileRank) { this.individualPercentileRank = individualPercentileRank; }

    public int getIndividualScore() { return individualScore; }
    public void setIndividualScore(int individualScore) { this.individualScore = individualScore; }

    public int getInstitutionID() { return institutionID; }
    public void setInstitutionID(int institutionID) { this.institutionID = institutionID; }

    public String getInstitutionName() { return institutionName; }
    public void setInstitutionName(String institutionName) { this.institutionName = institutionName; }

    public boolean getIsCarpIgnore() { return isCarpIgnore; }
    public void setIsCarpIgnore(boolean isCarpIgnore) { this.isCarpIgnore = isCarpIgnore; }

    /**
     * May return a Boolean, another JSON-derived type or null. A direct cast to Boolean fails if
     * the server sends some other type.
     */
    public Object getIsConcepts() { return isConcepts; }
    public void setIsConcepts(Object isConcepts) { this.isConcepts = isConcepts; }

    public boolean getIsCustomAssessment() { return isCustomAssessment; }
    public void setIsCustomAssessment(boolean isCustomAssessment) { this.isCustomAssessment = isCustomAssessment; }

    public boolean getIsLegacy() { return isLegacy; }
    public void setIsLegacy(boolean isLegacy) { this.isLegacy = isLegacy; }

    public boolean getIsPNOnly() { return isPNOnly; }
    public void setIsPNOnly(boolean isPNOnly) { this.isPNOnly = isPNOnly; }

    public boolean getIsQuizCompleted() { return isQuizCompleted; }
    public void setIsQuizCompleted(boolean isQuizCompleted) { this.isQuizCompleted = isQuizCompleted; }

    public boolean getIsResultsAvailable() { return isResultsAvailable; }
    public void setIsResultsAvailable(boolean isResultsAvailable) { this.isResultsAvailable = isResultsAvailable; }

    public boolean getIsRetake() { return isRetake; }
    public void setIsRetake(boolean isRetake) { this.isRetake = isRetake; }

    public boolean getIsSubSectionCountHidden() { return isSubSectionCountHidden; }
    public void setIsSubSectionCountHidden(boolean isSubSectionCountHidden) { this.isSubSectionCountHidden = isSubSectionCountHidden; }

    public boolean getIsTopicsToReviewEnabled() { return isTopicsToReviewEnabled; }
    public void setIsTopicsToReviewEnabled(boolean isTopicsToReviewEnabled) { this.isTopicsToReviewEnabled = isTopicsToReviewEnabled; }

    public int getLearningActivityTypeID() { return learningActivityTypeID; }
    public void setLearningActivityTypeID(int learningActivityTypeID) { this.learningActivityTypeID = learningActivityTypeID; }

    public Object getLearningUnitAssessmentName() { return learningUnitAssessmentName; }
    public void setLearningUnitAssessmentName(Object learningUnitAssessmentName) { this.learningUnitAssessmentName = learningUnitAssessmentName; }

    public int getLearningUnitID() { return learningUnitID; }
    public void setLearningUnitID(int learningUnitID) { this.learningUnitID = learningUnitID; }

    /**
     * The untyped mean may be null even when getMeanNational and getMeanProgram return numbers,
     * since each reads its own key.
     */
    public Object getMean() { return mean; }
    public void setMean(Object mean) { this.mean = mean; }

    public double getMeanNational() { return meanNational; }
    public void setMeanNational(double meanNational) { this.meanNational = meanNational; }

    public double getMeanProgram() { return meanProgram; }
    public void setMeanProgram(double meanProgram) { this.meanProgram = meanProgram; }

    public int getMinutesSpent() { return minutesSpent; }
    public void setMinutesSpent(int minutesSpent) { this.minutesSpent = minutesSpent; }

    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }

    public boolean getNationalMean() { return nationalMean; }
    public void setNationalMean(boolean nationalMean) { this.nationalMean = nationalMean; }

    public boolean getNationalPercentile() { return nationalPercentile; }
    public void setNationalPercentile(boolean nationalPercentile) { this.nationalPercentile = nationalPercentile; }

    /**
     * Returns the value parsed from the "NumberOfPoints" key.
     */
    public int getNumberOfQuestions() { return numberOfQuestions; }
    public void setNumberOfQuestions(int numberOfQuestions) { this.numberOfQuestions = numberOfQuestions; }

    public int getPaidCount() { return paidCount; }
    public void setPaidCount(int paidCount) { this.paidCount = paidCount; }

    /**
     * A numeric ID comes back as a Double under Gson's default Object mapping, so convert it
     * through Number before use.
     */
    public Object getParentTestAttemptID() { return parentTestAttemptID; }
    public void setParentTestAttemptID(Object parentTestAttemptID) { this.parentTestAttemptID = parentTestAttemptID; }

    public double getPercentageScore() { return percentageScore; }
    public void setPercentageScore(double percentageScore) { this.percentageScore = percentageScore; }

    public Object getPercentile() { return percentile; }
    public void setPercentile(Object percentile) { this.percentile = percentile; }

    public int getPercentileNational() { return percentileNational; }
    public void setPercentileNational(int percentileNational) { this.percentileNational = percentileNational; }

    public int getPercentileProgram() { return percentileProgram; }
    public void setPercentileProgram(int percentileProgram) { this.percentileProgram = percentileProgram; }

    public boolean getPrintCertificate() { return printCertificate; }
    public void setPrintCertificate(boolean printCertificate) { this.printCertificate = printCertificate; }

    public String getProficentDescription() { return proficentDescription; }
    public void setProficentDescription(String proficentDescription) { this.proficentDescription = proficentDescription; }

    public int getProficiencyLevel() { return proficiencyLevel; }
    public void setProficiencyLevel(int proficiencyLevel) { this.proficiencyLevel = proficiencyLevel; }

    public boolean getProgramMean() { return programMean; }
    public void setProgramMean(boolean programMean) { this.programMean = programMean; }

    public boolean getProgramPercentile() { return programPercentile; }
    public void setProgramPercentile(boolean programPercentile) { this.programPercentile = programPercentile; }

    public String getProgramType() { return programType; }
    public void setProgramType(String programType) { this.programType = programType; }

    /**
     * Returns null when the quiz count is missing. Assigning the result to an int unboxes it and
     * throws a NullPointerException in that case.
     */
    public Integer getQuizCorrectAnswers() { return quizCorrectAnswers; }
    public void setQuizCorrectAnswers(Integer quizCorrectAnswers) { this.quizCorrectAnswers = quizCorrectAnswers; }

    /**
     * Same null rule as getQuizCorrectAnswers. A zero total is also possible, so guard any
     * division by it.
     */
    public Integer getQuizTotalQuestions() { return quizTotalQuestions; }
    public void setQuizTotalQuestions(Integer quizTotalQuestions) { this.quizTotalQuestions = quizTotalQuestions; }

    public Object getRating() { return rating; }
    public void setRating(Object rating) { this.rating = rating; }

    public Object getRemediationResourceTypeID() { return remediationResourceTypeID; }
    public void setRemediationResourceTypeID(Object remediationResourceTypeID) { this.remediationResourceTypeID = remediationResourceTypeID; }

    public int getReportTemplateExplID() { return reportTemplateExplID; }
    public void setReportTemplateExplID(int reportTemplateExplID) { this.reportTemplateExplID = reportTemplateExplID; }

    public String getReportURL() { return reportURL; }
    public void setReportURL(String reportURL) { this.reportURL = reportURL; }

    public int getResourceID() { return resourceID; }
    public void setResourceID(int resourceID) { this.resourceID = resourceID; }

    public int getResourceTypeID() { return resourceTypeID; }
    public void setResourceTypeID(int resourceTypeID) { this.resourceTypeID = resourceTypeID; }

    public int getRetakeCount() { return retakeCount; }
    public void setRetakeCount(int retakeCount) { this.retakeCount = retakeCount; }

    public boolean getShowAllSubscales() { return showAllSubscales; }
    public void setShowAllSubscales(boolean showAllSubscales) { this.showAllSubscales = showAllSubscales; }

    public int getStatusID() { return statusID; }
    public void setStatusID(int statusID) { this.statusID = statusID; }

    public String getStudentNumber() { return studentNumber; }
    public void setStudentNumber(String studentNumber) { this.studentNumber = studentNumber; }

    /**
     * Returns the raw string. Any date parsing, and handling of a null from a missing key, falls
     * to the caller.
     */
    public String getTestAccessedDate() { return testAccessedDate; }
    public void setTestAccessedDate(String testAccessedDate) { this.testAccessedDate = testAccessedDate; }

    public String getTestDate() { return testDate; }
    public void setTestDate(String testDate) { this.testDate = testDate; }

    public int getTestTypeID() { return testTypeID; }
    public void setTestTypeID(int testTypeID) { this.testTypeID = testTypeID; }

    public int getTotalAttempt() { return totalAttempt; }
    public void setTotalAttempt(int totalAttempt) { this.totalAttempt = totalAttempt; }

    public boolean getUseAdjustmentTable() { return useAdjustmentTable; }
    public void setUseAdjustmentTable(boolean useAdjustmentTable) { this.useAdjustmentTable = useAdjustmentTable; }

    /**
     * Gson serializes a primitive boolean such as this one even when it is false. The Integer and
     * Object fields, by contrast, are left out when null, unless the Gson instance was built to
     * write nulls.
     */
    public boolean getWithFocusedReview() { return withFocusedReview; }
    public void setWithFocusedReview(boolean withFocusedReview) { this.withFocusedReview = withFocusedReview; }

}
