/*
 * Immutable Gson request body pairing an application ID with the session key to end.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class LogoutRequest {

    @SerializedName("ApplicationID")
    private final int applicationID;

    /**
     * Gson drops a null sessionKey by default, so the key is absent from the JSON rather than
     * null.
     */
    @SerializedName("SessionKey")
    private final String sessionKey;

    public LogoutRequest(final int applicationID, final String sessionKey) {
        this.applicationID = applicationID;
        this.sessionKey = sessionKey;
    }
}
