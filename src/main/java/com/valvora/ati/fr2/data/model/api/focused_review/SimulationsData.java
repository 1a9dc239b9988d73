/*
 * Carries one simulation learning-activity record that Gson reads from JSON, pairing counters and
 * IDs with the list of Module entries it contains. Every scalar is boxed, so a key absent from the
 * JSON leaves its field null rather than zero. Callers that unbox a field, for example to compare
 * modulesAccessed with modulesCount, must check for null first.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SimulationsData {

    @SerializedName("InstitutionPurchaseID")
    @Expose
    private Integer institutionPurchaseID;
    @SerializedName("LearningActivityID")
    @Expose
    private Integer learningActivityID;
    @SerializedName("LearningActivityName")
    @Expose
    private String learningActivityName;
    /**
     * Object-typed, so Gson keeps the raw JSON value (a number as Double, a string, a map or
     * null), and the caller decides how to read it.
     */
    @SerializedName("LearningUnitID")
    @Expose
    private Object learningUnitID;
    /**
     * Starts as an empty list, so getModules does not return null when the key is absent. An
     * explicit JSON null or setModules(null) still replaces it with null.
     */
    @SerializedName("Modules")
    @Expose
    private List<Module> modules = new ArrayList<>();
    @SerializedName("ModulesAccessed")
    @Expose
    private Integer modulesAccessed;
    @SerializedName("ModulesCount")
    @Expose
    private Integer modulesCount;
    @SerializedName("ResultsCount")
    @Expose
    private Integer resultsCount;
    @SerializedName("SimulationType")
    @Expose
    private Integer simulationType;
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;

    public Integer getInstitutionPurchaseID() {
        return institutionPurchaseID;
    }

    public void setInstitutionPurchaseID(Integer institutionPurchaseID) {
        this.institutionPurchaseID = institutionPurchaseID;
    }

    public Integer getLearningActivityID() {
        return learningActivityID;
    }

    public void setLearningActivityID(Integer learningActivityID) {
        this.learningActivityID = learningActivityID;
    }

    public String getLearningActivityName() {
        return learningActivityName;
    }

    public void setLearningActivityName(String learningActivityName) {
        this.learningActivityName = learningActivityName;
    }

    public Object getLearningUnitID() {
        return learningUnitID;
    }

    public void setLearningUnitID(Object learningUnitID) {
        this.learningUnitID = learningUnitID;
    }

    public List<Module> getModules() {
        // Returns the stored list itself, so adding or removing through it changes this object.
        return modules;
    }

    public void setModules(List<Module> modules) {
        // Keeps the caller's list reference, so later changes the caller makes show through
        // getModules.
        this.modules = modules;
    }

    public Integer getModulesAccessed() {
        return modulesAccessed;
    }

    public void setModulesAccessed(Integer modulesAccessed) {
        this.modulesAccessed = modulesAccessed;
    }

    public Integer getModulesCount() {
        return modulesCount;
    }

    public void setModulesCount(Integer modulesCount) {
        this.modulesCount = modulesCount;
    }

    public Integer getResultsCount() {
        return resultsCount;
    }

    public void setResultsCount(Integer resultsCount) {
        this.resultsCount = resultsCount;
    }

    public Integer getSimulationType() {
        return simulationType;
    }

    public void setSimulationType(Integer simulationType) {
        this.simulationType = simulationType;
    }

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

}
