/*
 * Wraps the remediation-session reply: the JSON object under SyncRemediationSessionResult maps
 * into a nested result object, which is null if the key is missing, so reading its ids without a
 * check can throw NullPointerException.
 */
package com.valvora.ati.fr2.data.model.api.review.sync_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncRemediationSessionResponse {
    @SerializedName("SyncRemediationSessionResult")
    @Expose
    private SyncRemediationSessionResult syncRemediationSessionResult;

    public SyncRemediationSessionResult getSyncRemediationSessionResult() {
        return syncRemediationSessionResult;
    }

    public void setSyncRemediationSessionResult(SyncRemediationSessionResult syncRemediationSessionResult) {
        this.syncRemediationSessionResult = syncRemediationSessionResult;
    }

}
