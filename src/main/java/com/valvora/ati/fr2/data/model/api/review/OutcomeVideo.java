/*
 * Review model for one video with a title and a url, filled by Gson from the same-named keys and
 * parcelable for passing between Android components.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OutcomeVideo implements Parcelable {
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("url")
    @Expose
    private String url;

    protected OutcomeVideo(Parcel in) {
        // Parcel values carry no names, so title is read first and url second, in the order
        // writeToParcel writes them. Swapping either side would put the url into the title.
        title = in.readString();
        url = in.readString();
    }

    public static final Creator<OutcomeVideo> CREATOR = new Creator<OutcomeVideo>() {
        @Override
        public OutcomeVideo createFromParcel(Parcel in) {
            return new OutcomeVideo(in);
        }

        @Override
        public OutcomeVideo[] newArray(int size) {
            return new OutcomeVideo[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
    }
}
