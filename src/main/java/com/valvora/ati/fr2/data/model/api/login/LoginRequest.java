/*
 * Immutable Gson request body for login that carries a username, a password and an application ID,
 * each under its SerializedName key.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("Username")
    private final String mUsername;

    @SerializedName("Password")
    private final String mPassword;

    /**
     * As a primitive int, ApplicationID always appears in the JSON, unlike a null string field,
     * which Gson omits by default.
     */
    @SerializedName("ApplicationID")
    private final int mApplicationID;

    public LoginRequest(String username, String password, int applicationID) {
        mUsername = username;
        mPassword = password;
        mApplicationID = applicationID;
    }
}
