/*
 * Holds one lesson record decoded by Gson from JSON, with each field filled from the key in its
 * @SerializedName and exposed through plain getters and setters. Values are stored exactly as
 * decoded: dates stay strings, IDs and times stay nullable Integers, and three fields are typed as
 * Object. Nothing here validates or derives data, so a missing key leaves its field null.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * There is no declared constructor, so Gson uses the implicit one and every field starts null.
 */
public class Lesson {

    @SerializedName("AuthorizationID")
    @Expose
    private String authorizationID;
    @SerializedName("ContentProductBookletID")
    @Expose
    private Integer contentProductBookletID;
    /**
     * Typed as Object, so the decoded value may be a String, a Double, a map, a list or null,
     * depending on what the JSON holds here.
     */
    @SerializedName("DueDate")
    @Expose
    private Object dueDate;
    /**
     * Typed as String, so the date text is kept as sent, with no parsing or time-zone handling.
     */
    @SerializedName("ExpirationDate")
    @Expose
    private String expirationDate;
    @SerializedName("InstitutionPurchaseID")
    @Expose
    private Integer institutionPurchaseID;
    @SerializedName("LastAccessed")
    @Expose
    private String lastAccessed;
    @SerializedName("LearningActivityTypeID")
    @Expose
    private Integer learningActivityTypeID;
    @SerializedName("ModuleID")
    @Expose
    private Integer moduleID;
    /**
     * Typed as Object rather than String, so code that needs text must check the runtime type or
     * call toString. That also covers a Double if the JSON sends a number.
     */
    @SerializedName("Name")
    @Expose
    private Object name;
    /**
     * Stored as a raw Integer code with no mapping in this class, and null when the key is absent.
     */
    @SerializedName("StatusID")
    @Expose
    private Integer statusID;
    @SerializedName("StudentEngagementUsageDataModuleLesson")
    @Expose
    private Object studentEngagementUsageDataModuleLesson;
    /**
     * TimeSpent and TimeSuggested both arrive as nullable Integers. Comparing or subtracting them
     * needs null checks first, since unboxing null throws NullPointerException.
     */
    @SerializedName("TimeSpent")
    @Expose
    private Integer timeSpent;
    @SerializedName("TimeSuggested")
    @Expose
    private Integer timeSuggested;

    /**
     * @return The authorizationID
     */
    public String getAuthorizationID() {
        return authorizationID;
    }

    /**
     * @param authorizationID The AuthorizationID
     */
    public void setAuthorizationID(String authorizationID) {
        this.authorizationID = authorizationID;
    }

    /**
     * @return The contentProductBookletID
     */
    public Integer getContentProductBookletID() {
        return contentProductBookletID;
    }

    /**
     * @param contentProductBookletID The ContentProductBookletID
     */
    public void setContentProductBookletID(Integer contentProductBookletID) {
        this.contentProductBookletID = contentProductBookletID;
    }

    /**
     * @return The dueDate
     */
    public Object getDueDate() {
        return dueDate;
    }

    /**
     * @param dueDate The DueDate
     */
    public void setDueDate(Object dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * @return The expirationDate
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate The ExpirationDate
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return The institutionPurchaseID
     */
    public Integer getInstitutionPurchaseID() {
        return institutionPurchaseID;
    }

    /**
     * @param institutionPurchaseID The InstitutionPurchaseID
     */
    public void setInstitutionPurchaseID(Integer institutionPurchaseID) {
        this.institutionPurchaseID = institutionPurchaseID;
    }

    /**
     * @return The lastAccessed
     */
    public String getLastAccessed() {
        return lastAccessed;
    }

    /**
     * @param lastAccessed The LastAccessed
     */
    public void setLastAccessed(String lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    /**
     * @return The learningActivityTypeID
     */
    public Integer getLearningActivityTypeID() {
        return learningActivityTypeID;
    }

    /**
     * @param learningActivityTypeID The LearningActivityTypeID
     */
    public void setLearningActivityTypeID(Integer learningActivityTypeID) {
        this.learningActivityTypeID = learningActivityTypeID;
    }

    /**
     * @return The moduleID
     */
    public Integer getModuleID() {
        return moduleID;
    }

    /**
     * @param moduleID The ModuleID
     */
    public void setModuleID(Integer moduleID) {
        this.moduleID = moduleID;
    }

    /**
     * @return The name
     */
    public Object getName() {
        // Returns the decoded value untyped. A cast to String throws ClassCastException if the
        // JSON gave a number or an object.
        return name;
    }

    /**
     * @param name The Name
     */
    public void setName(Object name) {
        this.name = name;
    }

    /**
     * @return The statusID
     */
    public Integer getStatusID() {
        return statusID;
    }

    /**
     * @param statusID The StatusID
     */
    public void setStatusID(Integer statusID) {
        this.statusID = statusID;
    }

    /**
     * @return The studentEngagementUsageDataModuleLesson
     */
    public Object getStudentEngagementUsageDataModuleLesson() {
        return studentEngagementUsageDataModuleLesson;
    }

    /**
     * @param studentEngagementUsageDataModuleLesson The StudentEngagementUsageDataModuleLesson
     */
    public void setStudentEngagementUsageDataModuleLesson(Object studentEngagementUsageDataModuleLesson) {
        this.studentEngagementUsageDataModuleLesson = studentEngagementUsageDataModuleLesson;
    }

    /**
     * @return The timeSpent
     */
    public Integer getTimeSpent() {
        // Returns null, not 0, when the payload had no TimeSpent key.
        return timeSpent;
    }

    /**
     * @param timeSpent The TimeSpent
     */
    public void setTimeSpent(Integer timeSpent) {
        this.timeSpent = timeSpent;
    }

    /**
     * @return The timeSuggested
     */
    public Integer getTimeSuggested() {
        return timeSuggested;
    }

    /**
     * @param timeSuggested The TimeSuggested
     */
    public void setTimeSuggested(Integer timeSuggested) {
        // Accepts null, which clears the value the same way an absent key does.
        this.timeSuggested = timeSuggested;
    }

}
