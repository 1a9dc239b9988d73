/*
 * Holds the focused review payload, with its lists of content, learning templates, videos and
 * references, and carries it across Android components as a Parcelable. Gson fills it from JSON,
 * while CREATOR and writeToParcel turn it into a Parcel and back. Both sides handle the same six
 * values in the same order. Any field added must be written and read at the same position in both,
 * or the later fields read the wrong data.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FocusedReviewData implements Parcelable {

    @SerializedName("activeLearningTemplates")
    @Expose
    private List<ActiveLearningTemplate> activeLearningTemplates = null;
    @SerializedName("contents")
    @Expose
    private List<Content> contents = null;
    @SerializedName("outcomeVideos")
    @Expose
    private List<OutcomeVideo> outcomeVideos = null;
    @SerializedName("subscriptionReferences")
    @Expose
    private List<SubscriptionReference> subscriptionReferences = null;
    @SerializedName("testType")
    @Expose
    private String testType;
    @SerializedName("title")
    @Expose
    private String title;

    /**
     * Each list is rebuilt with its element type's CREATOR. A list written as null comes back
     * null, because writeTypedList records a null list as a -1 count and createTypedArrayList
     * returns null for it.
     */
    protected FocusedReviewData(Parcel in) {
        activeLearningTemplates = in.createTypedArrayList(ActiveLearningTemplate.CREATOR);
        contents = in.createTypedArrayList(Content.CREATOR);
        // Here outcomeVideos is a list, unlike the single OutcomeVideo held by Content.
        outcomeVideos = in.createTypedArrayList(OutcomeVideo.CREATOR);
        subscriptionReferences = in.createTypedArrayList(SubscriptionReference.CREATOR);
        testType = in.readString();
        title = in.readString();
    }

    public static final Creator<FocusedReviewData> CREATOR = new Creator<FocusedReviewData>() {
        @Override
        public FocusedReviewData createFromParcel(Parcel in) {
            return new FocusedReviewData(in);
        }

        @Override
        public FocusedReviewData[] newArray(int size) {
            return new FocusedReviewData[size];
        }
    };

    public List<ActiveLearningTemplate> getActiveLearningTemplates() {
        return activeLearningTemplates;
    }

    public void setActiveLearningTemplates(List<ActiveLearningTemplate> activeLearningTemplates) {
        this.activeLearningTemplates = activeLearningTemplates;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public List<OutcomeVideo> getOutcomeVideos() {
        return outcomeVideos;
    }

    public void setOutcomeVideos(List<OutcomeVideo> outcomeVideos) {
        this.outcomeVideos = outcomeVideos;
    }

    public List<SubscriptionReference> getSubscriptionReferences() {
        return subscriptionReferences;
    }

    public void setSubscriptionReferences(List<SubscriptionReference> subscriptionReferences) {
        this.subscriptionReferences = subscriptionReferences;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // Zero means none of the parcelled values is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the contract with the parcel constructor above: the four lists first, then
        // testType, then title.
        parcel.writeTypedList(activeLearningTemplates);
        parcel.writeTypedList(contents);
        parcel.writeTypedList(outcomeVideos);
        parcel.writeTypedList(subscriptionReferences);
        parcel.writeString(testType);
        parcel.writeString(title);
    }
}
