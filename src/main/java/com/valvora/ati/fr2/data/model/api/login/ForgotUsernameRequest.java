/*
 * Immutable Gson request body holding only an email address, serialized under the JSON key Email.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class ForgotUsernameRequest {

    @SerializedName("Email")
    private final String mEmail;

    public ForgotUsernameRequest(String email) {
        mEmail = email;
    }
}
