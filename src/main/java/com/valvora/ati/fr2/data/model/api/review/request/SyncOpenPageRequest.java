/*
 * Body for the sync open-page post; Gson writes its five final fields under the annotated keys.
 */
package com.valvora.ati.fr2.data.model.api.review.request;

import com.google.gson.annotations.SerializedName;

public class SyncOpenPageRequest {

    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("AuthorizationID")
    private final String authorizationID;
    @SerializedName("OpenPageID")
    private final int openPageID;
    @SerializedName("ModuleID")
    private final int moduleID;
    @SerializedName("SessionKey")
    private final String sessionKey;

    /**
     * Takes moduleID before openPageID, the reverse of the field order, so a call such as (app,
     * auth, 7, 12, key) sends ModuleID 7 and OpenPageID 12.
     */
    public SyncOpenPageRequest(int applicationID, String authorizationID, int moduleID, int openPageID, String sessionKey) {
        this.applicationID = applicationID;
        this.authorizationID = authorizationID;
        this.openPageID = openPageID;
        this.moduleID = moduleID;
        this.sessionKey = sessionKey;
    }
}
