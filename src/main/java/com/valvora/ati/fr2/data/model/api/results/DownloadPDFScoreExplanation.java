/*
 * Gson model wrapping the nested GetPDFPageResult object of a reply in one field.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DownloadPDFScoreExplanation {

    @SerializedName("GetPDFPageResult")
    @Expose
    private GetPDFPageResult getPDFPageResult;

    /**
     * Despite the name, this returns the GetPDFPageResult object rather than raw bytes, and the
     * setter likewise takes that object.
     */
    public GetPDFPageResult getPdfDataBytes() {
        return getPDFPageResult;
    }

    public void setPdfDataBytes(GetPDFPageResult getPDFPageResult) {
        this.getPDFPageResult = getPDFPageResult;
    }

}
