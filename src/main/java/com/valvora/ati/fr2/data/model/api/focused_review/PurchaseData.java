/*
 * Holds one purchase record decoded from JSON by Gson, with one field per key named in
 * @SerializedName and a getter and setter per field that read or replace it without checks or
 * conversion.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseData {

    /**
     * Typed Object, so Gson stores a JSON string as String, a number as Double, an object as a
     * map, and null as null; cast only after checking the type.
     */
    @SerializedName("AccessKey")
    @Expose
    private Object accessKey;
    /**
     * Boxed, so it is null rather than 0 when the key is missing, and a fractional JSON number
     * here makes Gson fail the decode with JsonSyntaxException.
     */
    @SerializedName("AvailableUnit")
    @Expose
    private Integer availableUnit;
    @SerializedName("CompletionDate")
    @Expose
    private Object completionDate;
    @SerializedName("Description")
    @Expose
    private String description;
    @SerializedName("GraduatingClassID")
    @Expose
    private Integer graduatingClassID;
    @SerializedName("InstitutionPurchaseID")
    @Expose
    private Integer institutionPurchaseID;
    /**
     * Either flag may be null when its key is absent, so unboxing it in a condition throws
     * NullPointerException.
     */
    @SerializedName("IsSelfPay")
    @Expose
    private Boolean isSelfPay;
    @SerializedName("IsSubscription")
    @Expose
    private Boolean isSubscription;
    /**
     * Held as a String while the other IDs are Integers; Gson's string adapter also accepts a bare
     * JSON number here, so 42 arrives as "42".
     */
    @SerializedName("ProductID")
    @Expose
    private String productID;
    /**
     * Kept as raw JSON text; no date parsing happens here.
     */
    @SerializedName("PurchaseDate")
    @Expose
    private String purchaseDate;
    @SerializedName("Source")
    @Expose
    private String source;
    /**
     * Boxed like availableUnit; nothing in this class relates the two counts to each other.
     */
    @SerializedName("UnitCount")
    @Expose
    private Integer unitCount;

    public Object getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(Object accessKey) {
        this.accessKey = accessKey;
    }

    public Integer getAvailableUnit() {
        return availableUnit;
    }

    public void setAvailableUnit(Integer availableUnit) {
        this.availableUnit = availableUnit;
    }

    public Object getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Object completionDate) {
        this.completionDate = completionDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getGraduatingClassID() {
        return graduatingClassID;
    }

    public void setGraduatingClassID(Integer graduatingClassID) {
        this.graduatingClassID = graduatingClassID;
    }

    public Integer getInstitutionPurchaseID() {
        return institutionPurchaseID;
    }

    public void setInstitutionPurchaseID(Integer institutionPurchaseID) {
        this.institutionPurchaseID = institutionPurchaseID;
    }

    public Boolean getIsSelfPay() {
        return isSelfPay;
    }

    public void setIsSelfPay(Boolean isSelfPay) {
        this.isSelfPay = isSelfPay;
    }

    public Boolean getIsSubscription() {
        return isSubscription;
    }

    public void setIsSubscription(Boolean isSubscription) {
        this.isSubscription = isSubscription;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Integer getUnitCount() {
        return unitCount;
    }

    public void setUnitCount(Integer unitCount) {
        this.unitCount = unitCount;
    }

}
