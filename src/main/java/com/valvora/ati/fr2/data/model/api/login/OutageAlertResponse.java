/*
 * Gson response model wrapping the GetSiteFinityAlertsResult array, with each element kept as a
 * raw JsonObject for the caller to read.
 */
package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OutageAlertResponse {

    /**
     * The empty-list initializer leaves a non-null list when the key is absent, but an explicit
     * JSON null still overwrites it.
     */
    @SerializedName("GetSiteFinityAlertsResult")
    @Expose
    private List<JsonObject>  getSiteFinityAlertsResult = new ArrayList<>();

    /**
     *
     * @return The outage alert list
     */
    public List<JsonObject> getSiteFinityAlertsResult() {
        // Returns the field itself, not a copy.
        return getSiteFinityAlertsResult;
    }
}
