/*
 * Gson response model with one Boolean read from the LogOutResult key.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogoutResponse {

    @SerializedName("LogOutResult")
    @Expose
    private Boolean logOutResult;

    /**
     * @return The logOutResult
     */
    public Boolean getLogOutResult() {
        // This is null when the key is missing, so unboxing it directly would throw
        // NullPointerException.
        return logOutResult;
    }
}
