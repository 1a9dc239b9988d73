/*
 * Gson model for one topic entry of a results reply: a tag id and parent tag id, a percentage, a
 * display name, a PDF flag and a nested list of SubTopic entries. Gson fills each field from the
 * JSON key named in its annotation. The accessors only read or replace those fields, with no
 * checks.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FocusReviewTopic {

    @SerializedName("ContentTagID")
    @Expose
    private int contentTagID;

    @SerializedName("ParentContentTagID")
    @Expose
    private int parentContentTagID;

    @SerializedName("Percent")
    @Expose
    private Double percent;

    @SerializedName("SubTopics")
    @Expose
    private List<SubTopic> subTopics = null;

    @SerializedName("TopicName")
    @Expose
    private String topicName;

    @SerializedName("hasPDF")
    @Expose
    private boolean hasPDF;

    public int getContentTagID() {
        return contentTagID;
    }

    public void setContentTagID(int contentTagID) {
        this.contentTagID = contentTagID;
    }

    public int getParentContentTagID() {
        return parentContentTagID;
    }

    public void setParentContentTagID(int parentContentTagID) {
        this.parentContentTagID = parentContentTagID;
    }

    public Double getPercent() {
        return percent;
    }

    public void setPercent(Double percent) {
        this.percent = percent;
    }

    public List<SubTopic> getSubTopics() {
        return subTopics;
    }

    public void setSubTopics(List<SubTopic> subTopics) {
        this.subTopics = subTopics;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public boolean getHasPDF() {
        return hasPDF;
    }

    public void setHasPDF(boolean hasPDF) {
        this.hasPDF = hasPDF;
    }
}
