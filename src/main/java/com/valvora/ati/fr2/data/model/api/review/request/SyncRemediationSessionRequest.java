/*
 * Body for the basic remediation-session sync, sending ApplicationID, ContentAreaID, SessionKey
 * and TestAttemptID. ReviewApi picks its overload from this type at compile time, so an argument
 * declared as this class always reaches the four-key version.
 */
package com.valvora.ati.fr2.data.model.api.review.request;

import com.google.gson.annotations.SerializedName;

public class SyncRemediationSessionRequest {
    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("ContentAreaID")
    private final long contentAreaID;
    @SerializedName("SessionKey")
    private final String sessionKey;
    @SerializedName("TestAttemptID")
    private final long testAttemptID;

    public SyncRemediationSessionRequest(int applicationID, long contentAreaID, String sessionKey, long testAttemptID) {
        this.applicationID = applicationID;
        this.contentAreaID = contentAreaID;
        this.sessionKey = sessionKey;
        this.testAttemptID = testAttemptID;
    }
}
