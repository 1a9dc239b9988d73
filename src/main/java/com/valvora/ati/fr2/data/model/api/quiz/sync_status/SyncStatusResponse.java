/*
 * Gson model that maps the SyncTestStatusResult key of a reply's JSON object to a single boolean
 * flag.
 */
package com.valvora.ati.fr2.data.model.api.quiz.sync_status;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncStatusResponse {

    @SerializedName("SyncTestStatusResult")
    @Expose
    private Boolean syncTestStatusResult;

    public Boolean getSyncTestStatusResult() {
        return syncTestStatusResult;
    }

    public void setSyncTestStatusResult(Boolean syncTestStatusResult) {
        this.syncTestStatusResult = syncTestStatusResult;
    }
}
