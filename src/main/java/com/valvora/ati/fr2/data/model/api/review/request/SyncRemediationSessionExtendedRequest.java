/*
 * Body for the second syncRemediationSession overload in ReviewApi: the four keys of the plain
 * request plus TutorialAttemptID and UserSessionDetailID, the same two keys that
 * SyncRemediationSessionResult reads.
 */
package com.valvora.ati.fr2.data.model.api.review.request;

import com.google.gson.annotations.SerializedName;

public class SyncRemediationSessionExtendedRequest {
    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("ContentAreaID")
    private final long contentAreaID;
    @SerializedName("SessionKey")
    private final String sessionKey;
    @SerializedName("TestAttemptID")
    private final long testAttemptID;
    @SerializedName("TutorialAttemptID")
    private final long tutorialAttemptID;
    @SerializedName("UserSessionDetailID")
    private final long userSessionDetailID;

    /**
     * The two added ids are long here, while SyncRemediationSessionResult holds them as int, so
     * its getters can be passed straight in because int widens to long.
     */
    public SyncRemediationSessionExtendedRequest(int applicationID, long contentAreaID, String sessionKey, long testAttemptID, long tutorialAttemptID, long userSessionDetailID) {
        this.applicationID = applicationID;
        this.contentAreaID = contentAreaID;
        this.sessionKey = sessionKey;
        this.testAttemptID = testAttemptID;
        this.tutorialAttemptID = tutorialAttemptID;
        this.userSessionDetailID = userSessionDetailID;
    }

}
