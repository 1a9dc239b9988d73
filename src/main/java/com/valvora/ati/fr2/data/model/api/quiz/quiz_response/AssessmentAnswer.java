/*
 * Gson model for one stored answer in an assessment, keyed by attempt ID and question ID, with
 * correctness, demo and flagged-for-review flags plus creation data kept as strings. The answer
 * itself is held as raw JSON text: getAnswer decodes it into a SubmitAnswerRequest.Answer when it
 * can, and getAnswerString returns it unchanged.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import android.text.TextUtils;

import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitAnswerRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AssessmentAnswer {

    @SerializedName("TestAttemptID")
    @Expose
    private Integer testAttemptID;
    @SerializedName("QuestionID")
    @Expose
    private Integer questionID;
    /**
     * Held as a string, so setAnswer and getAnswerString store and return exactly the text given,
     * with no parsing.
     */
    @SerializedName("Answer")
    @Expose
    private String answer;
    @SerializedName("IsCorrect")
    @Expose
    private Boolean isCorrect;
    @SerializedName("IsDemo")
    @Expose
    private Boolean isDemo;
    @SerializedName("IsFlaggedForReview")
    @Expose
    private Boolean isFlaggedForReview;
    /**
     * Kept as the raw string from the JSON; nothing in this class parses it as a date.
     */
    @SerializedName("DateCreated")
    @Expose
    private String dateCreated;
    @SerializedName("UserCreated")
    @Expose
    private String userCreated;

    public Integer getTestAttemptID() {
        return testAttemptID;
    }

    public void setTestAttemptID(Integer testAttemptID) {
        this.testAttemptID = testAttemptID;
    }

    public Integer getQuestionID() {
        return questionID;
    }

    public void setQuestionID(Integer questionID) {
        this.questionID = questionID;
    }

    /**
     * Follows the same rule as Summary.getAnswer. Null or empty text yields null, and so does text
     * with a '[' in it, for example "[3]". Any other text is parsed by a new Gson on each call,
     * and text Gson cannot map to SubmitAnswerRequest.Answer throws instead of returning null.
     */
    public SubmitAnswerRequest.Answer getAnswer() {
        return !TextUtils.isEmpty(answer) ? (!answer.contains("[") ? new Gson().fromJson(answer, SubmitAnswerRequest.Answer.class) : null) : null;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAnswerString(){
        return answer;
    }

    public Boolean getIsCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(Boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public Boolean getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(Boolean isDemo) {
        this.isDemo = isDemo;
    }

    public Boolean getIsFlaggedForReview() {
        return isFlaggedForReview;
    }

    public void setIsFlaggedForReview(Boolean isFlaggedForReview) {
        this.isFlaggedForReview = isFlaggedForReview;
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

}
