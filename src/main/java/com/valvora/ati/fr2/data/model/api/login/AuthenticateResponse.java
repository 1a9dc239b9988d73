package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthenticateResponse {

    @SerializedName("AuthenticateResult")
    @Expose
    private AuthenticateResult authenticateResult;

    /**
     * @return The authenticateResult, null when the key is absent
     */
    public AuthenticateResult getAuthenticateResult() {
        return authenticateResult;
    }
}
