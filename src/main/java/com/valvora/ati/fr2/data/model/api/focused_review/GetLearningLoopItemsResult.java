/*
 * Holds one decoded entry of a learning-loop result as Gson maps it from JSON: each field is
 * filled from the JSON key named in its @SerializedName, and the getters and setters only read and
 * write those fields. Nested objects are decoded into AssessmentData, PurchaseData,
 * SimulationsData and TutorialData, and the LearningLoopListItems array becomes a list of
 * LearningLoopListItem. A key missing from the payload leaves its field at the Java default, which
 * is null for every field except the list. No method validates, converts or derives a value, so
 * callers must handle nulls and raw strings themselves.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no declared constructor, so Gson builds instances through the implicit no-argument one
 * and the list initializer runs before JSON values are applied.
 */
public class GetLearningLoopItemsResult {

    /**
     * Left null when the AssessmentData key is absent or null in the payload.
     */
    @SerializedName("AssessmentData")
    @Expose
    private AssessmentData assessmentData;
    /**
     * Kept as the raw JSON string with no date parsing, so any format handling belongs to the
     * caller.
     */
    @SerializedName("Created")
    @Expose
    private String created;
    /**
     * Typed as Object, so Gson picks the Java type from the JSON value: a string stays a String, a
     * number becomes a Double, an object becomes a map and an array becomes a list. JSON null or a
     * missing key gives null.
     */
    @SerializedName("DueDate")
    @Expose
    private Object dueDate;
    @SerializedName("EBookData")
    @Expose
    private Object eBookData;
    /**
     * A wrapper type, so a missing key stays null rather than false, and unboxing it in a
     * condition without a null check throws NullPointerException.
     */
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    @SerializedName("LastAccessed")
    @Expose
    private String lastAccessed;
    /**
     * Integer rather than int, so an absent ID reads as null and can be told apart from an ID of
     * 0.
     */
    @SerializedName("LearningActivityTypeID")
    @Expose
    private Integer learningActivityTypeID;
    @SerializedName("LearningLoopListID")
    @Expose
    private Integer learningLoopListID;
    @SerializedName("LearningLoopListItemID")
    @Expose
    private Integer learningLoopListItemID;
    /**
     * Starts as an empty list, so a payload without this key still yields a list. An explicit JSON
     * null replaces it with null, so the empty default is not guaranteed.
     */
    @SerializedName("LearningLoopListItems")
    @Expose
    private List<LearningLoopListItem> learningLoopListItems = new ArrayList<>();
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("PurchaseData")
    @Expose
    private PurchaseData purchaseData;
    @SerializedName("ResourceType")
    @Expose
    private Integer resourceType;
    @SerializedName("SemesterPaymentRequired")
    @Expose
    private Boolean semesterPaymentRequired;
    @SerializedName("SimulationsData")
    @Expose
    private SimulationsData simulationsData;
    /**
     * Decoded the same way as DueDate: its Java type depends on the JSON value sent.
     */
    @SerializedName("StatusMessage")
    @Expose
    private Object statusMessage;
    @SerializedName("StudentEngagementUsageDataCardFront")
    @Expose
    private Object studentEngagementUsageDataCardFront;
    @SerializedName("TutorialData")
    @Expose
    private TutorialData tutorialData;

    /**
     * @return The assessmentData
     */
    public Object getAssessmentData() {
        // Declared to return Object although the field is AssessmentData, so callers need a cast
        // to reach AssessmentData members.
        return assessmentData;
    }

    /**
     * @param assessmentData The AssessmentData
     */
    public void setAssessmentData(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
    }

    /**
     * @return The created
     */
    public String getCreated() {
        return created;
    }

    /**
     * @param created The Created
     */
    public void setCreated(String created) {
        this.created = created;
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
     * @return The eBookData
     */
    public Object getEBookData() {
        return eBookData;
    }

    /**
     * @param eBookData The EBookData
     */
    public void setEBookData(Object eBookData) {
        this.eBookData = eBookData;
    }

    /**
     * @return The isActive
     */
    public Boolean getIsActive() {
        return isActive;
    }

    /**
     * @param isActive The IsActive
     */
    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    /**
     * @return The isEnabled
     */
    public Boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * @param isEnabled The IsEnabled
     */
    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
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
     * @return The learningLoopListID
     */
    public Integer getLearningLoopListID() {
        return learningLoopListID;
    }

    /**
     * @param learningLoopListID The LearningLoopListID
     */
    public void setLearningLoopListID(Integer learningLoopListID) {
        this.learningLoopListID = learningLoopListID;
    }

    /**
     * @return The learningLoopListItemID
     */
    public Integer getLearningLoopListItemID() {
        return learningLoopListItemID;
    }

    /**
     * @param learningLoopListItemID The LearningLoopListItemID
     */
    public void setLearningLoopListItemID(Integer learningLoopListItemID) {
        this.learningLoopListItemID = learningLoopListItemID;
    }

    /**
     * @return The learningLoopListItems
     */
    public List<LearningLoopListItem> getLearningLoopListItems() {
        // Returns the stored list itself, so changes made through it are visible in this object.
        return learningLoopListItems;
    }

    /**
     * @param learningLoopListItems The LearningLoopListItems
     */
    public void setLearningLoopListItems(List<LearningLoopListItem> learningLoopListItems) {
        // Stores the given reference without copying it. Passing null makes later
        // getLearningLoopListItems calls return null.
        this.learningLoopListItems = learningLoopListItems;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The purchaseData
     */
    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    /**
     * @param purchaseData The PurchaseData
     */
    public void setPurchaseData(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }

    /**
     * @return The resourceType
     */
    public Integer getResourceType() {
        return resourceType;
    }

    /**
     * @param resourceType The ResourceType
     */
    public void setResourceType(Integer resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * @return The semesterPaymentRequired
     */
    public Boolean getSemesterPaymentRequired() {
        return semesterPaymentRequired;
    }

    /**
     * @param semesterPaymentRequired The SemesterPaymentRequired
     */
    public void setSemesterPaymentRequired(Boolean semesterPaymentRequired) {
        this.semesterPaymentRequired = semesterPaymentRequired;
    }

    /**
     * @return The simulationsData
     */
    public SimulationsData getSimulationsData() {
        return simulationsData;
    }

    /**
     * @param simulationsData The SimulationsData
     */
    public void setSimulationsData(SimulationsData simulationsData) {
        this.simulationsData = simulationsData;
    }

    /**
     * @return The statusMessage
     */
    public Object getStatusMessage() {
        return statusMessage;
    }

    /**
     * @param statusMessage The StatusMessage
     */
    public void setStatusMessage(Object statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * @return The studentEngagementUsageDataCardFront
     */
    public Object getStudentEngagementUsageDataCardFront() {
        return studentEngagementUsageDataCardFront;
    }

    /**
     * @param studentEngagementUsageDataCardFront The StudentEngagementUsageDataCardFront
     */
    public void setStudentEngagementUsageDataCardFront(Object studentEngagementUsageDataCardFront) {
        this.studentEngagementUsageDataCardFront = studentEngagementUsageDataCardFront;
    }

    /**
     * @return The tutorialData
     */
    public TutorialData getTutorialData() {
        return tutorialData;
    }

    /**
     * @param tutorialData The TutorialData
     */
    public void setTutorialData(TutorialData tutorialData) {
        // Replaces the nested object outright; old and new values are not merged.
        this.tutorialData = tutorialData;
    }

}
