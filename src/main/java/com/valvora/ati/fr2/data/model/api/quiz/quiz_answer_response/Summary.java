/*
 * Gson model for the summary part of a quiz answer reply. It carries user, booklet and section
 * IDs, the question number, scoring results and the answer as raw JSON text. getAnswer decodes
 * that text into a SubmitAnswerRequest.Answer when it can, and getAnswerString hands back the text
 * as received.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response;

import android.text.TextUtils;

import com.valvora.ati.fr2.data.model.api.quiz.request.SubmitAnswerRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Summary {
    @SerializedName("UserID")
    @Expose
    private Integer userID;
    @SerializedName("BookletID")
    @Expose
    private Integer bookletID;
    @SerializedName("SectionID")
    @Expose
    private Integer sectionID;
    @SerializedName("QuestionNumber")
    @Expose
    private Integer questionNumber;
    @SerializedName("ScoredCorrect")
    @Expose
    private Boolean scoredCorrect;
    @SerializedName("Correctness")
    @Expose
    private Integer correctness;
    @SerializedName("Answer")
    @Expose
    private String answer;

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public Integer getBookletID() {
        return bookletID;
    }

    public void setBookletID(Integer bookletID) {
        this.bookletID = bookletID;
    }

    public Integer getSectionID() {
        return sectionID;
    }

    public void setSectionID(Integer sectionID) {
        this.sectionID = sectionID;
    }

    public Integer getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(Integer questionNumber) {
        this.questionNumber = questionNumber;
    }

    public Boolean getScoredCorrect() {
        return scoredCorrect;
    }

    public void setScoredCorrect(Boolean scoredCorrect) {
        this.scoredCorrect = scoredCorrect;
    }

    public Integer getCorrectness() {
        return correctness;
    }

    public void setCorrectness(Integer correctness) {
        this.correctness = correctness;
    }

    /**
     * Returns null for null or empty text and for any text containing '[' anywhere, such as
     * "[1,2]". Other text is parsed by a new Gson on every call, so two calls give two separate
     * objects, and text Gson cannot map to SubmitAnswerRequest.Answer makes it throw instead of
     * returning null.
     */
    public SubmitAnswerRequest.Answer getAnswer() {

        return !TextUtils.isEmpty(answer) ? (!answer.contains("[") ? new Gson().fromJson(answer, SubmitAnswerRequest.Answer.class) : null) : null;
    }

    public String getAnswerString(){
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

}
