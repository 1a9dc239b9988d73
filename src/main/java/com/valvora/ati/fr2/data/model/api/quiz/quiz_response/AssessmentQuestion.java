/*
 * Holds one question from a quiz response as a plain Gson data object. Gson fills each annotated
 * field from the JSON key named in its @SerializedName, and the getters and setters read and write
 * those fields with no checking or conversion. Nested parts arrive as an AssessmentAnswer, a list
 * of Choice, or untyped Object values, so the class follows the server's JSON shape instead of
 * reshaping it. The one field not tied to a JSON key, questionType, is filled only by
 * setQuestionType. A caller that wants the enum has to set it, for example from questionTypeID
 * through QUESTION_TYPE.getQuestionType.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Every field is a boxed or reference type and the class declares no constructor, so Gson can
 * build it through the implicit no-argument one. Any key that is missing from the JSON, or sent as
 * null, leaves its field null. Callers must null-check before unboxing: an if on getIsValidated()
 * throws NullPointerException when that key was absent.
 */
public class AssessmentQuestion {

    @SerializedName("QuestionID")
    @Expose
    private Integer questionID;
    /**
     * Raw numeric type code. QUESTION_TYPE.getQuestionType turns it into the enum: 2 gives
     * MULTIPLE_CHOICE, while a code outside 1 to 15, say 16, gives null. Passing this Integer
     * straight to that int parameter throws NullPointerException when the key was absent.
     */
    @SerializedName("QuestionTypeID")
    @Expose
    private Integer questionTypeID;
    private QUESTION_TYPE questionType;
    @SerializedName("ContentTagID")
    @Expose
    private Integer contentTagID;
    /**
     * Declared as Object, so Gson picks the runtime type from the JSON itself. A number becomes a
     * Double (42 arrives as 42.0), a string becomes a String, an object a LinkedTreeMap, an array
     * an ArrayList, and null stays null. The same holds for stimulus, tQLogic, videoFile,
     * multiSelects and questionJson, so check the type before casting.
     */
    @SerializedName("StimulusID")
    @Expose
    private Object stimulusID;
    @SerializedName("Stimulus")
    @Expose
    private Object stimulus;
    @SerializedName("Text")
    @Expose
    private String text;
    @SerializedName("AlternateText")
    @Expose
    private String alternateText;
    @SerializedName("Descriptor")
    @Expose
    private String descriptor;
    @SerializedName("Unit")
    @Expose
    private String unit;
    @SerializedName("GraphicFile")
    @Expose
    private String graphicFile;
    /**
     * correctCount and totalCount are set independently, with no check that one does not exceed
     * the other. Any ratio built from them has to handle null in either, and a totalCount of 0,
     * since 3 / 0 on unboxed ints throws ArithmeticException.
     */
    @SerializedName("CorrectCount")
    @Expose
    private Integer correctCount;
    @SerializedName("TotalCount")
    @Expose
    private Integer totalCount;
    /**
     * Like every Boolean here this is three-state: true, false, or null when the key was missing.
     * Boolean.TRUE.equals(getIsValidated()) is the null-tolerant test.
     */
    @SerializedName("IsValidated")
    @Expose
    private Boolean isValidated;
    @SerializedName("Version")
    @Expose
    private Integer version;
    @SerializedName("VersionComment")
    @Expose
    private String versionComment;
    @SerializedName("IsUsed")
    @Expose
    private Boolean isUsed;
    @SerializedName("ExhibitFile")
    @Expose
    private String exhibitFile;
    @SerializedName("LanguageID")
    @Expose
    private Integer languageID;
    @SerializedName("TQLogic")
    @Expose
    private Object tQLogic;
    @SerializedName("SourceQuestionID")
    @Expose
    private Integer sourceQuestionID;
    @SerializedName("IsKeyAll")
    @Expose
    private Boolean isKeyAll;
    @SerializedName("AudioFile")
    @Expose
    private String audioFile;
    @SerializedName("LockScramblePosition")
    @Expose
    private Boolean lockScramblePosition;
    /**
     * SequenceNumber, QuestionNumber and PageNumber are stored as sent; nothing here checks that
     * they are positive, unique or consistent with one another.
     */
    @SerializedName("SequenceNumber")
    @Expose
    private Integer sequenceNumber;
    @SerializedName("VideoFile")
    @Expose
    private Object videoFile;
    @SerializedName("AudioClosedCaptionFile")
    @Expose
    private String audioClosedCaptionFile;
    @SerializedName("VideoClosedCaptionFile")
    @Expose
    private String videoClosedCaptionFile;
    /**
     * The two score values are separate nullable Integers with no range or sign enforced here. A
     * caller adding either to a running total must choose a fallback for null before unboxing.
     */
    @SerializedName("CorrectScoreValue")
    @Expose
    private Integer correctScoreValue;
    @SerializedName("InCorrectScoreValue")
    @Expose
    private Integer inCorrectScoreValue;
    @SerializedName("IsQuestionLevelRationale")
    @Expose
    private Boolean isQuestionLevelRationale;
    @SerializedName("Rationale")
    @Expose
    private String rationale;
    /**
     * Dates are kept as plain Strings exactly as received. Gson does no date parsing, so whatever
     * format the server sends, even an unparseable one, reaches the caller unchanged; the same
     * holds for dateModified.
     */
    @SerializedName("DateCreated")
    @Expose
    private String dateCreated;
    @SerializedName("UserCreated")
    @Expose
    private String userCreated;
    @SerializedName("DateModified")
    @Expose
    private String dateModified;
    @SerializedName("UserModified")
    @Expose
    private String userModified;
    @SerializedName("QuestionNumber")
    @Expose
    private Integer questionNumber;
    @SerializedName("PageNumber")
    @Expose
    private Integer pageNumber;
    @SerializedName("SubTestID")
    @Expose
    private Integer subTestID;
    /**
     * Gson builds this nested object from the AssessmentAnswer JSON object through that class's
     * own field mappings. It is null when the key is absent or null.
     */
    @SerializedName("AssessmentAnswer")
    @Expose
    private AssessmentAnswer assessmentAnswer;
    /**
     * The explicit null initializer matches the default. A response without Choices yields a null
     * list, not an empty one, so loops over getChoices() need a null check first.
     */
    @SerializedName("Choices")
    @Expose
    private List<Choice> choices = null;
    @SerializedName("QuestionHotWords")
    @Expose
    private String questionHotWords;
    @SerializedName("QuestionKeyWords")
    @Expose
    private String questionKeyWords;
    @SerializedName("IsFlaggedForReview")
    @Expose
    private Boolean isFlaggedForReview;
    @SerializedName("MarkedForReview")
    @Expose
    private Boolean markedForReview;
    /**
     * Matched only by the exact key IsRationalDisplayed; changing this key text without a matching
     * server key leaves the field null.
     */
    @SerializedName("IsRationalDisplayed")
    @Expose
    private Boolean isRationalDisplayed;
    @SerializedName("Correctness")
    @Expose
    private Integer correctness;
    @SerializedName("HasBeenAnswered")
    @Expose
    private Boolean hasBeenAnswered;
    /**
     * Elements are untyped, so under Gson's Object handling each JSON object in the array becomes
     * a LinkedTreeMap and each number a Double.
     */
    @SerializedName("QuestionExhibits")
    @Expose
    private List<Object> questionExhibits = null;
    /**
     * TimeLeft and PauseTimeLeft use the same key names as the attempt-wide fields in
     * QuizApiResponse but are stored separately here. This class sets no unit and no link between
     * the two levels.
     */
    @SerializedName("TimeLeft")
    @Expose
    private Integer timeLeft;
    @SerializedName("PauseTimeLeft")
    @Expose
    private Integer pauseTimeLeft;
    @SerializedName("MultiSelects")
    @Expose
    private Object multiSelects;
    @SerializedName("QuestionJson")
    @Expose
    private Object questionJson;

    public Integer getQuestionID() {
        return questionID;
    }

    public void setQuestionID(Integer questionID) {
        this.questionID = questionID;
    }

    public Integer getQuestionTypeID() {
        return questionTypeID;
    }

    public void setQuestionTypeID(Integer questionTypeID) {
        this.questionTypeID = questionTypeID;
    }

    public Integer getContentTagID() {
        return contentTagID;
    }

    public void setContentTagID(Integer contentTagID) {
        this.contentTagID = contentTagID;
    }

    public Object getStimulusID() {
        return stimulusID;
    }

    public void setStimulusID(Object stimulusID) {
        this.stimulusID = stimulusID;
    }

    public Object getStimulus() {
        return stimulus;
    }

    public void setStimulus(Object stimulus) {
        this.stimulus = stimulus;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAlternateText() {
        return alternateText;
    }

    public void setAlternateText(String alternateText) {
        this.alternateText = alternateText;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getGraphicFile() {
        return graphicFile;
    }

    public void setGraphicFile(String graphicFile) {
        this.graphicFile = graphicFile;
    }

    public Integer getCorrectCount() {
        return correctCount;
    }

    public void setCorrectCount(Integer correctCount) {
        this.correctCount = correctCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Boolean getIsValidated() {
        return isValidated;
    }

    public void setIsValidated(Boolean isValidated) {
        this.isValidated = isValidated;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public Boolean getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(Boolean isUsed) {
        this.isUsed = isUsed;
    }

    public String getExhibitFile() {
        return exhibitFile;
    }

    public void setExhibitFile(String exhibitFile) {
        this.exhibitFile = exhibitFile;
    }

    public Integer getLanguageID() {
        return languageID;
    }

    public void setLanguageID(Integer languageID) {
        this.languageID = languageID;
    }

    public Object getTQLogic() {
        return tQLogic;
    }

    public void setTQLogic(Object tQLogic) {
        this.tQLogic = tQLogic;
    }

    public Integer getSourceQuestionID() {
        return sourceQuestionID;
    }

    public void setSourceQuestionID(Integer sourceQuestionID) {
        this.sourceQuestionID = sourceQuestionID;
    }

    public Boolean getIsKeyAll() {
        return isKeyAll;
    }

    public void setIsKeyAll(Boolean isKeyAll) {
        this.isKeyAll = isKeyAll;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public Boolean getLockScramblePosition() {
        return lockScramblePosition;
    }

    public void setLockScramblePosition(Boolean lockScramblePosition) {
        this.lockScramblePosition = lockScramblePosition;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Object getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(Object videoFile) {
        this.videoFile = videoFile;
    }

    public String getAudioClosedCaptionFile() {
        return audioClosedCaptionFile;
    }

    public void setAudioClosedCaptionFile(String audioClosedCaptionFile) {
        this.audioClosedCaptionFile = audioClosedCaptionFile;
    }

    public String getVideoClosedCaptionFile() {
        return videoClosedCaptionFile;
    }

    public void setVideoClosedCaptionFile(String videoClosedCaptionFile) {
        this.videoClosedCaptionFile = videoClosedCaptionFile;
    }

    public Integer getCorrectScoreValue() {
        return correctScoreValue;
    }

    public void setCorrectScoreValue(Integer correctScoreValue) {
        this.correctScoreValue = correctScoreValue;
    }

    public Integer getInCorrectScoreValue() {
        return inCorrectScoreValue;
    }

    public void setInCorrectScoreValue(Integer inCorrectScoreValue) {
        this.inCorrectScoreValue = inCorrectScoreValue;
    }

    public Boolean getIsQuestionLevelRationale() {
        return isQuestionLevelRationale;
    }

    public void setIsQuestionLevelRationale(Boolean isQuestionLevelRationale) {
        this.isQuestionLevelRationale = isQuestionLevelRationale;
    }

    public String getRationale() {
        return rationale;
    }

    public void setRationale(String rationale) {
        this.rationale = rationale;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(String userCreated) {
        this.userCreated = userCreated;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public String getUserModified() {
        return userModified;
    }

    public void setUserModified(String userModified) {
        this.userModified = userModified;
    }

    public Integer getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(Integer questionNumber) {
        this.questionNumber = questionNumber;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getSubTestID() {
        return subTestID;
    }

    public void setSubTestID(Integer subTestID) {
        this.subTestID = subTestID;
    }

    public AssessmentAnswer getAssessmentAnswer() {
        return assessmentAnswer;
    }

    public void setAssessmentAnswer(AssessmentAnswer assessmentAnswer) {
        this.assessmentAnswer = assessmentAnswer;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from it changes this
     * question's choices directly. It is null when no choices were sent.
     */
    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public String getQuestionHotWords() {
        return questionHotWords;
    }

    public void setQuestionHotWords(String questionHotWords) {
        this.questionHotWords = questionHotWords;
    }

    public String getQuestionKeyWords() {
        return questionKeyWords;
    }

    public void setQuestionKeyWords(String questionKeyWords) {
        this.questionKeyWords = questionKeyWords;
    }

    public Boolean getIsFlaggedForReview() {
        return isFlaggedForReview;
    }

    public void setIsFlaggedForReview(Boolean isFlaggedForReview) {
        this.isFlaggedForReview = isFlaggedForReview;
    }

    public Boolean getMarkedForReview() {
        return markedForReview;
    }

    public void setMarkedForReview(Boolean markedForReview) {
        this.markedForReview = markedForReview;
    }

    public Boolean getIsRationalDisplayed() {
        return isRationalDisplayed;
    }

    public void setIsRationalDisplayed(Boolean isRationalDisplayed) {
        this.isRationalDisplayed = isRationalDisplayed;
    }

    public Integer getCorrectness() {
        return correctness;
    }

    public void setCorrectness(Integer correctness) {
        this.correctness = correctness;
    }

    public Boolean getHasBeenAnswered() {
        return hasBeenAnswered;
    }

    public void setHasBeenAnswered(Boolean hasBeenAnswered) {
        this.hasBeenAnswered = hasBeenAnswered;
    }

    public List<Object> getQuestionExhibits() {
        return questionExhibits;
    }

    public void setQuestionExhibits(List<Object> questionExhibits) {
        this.questionExhibits = questionExhibits;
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

    public Object getMultiSelects() {
        return multiSelects;
    }

    public void setMultiSelects(Object multiSelects) {
        this.multiSelects = multiSelects;
    }

    public Object getQuestionJson() {
        return questionJson;
    }

    public void setQuestionJson(Object questionJson) {
        this.questionJson = questionJson;
    }

    /**
     * Returns null until setQuestionType has been called, unless Gson filled the field from a
     * questionType key; questionTypeID is never consulted here.
     */
    public QUESTION_TYPE getQuestionType() {
        return questionType;
    }

    public void setQuestionType(QUESTION_TYPE questionType) {
        this.questionType = questionType;
    }

}
