/*
 * Review model holding one template title, read by Gson from the "title" key and passed between
 * Android components as a Parcel.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActiveLearningTemplate implements Parcelable {
    @SerializedName("title")
    @Expose
    private String title;

    /**
     * Reads the single string that writeToParcel writes; any field added later has to be read and
     * written in the same position in both.
     */
    protected ActiveLearningTemplate(Parcel in) {
        title = in.readString();
    }

    public static final Creator<ActiveLearningTemplate> CREATOR = new Creator<ActiveLearningTemplate>() {
        @Override
        public ActiveLearningTemplate createFromParcel(Parcel in) {
            return new ActiveLearningTemplate(in);
        }

        @Override
        public ActiveLearningTemplate[] newArray(int size) {
            return new ActiveLearningTemplate[size];
        }
    };

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        // Only a String is written, with no file descriptors, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
    }
}
