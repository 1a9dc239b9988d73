/*
 * Review model for one section, with its id, label and isbn taken from the matching JSON keys, and
 * parcelable so it can travel in an Intent or Bundle.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Section implements Parcelable {
    @SerializedName("sectionId")
    @Expose
    private String sectionId;
    @SerializedName("label")
    @Expose
    private String label;
    @SerializedName("isbn")
    @Expose
    private String isbn;

    protected Section(Parcel in) {
        // Reads in the write order of writeToParcel: sectionId, label, isbn. All three are
        // strings, so a mismatch would not fail but would quietly put values into the wrong
        // fields.
        sectionId = in.readString();
        label = in.readString();
        isbn = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild the object from a Parcel.
     */
    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public String getSectionId() {
        return sectionId;
    }

    public String getLabel() {
        return label;
    }

    public String getIsbn() {
        return isbn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sectionId);
        dest.writeString(label);
        dest.writeString(isbn);
    }
}
