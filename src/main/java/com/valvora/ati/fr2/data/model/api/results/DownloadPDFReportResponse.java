/*
 * Gson model that carries the bytes found under the GetPDFReportResult key of a reply.
 */
package com.valvora.ati.fr2.data.model.api.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DownloadPDFReportResponse {

    @SerializedName("GetPDFReportResult")
    @Expose
    private byte[] pdfDataBytes;


    public byte[] getPdfDataBytes() {
        return pdfDataBytes;
    }

    public void setPdfDataBytes(byte[] pdfDataBytes) {
        this.pdfDataBytes = pdfDataBytes;
    }

}
