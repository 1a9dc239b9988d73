/*
 * Holds one subtopic score entry as Gson maps it from JSON, with a nested list of question
 * subtopics; the accessors only get and set fields.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubTopic {
    @SerializedName("ContentTagID")
    @Expose
    private int contentTagID;
    /**
     * CorrectPercent and Percent are two separate stored values; neither is derived from the other
     * or from Total here.
     */
    @SerializedName("CorrectPercent")
    @Expose
    private double correctPercent;
    /**
     * This key is written "hasPDF" while the other keys start in uppercase. Gson matches keys
     * case-sensitively, so "HasPDF" in a payload would leave the field false.
     */
    @SerializedName("hasPDF")
    @Expose
    private boolean hasPDF;
    @SerializedName("ParentContentTagID")
    @Expose
    private int parentContentTagID;
    @SerializedName("Percent")
    @Expose
    private double percent;
    @SerializedName("QuestionID")
    @Expose
    private int questionID;
    /**
     * Null until the payload supplies the key, so a missing list reads back as null rather than
     * empty.
     */
    @SerializedName("QuestionSubTopics")
    @Expose
    private List<QuestionSubTopic> questionSubTopics = null;
    @SerializedName("SubTopic")
    @Expose
    private String subTopic;
    @SerializedName("Total")
    @Expose
    private int total;

    public int getContentTagID() {
        return contentTagID;
    }

    public void setContentTagID(int contentTagID) {
        this.contentTagID = contentTagID;
    }

    public double getCorrectPercent() {
        return correctPercent;
    }

    public void setCorrectPercent(double correctPercent) {
        this.correctPercent = correctPercent;
    }

    public int getParentContentTagID() {
        return parentContentTagID;
    }

    public void setParentContentTagID(int parentContentTagID) {
        this.parentContentTagID = parentContentTagID;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public int getQuestionID() {
        return questionID;
    }

    public void setQuestionID(int questionID) {
        this.questionID = questionID;
    }

    public List<QuestionSubTopic> getQuestionSubTopics() {
        return questionSubTopics;
    }

    public void setQuestionSubTopics(List<QuestionSubTopic> questionSubTopics) {
        this.questionSubTopics = questionSubTopics;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public void setSubTopic(String subTopic) {
        this.subTopic = subTopic;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Placed after the other accessors but behaves the same way: it returns the stored flag, which
     * is false when the key was missing.
     */
    public boolean getHasPDF() {
        return hasPDF;
    }

    public void setHasPDF(boolean hasPDF) {
        this.hasPDF = hasPDF;
    }
}
