/*
 * Gson model holding the boolean stored under SyncTestAttemptResult in a reply's JSON object.
 */
package com.valvora.ati.fr2.data.model.api.quiz.sync_status;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncTestAttemptResponse {

    @SerializedName("SyncTestAttemptResult")
    @Expose
    private Boolean syncTestAttemptResult;

    public Boolean getSyncTestAttemptResult() {
        return syncTestAttemptResult;
    }

    public void setSyncTestAttemptResult(Boolean syncTestAttemptResult) {
        this.syncTestAttemptResult = syncTestAttemptResult;
    }

}
