/*
 * Holds the institution fields of a response as a Gson data object: four JSON keys map onto
 * nullable fields, and the accessors pass values through unchanged.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstitutionData {

    @SerializedName("InstitutionID")
    @Expose
    private Integer institutionID;
    @SerializedName("InstitutionName")
    @Expose
    private String institutionName;
    /**
     * A Boolean rather than a boolean, so an absent IsInstitutionCBC key reads as null, not false.
     * Boolean.TRUE.equals(getIsInstitutionCBC()) treats that case as false without unboxing.
     */
    @SerializedName("IsInstitutionCBC")
    @Expose
    private Boolean isInstitutionCBC;
    @SerializedName("EventLimit")
    @Expose
    private Integer eventLimit;

    public Integer getInstitutionID() {
        return institutionID;
    }

    public void setInstitutionID(Integer institutionID) {
        this.institutionID = institutionID;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public Boolean getIsInstitutionCBC() {
        return isInstitutionCBC;
    }

    public void setIsInstitutionCBC(Boolean isInstitutionCBC) {
        this.isInstitutionCBC = isInstitutionCBC;
    }

    public Integer getEventLimit() {
        return eventLimit;
    }

    public void setEventLimit(Integer eventLimit) {
        this.eventLimit = eventLimit;
    }

}
