package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "GetPDFPageResult" object of a score-explanation download. The page's PDF bytes arrive as a
 * JSON number array.
 */
public class GetPDFPageResult {

    @SerializedName("PdfData")
    @Expose
    private byte[] pdfData;

    public byte[] getPdfData() {
        return pdfData;
    }
}
