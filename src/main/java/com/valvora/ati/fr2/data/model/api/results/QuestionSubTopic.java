/*
 * Gson model for a question's sub-topic: its content tag id, descriptor, question id, PDF flag and
 * a nested list of FocusedReviewInfo entries. A single deserialization pass therefore builds the
 * sub-topic together with its review items.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionSubTopic {

    @SerializedName("ContentTagID")
    @Expose
    private int contentTagID;

    @SerializedName("Descriptor")
    @Expose
    private String descriptor;

    @SerializedName("FocusedReviewInfos")
    @Expose
    private List<FocusedReviewInfo> focusedReviewInfos = null;

    @SerializedName("QuestionID")
    @Expose
    private int questionID;

    @SerializedName("hasPDF")
    @Expose
    private boolean hasPDF;

    public int getContentTagID() {
        return contentTagID;
    }

    public void setContentTagID(int contentTagID) {
        this.contentTagID = contentTagID;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public List<FocusedReviewInfo> getFocusedReviewInfos() {
        return focusedReviewInfos;
    }

    public void setFocusedReviewInfos(List<FocusedReviewInfo> focusedReviewInfos) {
        this.focusedReviewInfos = focusedReviewInfos;
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }


    /**
     * Named getHasPDF rather than isHasPDF; it returns false when hasPDF was absent.
     */
    public boolean getHasPDF() {
        return hasPDF;
    }

    public void setHasPDF(boolean hasPDF) {
        this.hasPDF = hasPDF;
    }
}
