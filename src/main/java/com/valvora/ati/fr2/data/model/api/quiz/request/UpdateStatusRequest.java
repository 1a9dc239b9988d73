/*
 * Carries time values for a booklet within a user session, plus a fromClose flag. Gson serializes
 * the seven final fields under keys that begin lowercase.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class UpdateStatusRequest {
    @SerializedName("applicationID")
    private final int applicationID;
    @SerializedName("bookletID")
    private final int bookletID;
    @SerializedName("fromClose")
    private final boolean fromClose;
    /**
     * Both time values are longs passed straight through; the class neither clamps negatives nor
     * converts units.
     */
    @SerializedName("pauseTimeLeft")
    private final long pauseTimeLeft;
    /**
     * sessionKey is the only nullable field; with Gson defaults a null key is left out of the JSON
     * rather than sent as null.
     */
    @SerializedName("sessionKey")
    private final String sessionKey;
    @SerializedName("timeLeft")
    private final long timeLeft;
    @SerializedName("userSessionDetailID")
    private final long userSessionDetailID;

    public UpdateStatusRequest(int applicationID,
                               int bookletID,
                               boolean fromClose,
                               long pauseTimeLeft,
                               String sessionKey,
                               long timeLeft,
                               long userSessionDetailID) {
        this.applicationID = applicationID;
        this.bookletID = bookletID;
        this.fromClose = fromClose;
        this.pauseTimeLeft = pauseTimeLeft;
        this.sessionKey = sessionKey;
        this.timeLeft = timeLeft;
        this.userSessionDetailID = userSessionDetailID;
    }
}
