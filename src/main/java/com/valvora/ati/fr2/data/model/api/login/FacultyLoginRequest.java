/*
 * Immutable Gson request body carrying a faculty user's credentials, serialized under the JSON
 * keys Username and Password.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.SerializedName;

public class FacultyLoginRequest {

    @SerializedName("Username")
    private final String mUsername;

    @SerializedName("Password")
    private final String mPassword;

    public FacultyLoginRequest(String username, String password) {
        mUsername = username;
        mPassword = password;
    }
}
