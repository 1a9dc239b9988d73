/*
 * Receives the OpenPageActivityResult value as a plain String; nothing here parses it further, and
 * it stays null when the key is missing from the reply.
 */
package com.valvora.ati.fr2.data.model.api.review.sync_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OpenPageActivityResponse {
    @SerializedName("OpenPageActivityResult")
    @Expose
    private String openPageActivityResult;

    public String getOpenPageActivityResult() {
        return openPageActivityResult;
    }

    public void setOpenPageActivityResult(String openPageActivityResult) {
        this.openPageActivityResult = openPageActivityResult;
    }
}
