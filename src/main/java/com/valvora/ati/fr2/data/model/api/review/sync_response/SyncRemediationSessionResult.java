/*
 * Holds the TutorialAttemptID and UserSessionDetailID from a remediation-session sync as ints,
 * each left at 0 if its key is missing; there are no setters, so only Gson fills them.
 */
package com.valvora.ati.fr2.data.model.api.review.sync_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SyncRemediationSessionResult {
    @SerializedName("TutorialAttemptID")
    @Expose
    private int tutorialAttemptID;
    @SerializedName("UserSessionDetailID")
    @Expose
    private int userSessionDetailID;

    public int getTutorialAttemptID() {
        return tutorialAttemptID;
    }


    public int getUserSessionDetailID() {
        return userSessionDetailID;
    }

}
