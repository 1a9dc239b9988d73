package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A single item of a learning loop list, filled in by Gson from JSON. Its natural order looks only
 * at assessmentPoolId, so two items with the same pool id compare as equal even when every other
 * field differs. That order does not agree with equals, which comes from Object. A TreeSet or
 * TreeMap keyed by these items therefore keeps only one item per pool id and drops the rest.
 */
public class LearningLoopListItem implements Comparable<LearningLoopListItem> {

    @SerializedName("AssessmentBatchID")
    @Expose
    private Object assessmentBatchID;
    @SerializedName("AssessmentData")
    @Expose
    private AssessmentData assessmentData;
    @SerializedName("AssessmentInstitution")
    @Expose
    private Object assessmentInstitution;
    @SerializedName("AssessmentInstitutionID")
    @Expose
    private Object assessmentInstitutionID;
    /**
     * The only field compareTo reads; sorting needs it non-null on every item in the list.
     */
    @SerializedName("AssessmentPoolId")
    @Expose
    private Integer assessmentPoolId;
    @SerializedName("AssessmentPoolName")
    @Expose
    private String assessmentPoolName;
    @SerializedName("AssessmentType")
    @Expose
    private Integer assessmentType;
    @SerializedName("Assessments")
    @Expose
    private Object assessments;
    @SerializedName("AuthorizationID")
    @Expose
    private String authorizationID;
    @SerializedName("BatchName")
    @Expose
    private String batchName;
    @SerializedName("BookletID")
    @Expose
    private Object bookletID;
    /**
     * Starts empty, so a missing key gives an empty list, but an explicit JSON null replaces it
     * with null.
     */
    @SerializedName("ContentAreas")
    @Expose
    private List<String> contentAreas = new ArrayList<>();
    @SerializedName("Created")
    @Expose
    private String created;
    @SerializedName("DateAssigned")
    @Expose
    private String dateAssigned;
    @SerializedName("DueDate")
    @Expose
    private Object dueDate;
    @SerializedName("EBookData")
    @Expose
    private Object eBookData;
    @SerializedName("Ended")
    @Expose
    private Object ended;
    @SerializedName("ExpirationDate")
    @Expose
    private Object expirationDate;
    /**
     * The Boolean fields are null when their key is absent; unboxing one straight into a boolean
     * condition then throws NullPointerException.
     */
    @SerializedName("HasBeenRenewed")
    @Expose
    private Boolean hasBeenRenewed;
    @SerializedName("Index")
    @Expose
    private Integer index;
    @SerializedName("IndividualPaymentRequired")
    @Expose
    private Boolean individualPaymentRequired;
    @SerializedName("InstitutionID")
    @Expose
    private Integer institutionID;
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    @SerializedName("IsExpired")
    @Expose
    private Boolean isExpired;
    @SerializedName("IsOnlineStorePurchase")
    @Expose
    private Boolean isOnlineStorePurchase;
    @SerializedName("IsOriginalSubscriptionPurchase")
    @Expose
    private Boolean isOriginalSubscriptionPurchase;
    @SerializedName("IsSelfPay")
    @Expose
    private Boolean isSelfPay;
    @SerializedName("LastAccessed")
    @Expose
    private String lastAccessed;
    @SerializedName("LearningActivityTypeID")
    @Expose
    private Integer learningActivityTypeID;
    @SerializedName("LearningLoopListItemID")
    @Expose
    private Integer learningLoopListItemID;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("OrderID")
    @Expose
    private Object orderID;
    @SerializedName("PasswordRequired")
    @Expose
    private Boolean passwordRequired;
    /**
     * Price and tax take only whole JSON numbers; a value with a fraction such as 9.99 makes Gson
     * reject the whole response instead of truncating.
     */
    @SerializedName("Price")
    @Expose
    private Integer price;
    @SerializedName("PurchaseData")
    @Expose
    private PurchaseData purchaseData;
    @SerializedName("RemediationData")
    @Expose
    private Object remediationData;
    @SerializedName("ResourceID")
    @Expose
    private Integer resourceID;
    @SerializedName("ResourceType")
    @Expose
    private Integer resourceType;
    @SerializedName("SemesterPaymentRequired")
    @Expose
    private Boolean semesterPaymentRequired;
    @SerializedName("SimulationsData")
    @Expose
    private SimulationsData simulationsData;
    @SerializedName("Started")
    @Expose
    private Object started;
    @SerializedName("StatusMessage")
    @Expose
    private Object statusMessage;
    @SerializedName("StudentEngagementUsageDataCardFront")
    @Expose
    private Object studentEngagementUsageDataCardFront;
    @SerializedName("TabIndex")
    @Expose
    private Integer tabIndex;
    @SerializedName("Tax")
    @Expose
    private Integer tax;
    @SerializedName("TestTypeID")
    @Expose
    private Integer testTypeID;
    @SerializedName("TimeSpent")
    @Expose
    private Integer timeSpent;
    @SerializedName("TutorialData")
    @Expose
    private TutorialData tutorialData;
    @SerializedName("UserInstitution")
    @Expose
    private Integer userInstitution;
    @SerializedName("UserTerms")
    @Expose
    private Object userTerms;

    /**
     * @return The assessmentBatchID
     */
    public Object getAssessmentBatchID() {
        return assessmentBatchID;
    }

    /**
     * @param assessmentBatchID The AssessmentBatchID
     */
    public void setAssessmentBatchID(Object assessmentBatchID) {
        this.assessmentBatchID = assessmentBatchID;
    }

    /**
     * @return The assessmentData
     */
    public AssessmentData getAssessmentData() {
        return assessmentData;
    }

    /**
     * @param assessmentData The AssessmentData
     */
    public void setAssessmentData(AssessmentData assessmentData) {
        this.assessmentData = assessmentData;
    }

    /**
     * @return The assessmentInstitution
     */
    public Object getAssessmentInstitution() {
        return assessmentInstitution;
    }

    /**
     * @param assessmentInstitution The AssessmentInstitution
     */
    public void setAssessmentInstitution(Object assessmentInstitution) {
        this.assessmentInstitution = assessmentInstitution;
    }

    /**
     * @return The assessmentInstitutionID
     */
    public Object getAssessmentInstitutionID() {
        return assessmentInstitutionID;
    }

    /**
     * @param assessmentInstitutionID The AssessmentInstitutionID
     */
    public void setAssessmentInstitutionID(Object assessmentInstitutionID) {
        this.assessmentInstitutionID = assessmentInstitutionID;
    }

    /**
     * @return The assessmentPoolId
     */
    public Integer getAssessmentPoolId() {
        return assessmentPoolId;
    }

    /**
     * @param assessmentPoolId The AssessmentPoolId
     */
    public void setAssessmentPoolId(Integer assessmentPoolId) {
        this.assessmentPoolId = assessmentPoolId;
    }

    /**
     * @return The assessmentPoolName
     */
    public String getAssessmentPoolName() {
        return assessmentPoolName;
    }

    /**
     * @param assessmentPoolName The AssessmentPoolName
     */
    public void setAssessmentPoolName(String assessmentPoolName) {
        this.assessmentPoolName = assessmentPoolName;
    }

    /**
     * @return The assessmentType
     */
    public Integer getAssessmentType() {
        return assessmentType;
    }

    /**
     * @param assessmentType The AssessmentType
     */
    public void setAssessmentType(Integer assessmentType) {
        this.assessmentType = assessmentType;
    }

    /**
     * @return The assessments
     */
    public Object getAssessments() {
        return assessments;
    }

    /**
     * @param assessments The Assessments
     */
    public void setAssessments(Object assessments) {
        this.assessments = assessments;
    }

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
     * @return The batchName
     */
    public String getBatchName() {
        return batchName;
    }

    /**
     * @param batchName The BatchName
     */
    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    /**
     * @return The bookletID
     */
    public Object getBookletID() {
        return bookletID;
    }

    /**
     * @param bookletID The BookletID
     */
    public void setBookletID(Object bookletID) {
        this.bookletID = bookletID;
    }

    /**
     * @return The contentAreas
     */
    public List<String> getContentAreas() {
        // Returns the stored list itself, so changes made through it change this item.
        return contentAreas;
    }

    /**
     * @param contentAreas The ContentAreas
     */
    public void setContentAreas(List<String> contentAreas) {
        // Keeps the caller's list reference without copying; a null argument is stored as is.
        this.contentAreas = contentAreas;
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
     * @return The dateAssigned
     */
    public String getDateAssigned() {
        return dateAssigned;
    }

    /**
     * @param dateAssigned The DateAssigned
     */
    public void setDateAssigned(String dateAssigned) {
        this.dateAssigned = dateAssigned;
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
     * @return The ended
     */
    public Object getEnded() {
        return ended;
    }

    /**
     * @param ended The Ended
     */
    public void setEnded(Object ended) {
        this.ended = ended;
    }

    /**
     * @return The expirationDate
     */
    public Object getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate The ExpirationDate
     */
    public void setExpirationDate(Object expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return The hasBeenRenewed
     */
    public Boolean getHasBeenRenewed() {
        return hasBeenRenewed;
    }

    /**
     * @param hasBeenRenewed The HasBeenRenewed
     */
    public void setHasBeenRenewed(Boolean hasBeenRenewed) {
        this.hasBeenRenewed = hasBeenRenewed;
    }

    /**
     * @return The index
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * @param index The Index
     */
    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * @return The individualPaymentRequired
     */
    public Boolean getIndividualPaymentRequired() {
        return individualPaymentRequired;
    }

    /**
     * @param individualPaymentRequired The IndividualPaymentRequired
     */
    public void setIndividualPaymentRequired(Boolean individualPaymentRequired) {
        this.individualPaymentRequired = individualPaymentRequired;
    }

    /**
     * @return The institutionID
     */
    public Integer getInstitutionID() {
        return institutionID;
    }

    /**
     * @param institutionID The InstitutionID
     */
    public void setInstitutionID(Integer institutionID) {
        this.institutionID = institutionID;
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
     * @return The isExpired
     */
    public Boolean getIsExpired() {
        return isExpired;
    }

    /**
     * @param isExpired The IsExpired
     */
    public void setIsExpired(Boolean isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * @return The isOnlineStorePurchase
     */
    public Boolean getIsOnlineStorePurchase() {
        return isOnlineStorePurchase;
    }

    /**
     * @param isOnlineStorePurchase The IsOnlineStorePurchase
     */
    public void setIsOnlineStorePurchase(Boolean isOnlineStorePurchase) {
        this.isOnlineStorePurchase = isOnlineStorePurchase;
    }

    /**
     * @return The isOriginalSubscriptionPurchase
     */
    public Boolean getIsOriginalSubscriptionPurchase() {
        return isOriginalSubscriptionPurchase;
    }

    /**
     * @param isOriginalSubscriptionPurchase The IsOriginalSubscriptionPurchase
     */
    public void setIsOriginalSubscriptionPurchase(Boolean isOriginalSubscriptionPurchase) {
        this.isOriginalSubscriptionPurchase = isOriginalSubscriptionPurchase;
    }

    /**
     * @return The isSelfPay
     */
    public Boolean getIsSelfPay() {
        return isSelfPay;
    }

    /**
     * @param isSelfPay The IsSelfPay
     */
    public void setIsSelfPay(Boolean isSelfPay) {
        this.isSelfPay = isSelfPay;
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
     * @return The orderID
     */
    public Object getOrderID() {
        return orderID;
    }

    /**
     * @param orderID The OrderID
     */
    public void setOrderID(Object orderID) {
        this.orderID = orderID;
    }

    /**
     * @return The passwordRequired
     */
    public Boolean getPasswordRequired() {
        return passwordRequired;
    }

    /**
     * @param passwordRequired The PasswordRequired
     */
    public void setPasswordRequired(Boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    /**
     * @return The price
     */
    public Integer getPrice() {
        return price;
    }

    /**
     * @param price The Price
     */
    public void setPrice(Integer price) {
        this.price = price;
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
     * @return The remediationData
     */
    public Object getRemediationData() {
        return remediationData;
    }

    /**
     * @param remediationData The RemediationData
     */
    public void setRemediationData(Object remediationData) {
        this.remediationData = remediationData;
    }

    /**
     * @return The resourceID
     */
    public Integer getResourceID() {
        return resourceID;
    }

    /**
     * @param resourceID The ResourceID
     */
    public void setResourceID(Integer resourceID) {
        this.resourceID = resourceID;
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
     * @return The started
     */
    public Object getStarted() {
        return started;
    }

    /**
     * @param started The Started
     */
    public void setStarted(Object started) {
        this.started = started;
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
     * @return The tabIndex
     */
    public Integer getTabIndex() {
        return tabIndex;
    }

    /**
     * @param tabIndex The TabIndex
     */
    public void setTabIndex(Integer tabIndex) {
        this.tabIndex = tabIndex;
    }

    /**
     * @return The tax
     */
    public Integer getTax() {
        return tax;
    }

    /**
     * @param tax The Tax
     */
    public void setTax(Integer tax) {
        this.tax = tax;
    }

    /**
     * @return The testTypeID
     */
    public Integer getTestTypeID() {
        return testTypeID;
    }

    /**
     * @param testTypeID The TestTypeID
     */
    public void setTestTypeID(Integer testTypeID) {
        this.testTypeID = testTypeID;
    }

    /**
     * @return The timeSpent
     */
    public Integer getTimeSpent() {
        return timeSpent;
    }

    /**
     * @param timeSpent The TimeSpent
     */
    public void setTimeSpent(Integer timeSpent) {
        this.timeSpent = timeSpent;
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
        this.tutorialData = tutorialData;
    }

    /**
     * @return The userInstitution
     */
    public Integer getUserInstitution() {
        return userInstitution;
    }

    /**
     * @param userInstitution The UserInstitution
     */
    public void setUserInstitution(Integer userInstitution) {
        this.userInstitution = userInstitution;
    }

    /**
     * @return The userTerms
     */
    public Object getUserTerms() {
        return userTerms;
    }

    /**
     * @param userTerms The UserTerms
     */
    public void setUserTerms(Object userTerms) {
        this.userTerms = userTerms;
    }

    /**
     * Both this item and the argument need a non-null assessmentPoolId. A null on either side
     * throws NullPointerException, and so does a null argument. The order is ascending and uses
     * Integer.compareTo, so large or negative ids cannot overflow as a subtraction could. Example:
     * pool ids 7, 3, 7 sort to 3, 7, 7. List.sort and Collections.sort are stable, so the two
     * items with id 7 keep the order they had in the response.
     */
    @Override
    public int compareTo(LearningLoopListItem item) {
        // Sort based on assessment pool id.
        return this.assessmentPoolId.compareTo(item.getAssessmentPoolId());
    }
}
