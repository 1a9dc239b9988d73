/*
 * Wraps the study materials list that Gson reads from the "GetStudyMaterialsResult" key; the list
 * is null, not empty, when that key is absent.
 */
package com.valvora.ati.fr2.data.model.api.review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetStudyMaterialsResponse {

    @SerializedName("GetStudyMaterialsResult")
    @Expose
    private List<GetStudyMaterialsResult> getStudyMaterialsResult = null;

    public List<GetStudyMaterialsResult> getStudyMaterialsResult() {
        return getStudyMaterialsResult;
    }

    public void setStudyMaterialsResult(List<GetStudyMaterialsResult> getStudyMaterialsResult) {
        this.getStudyMaterialsResult = getStudyMaterialsResult;
    }
}
