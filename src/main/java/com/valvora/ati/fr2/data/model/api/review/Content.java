/*
 * Holds a review content category that moves three ways. Gson fills it from JSON, Parcelable lets
 * Android pass it between components, and Comparable lets a list of these be sorted by categoryId.
 * The parcel constructor reads fields in exactly the order writeToParcel writes them, so both must
 * change together or every later field shifts.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.util.List;
import java.util.regex.Pattern;

public class Content implements Parcelable, Comparable<Content> {

    @SerializedName("activeLearningTemplates")
    @Expose
    private List<ActiveLearningTemplate> activeLearningTemplates;
    @SerializedName("categoryId")
    @Expose
    private String categoryId;
    @SerializedName("categoryTitle")
    @Expose
    private String categoryTitle;
    @SerializedName("majorContentAreaLabel")
    @Expose
    private String majorContentAreaLabel;
    @SerializedName("outcomeVideos")
    @Expose
    private OutcomeVideo outcomeVideos;
    @SerializedName("sections")
    @Expose
    private List<Section> sections;
    @SerializedName("subSectionLabel")
    @Expose
    private String subSectionLabel;

    /**
     * Reached through CREATOR when unparcelling. The reads pair with the writes below:
     * createTypedArrayList with writeTypedList, and readParcelable with writeParcelable.
     */
    protected Content(Parcel in) {
        activeLearningTemplates = in.createTypedArrayList(ActiveLearningTemplate.CREATOR);
        categoryId = in.readString();
        categoryTitle = in.readString();
        majorContentAreaLabel = in.readString();
        // Passing OutcomeVideo's class loader lets the parcel find the nested object's class;
        // readParcelable returns null when a null was written.
        outcomeVideos = in.readParcelable(OutcomeVideo.class.getClassLoader());
        sections = in.createTypedArrayList(Section.CREATOR);
        subSectionLabel = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild one instance and newArray to size arrays of
     * Content.
     */
    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public List<ActiveLearningTemplate> getActiveLearningTemplates() {
        return activeLearningTemplates;
    }

    public void setActiveLearningTemplates(List<ActiveLearningTemplate> activeLearningTemplates) {
        this.activeLearningTemplates = activeLearningTemplates;
    }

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

    public Object getOutcomeVideos() {
        return outcomeVideos;
    }

    public void setOutcomeVideos(OutcomeVideo outcomeVideos) {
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

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(activeLearningTemplates);
        parcel.writeString(categoryId);
        parcel.writeString(categoryTitle);
        parcel.writeString(majorContentAreaLabel);
        // The flags argument is passed unchanged to the nested object's own writeToParcel.
        parcel.writeParcelable(outcomeVideos, i);
        parcel.writeTypedList(sections);
        parcel.writeString(subSectionLabel);
    }

    /**
     * Orders by categoryId as integers, so "9" comes before "10", where a string compare would put
     * "10" first. A null id comes first, then integer ids by value, then other ids as strings.
     */
    @Override
    public int compareTo(Content o) {
        return compareIds(categoryId, o.getCategoryId());
    }

    /**
     * Digit strings are parsed with BigInteger, so ids of any length compare without overflow. For
     * ("9","10") it compares 9 with 10 and returns a negative value. For ("7","abc") only the
     * first is numeric, giving -1. For ("007","7") the parsed values are equal, so it returns 0
     * even though the strings differ.
     */
    private static int compareIds(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        boolean numA = Pattern.matches("-?\\d+", a);
        boolean numB = Pattern.matches("-?\\d+", b);
        if (numA && numB) return new BigInteger(a).compareTo(new BigInteger(b));
        // Exactly one side is numeric here, so that side sorts first whatever its value, e.g. "-5"
        // before "a".
        if (numA != numB) return numA ? -1 : 1;
        // Neither side is numeric, so plain String order applies, where "B" precedes "a" because
        // uppercase letters have lower code points.
        return a.compareTo(b);
    }
}
