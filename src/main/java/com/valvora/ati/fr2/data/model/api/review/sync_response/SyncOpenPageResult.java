/*
 * Reads SyncOpenPageResult as a primitive long, so a reply without that key leaves it at 0 rather
 * than null.
 */
package com.valvora.ati.fr2.data.model.api.review.sync_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncOpenPageResult {
    @SerializedName("SyncOpenPageResult")
    @Expose
    private long syncOpenPageResult;

    public long getSyncOpenPageResult() {
        return syncOpenPageResult;
    }
}
