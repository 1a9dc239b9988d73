/*
 * Body for the open-page heartbeat post; Gson writes its three constructor-set final fields under
 * the keys ApplicationID, LearningUnitAttemptID and SessionKey.
 */
package com.valvora.ati.fr2.data.model.api.review.request;

import com.google.gson.annotations.SerializedName;

public class OpenPageHeartbeatRequest {

    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("LearningUnitAttemptID")
    private final long learningUnitAttemptID;
    @SerializedName("SessionKey")
    private final String sessionKey;

    public OpenPageHeartbeatRequest(int applicationID, long learningUnitAttemptID, String sessionKey) {
        this.applicationID = applicationID;
        this.learningUnitAttemptID = learningUnitAttemptID;
        this.sessionKey = sessionKey;
    }
}
