/*
 * Immutable Gson request body sent within an existing session, carrying an application ID, a
 * session key and an application name.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class TermsOfUseRequest {

    @SerializedName("ApplicationID")
    private final int applicationID;

    @SerializedName("SessionKey")
    private final String sessionKey;

    @SerializedName("ApplicationName")
    private final String applicationName;

    /**
     * All three values are stored as given; null strings are left out of Gson output by default,
     * while the int always appears.
     */
    public TermsOfUseRequest(final int applicationID, final String sessionKey, final String applicationName) {
        this.applicationID = applicationID;
        this.sessionKey = sessionKey;
        this.applicationName = applicationName;
    }
}
