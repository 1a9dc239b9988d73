/*
 * Gson model of one answer choice, read from the ChoiceID, Text, IsCorrect and Rationale keys; the
 * setters also let code build or change a choice.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One answer choice of an AssessmentQuestion. Text and Rationale are base64 HTML.
 */
public class Choice {

    @SerializedName("ChoiceID")
    @Expose
    private Integer choiceID;
    @SerializedName("Text")
    @Expose
    private String text;
    /**
     * Boxed, so the value stays null when the key is missing, and unboxing it in a condition would
     * then throw NullPointerException.
     */
    @SerializedName("IsCorrect")
    @Expose
    private Boolean isCorrect;
    @SerializedName("Rationale")
    @Expose
    private String rationale;

    /**
     * Public no-argument constructor, which Gson uses to create the instance before it sets the
     * fields.
     */
    public Choice() {
    }

    public Integer getChoiceID() {
        return choiceID;
    }

    public void setChoiceID(Integer choiceID) {
        this.choiceID = choiceID;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getIsCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(Boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public String getRationale() {
        return rationale;
    }

    public void setRationale(String rationale) {
        this.rationale = rationale;
    }
}
