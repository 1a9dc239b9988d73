/*
 * Immutable Gson request body for a password-recovery call, carrying a username and an integer
 * email type that is passed through as given.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordRequest {

    @SerializedName("Username")
    private final String mUsername;

    @SerializedName("EmailType")
    private final int mEmailType;

    public ForgotPasswordRequest(String username, int emailType) {
        mUsername = username;
        mEmailType = emailType;
    }
}
