/*
 * Holds review content under the same seven JSON keys as Content, filled by Gson, but as a plain
 * class that is not Parcelable and has no ordering.
 */
package com.valvora.ati.fr2.data.model.api.review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReviewContent{
    /**
     * Like sections, this list is initialised to null and left null when the key is missing.
     */
    @SerializedName("activeLearningTemplates")
    @Expose
    private List<ActiveLearningTemplate> activeLearningTemplates = null;
    @SerializedName("categoryId")
    @Expose
    private String categoryId;
    @SerializedName("categoryTitle")
    @Expose
    private String categoryTitle;
    @SerializedName("majorContentAreaLabel")
    @Expose
    private String majorContentAreaLabel;
    /**
     * Object-typed, so Gson builds a map for a JSON object, a list for an array or a Double for a
     * number. Callers must check the type before using it.
     */
    @SerializedName("outcomeVideos")
    @Expose
    private Object outcomeVideos;
    @SerializedName("sections")
    @Expose
    private List<Section> sections = null;
    @SerializedName("subSectionLabel")
    @Expose
    private String subSectionLabel;

    public List<ActiveLearningTemplate> getActiveLearningTemplates() {
        return activeLearningTemplates;
    }

    public void setActiveLearningTemplates(List<ActiveLearningTemplate> activeLearningTemplates) {
        this.activeLearningTemplates = activeLearningTemplates;
    }

    /**
     * categoryId is a String here, as in Content, but this class defines no comparison on it.
     */
    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getMajorContentAreaLabel() {
        return majorContentAreaLabel;
    }

    public void setMajorContentAreaLabel(String majorContentAreaLabel) {
        this.majorContentAreaLabel = majorContentAreaLabel;
    }

    /**
     * Returns whatever Gson built for outcomeVideos, without converting it to OutcomeVideo.
     */
    public Object getOutcomeVideos() {
        return outcomeVideos;
    }

    public void setOutcomeVideos(Object outcomeVideos) {
        this.outcomeVideos = outcomeVideos;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    public String getSubSectionLabel() {
        return subSectionLabel;
    }

    public void setSubSectionLabel(String subSectionLabel) {
        this.subSectionLabel = subSectionLabel;
    }
}
