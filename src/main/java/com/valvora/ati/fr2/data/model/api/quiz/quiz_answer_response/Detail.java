/*
 * Gson model for one entry of the "Details" array in a quiz answer reply, holding a choice ID, its
 * rationale, whether it is correct and its text, each filled from the matching JSON key.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_answer_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Detail {

    @SerializedName("ChoiceID")
    @Expose
    private Integer choiceID;
    @SerializedName("Rationale")
    @Expose
    private String rationale;
    /**
     * Boxed Boolean that stays null when the JSON omits "IsCorrect", so unboxing the getter's
     * result without a null check throws NullPointerException.
     */
    @SerializedName("IsCorrect")
    @Expose
    private Boolean isCorrect;
    @SerializedName("Text")
    @Expose
    private String text;

    public Integer getChoiceID() {
        return choiceID;
    }

    public void setChoiceID(Integer choiceID) {
        this.choiceID = choiceID;
    }

    public String getRationale() {
        return rationale;
    }

    public void setRationale(String rationale) {
        this.rationale = rationale;
    }

    public Boolean getIsCorrect() {
        return isCorrect;
    }

    public void setIsCorrect(Boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
