/*
 * Packs the seven values of a stop-quiz call into one immutable object that Gson serializes field
 * by field. The constructor copies each argument unchanged and checks nothing, so a null message
 * or sessionID reaches the serializer as is.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class StopQuizRequest {
    /**
     * These keys begin lowercase, unlike the capitalized keys of most requests in this package.
     * JSON keys are case-sensitive, so renaming one changes what is sent.
     */
    @SerializedName("applicationID")
    private final int applicationID;
    @SerializedName("batchID")
    private final int batchID;
    @SerializedName("isStopped")
    private final boolean isStopped;
    @SerializedName("message")
    private final String message;
    @SerializedName("sessionID")
    private final String sessionID;
    @SerializedName("statusID")
    private final int statusID;
    @SerializedName("testAttemptID")
    private final int testAttemptID;

    public StopQuizRequest(int applicationID,
                           int batchID,
                           boolean isStopped,
                           String message,
                           String sessionID,
                           int statusID,
                           int testAttemptID) {
        this.applicationID = applicationID;
        this.batchID = batchID;
        this.isStopped = isStopped;
        this.message = message;
        this.sessionID = sessionID;
        this.statusID = statusID;
        this.testAttemptID = testAttemptID;
    }
}
