/*
 * Holds an isbn and a subscription id that Gson fills from JSON keys of the same names, and that
 * Android can pass between components as a Parcel. The parcel constructor and writeToParcel must
 * handle the two strings in the same order, isbn first, or the values come back swapped.
 */
package com.valvora.ati.fr2.data.model.api.review;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SubscriptionReference implements Parcelable {
    @SerializedName("isbn")
    @Expose
    private String isbn;
    @SerializedName("subscriptionId")
    @Expose
    private String subscriptionId;

    /**
     * Reads the strings in the order writeToParcel wrote them; a null string that was written is
     * read back as null.
     */
    protected SubscriptionReference(Parcel in) {
        isbn = in.readString();
        subscriptionId = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild single instances and typed arrays.
     */
    public static final Creator<SubscriptionReference> CREATOR = new Creator<SubscriptionReference>() {
        @Override
        public SubscriptionReference createFromParcel(Parcel in) {
            return new SubscriptionReference(in);
        }

        @Override
        public SubscriptionReference[] newArray(int size) {
            return new SubscriptionReference[size];
        }
    };

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isbn);
        dest.writeString(subscriptionId);
    }
}
