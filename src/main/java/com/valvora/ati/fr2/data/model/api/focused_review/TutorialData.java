/*
 * Holds a tutorial's summary as Gson parses it from JSON: its ID and type, its status, closed and
 * flash-card flags, module counters, and the list of Module entries. All scalars are boxed, so any
 * of them can be null when the key is missing. Nothing here relates modulesAccessed to
 * modulesCount or to the size of modules.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TutorialData {
    @SerializedName("IsClosed")
    @Expose
    private Boolean isClosed;

    @SerializedName("IsFlashCardEnabled")
    @Expose
    private Boolean isFlashCardEnabled;

    @SerializedName("ModulesAccessed")
    @Expose
    private Integer modulesAccessed;

    @SerializedName("ModulesCount")
    @Expose
    private Integer modulesCount;

    @SerializedName("StatusID")
    @Expose
    private Integer statusID;

    @SerializedName("TutorialID")
    @Expose
    private Integer tutorialID;

    @SerializedName("TutorialTypeID")
    @Expose
    private Integer tutorialTypeID;

    /**
     * Initialized empty, so a JSON object without a Modules key still yields a usable list.
     * getModules returns this same list, and setModules swaps in the caller's reference, null
     * included.
     */
    @SerializedName("Modules")
    @Expose
    private List<Module> modules = new ArrayList<>();

    public Boolean getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(Boolean isClosed) {
        this.isClosed = isClosed;
    }

    public Boolean getIsFlashCardEnabled() {
        // Returns the boxed flag, which is null when the key was absent or null, so test it with
        // Boolean.TRUE.equals before branching.
        return isFlashCardEnabled;
    }

    public void setIsFlashCardEnabled(Boolean isFlashCardEnabled) {
        this.isFlashCardEnabled = isFlashCardEnabled;
    }

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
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

    public Integer getStatusID() {
        return statusID;
    }

    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    public Integer getTutorialID() {
        return tutorialID;
    }

    public void setTutorialID(Integer tutorialID) {
        this.tutorialID = tutorialID;
    }

    public Integer getTutorialTypeID() {
        return tutorialTypeID;
    }

    public void setTutorialTypeID(Integer tutorialTypeID) {
        this.tutorialTypeID = tutorialTypeID;
    }
}
