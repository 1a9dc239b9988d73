/*
 * Pairs a key with an application ID for session setup, serialized by Gson as SessionKey and
 * ApplicationID.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class SetUpSessionRequest {

    /**
     * The constructor's encryptedKey argument is sent under the JSON key SessionKey.
     */
    @SerializedName("SessionKey")
    private final String mEncryptedKey;

    @SerializedName("ApplicationID")
    private final int mApplicationID;

    public SetUpSessionRequest(String encryptedKey, int applicationID) {
        mEncryptedKey  = encryptedKey;
        mApplicationID = applicationID;
    }
}
