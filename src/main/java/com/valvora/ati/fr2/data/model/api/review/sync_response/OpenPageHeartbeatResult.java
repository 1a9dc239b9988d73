/*
 * Reads the heartbeat reply's flag as a boxed Boolean, which stays null if the key is absent, so
 * unboxing it directly can throw.
 */
package com.valvora.ati.fr2.data.model.api.review.sync_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OpenPageHeartbeatResult {
    @SerializedName("OpenPageHeartbeatResult")
    @Expose
    private Boolean openPageHeartbeatResult;

    public Boolean getOpenPageHeartbeatResult() {
        return openPageHeartbeatResult;
    }
}
