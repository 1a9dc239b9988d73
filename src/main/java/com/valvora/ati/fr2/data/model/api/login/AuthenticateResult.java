package com.valvora.ati.fr2.data.model.api.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the login response. Each field is filled by reflection from the JSON key in its
 * SerializedName, so renaming a Java field is harmless, but editing that string silently drops the
 * value. Expose only matters when the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation, and every field here carries it. All fields are boxed or
 * Object, so any of them stays null when its key is missing or is JSON null.
 */
public class AuthenticateResult {

    /**
     * A Float, not a float, so a missing factor reads as null rather than 0, and unboxing it into
     * arithmetic then throws NullPointerException.
     */
    @SerializedName("AccommodationFactor")
    @Expose
    private Float accommodationFactor;
    @SerializedName("City")
    @Expose
    private String city;
    /**
     * Integer IDs: a JSON number with a fraction or outside int range makes Gson reject the whole
     * response with a JsonSyntaxException, not just this field.
     */
    @SerializedName("CountryID")
    @Expose
    private Integer countryID;
    /**
     * Declared as Object, so Gson keeps the JSON shape: a string becomes a String, any number a
     * Double, an object a map and an array a list. Check the runtime type before casting.
     */
    @SerializedName("DomainUserName")
    @Expose
    private Object domainUserName;
    @SerializedName("EMail")
    @Expose
    private String eMail;
    @SerializedName("FirstName")
    @Expose
    private String firstName;
    /**
     * Boolean flags are null when absent. Testing one directly in an if unboxes it and throws
     * NullPointerException, while Boolean.TRUE.equals(...) treats absent as false.
     */
    @SerializedName("ForcePasswordChange")
    @Expose
    private Boolean forcePasswordChange;
    @SerializedName("ForceSecurityQuestionChange")
    @Expose
    private Boolean forceSecurityQuestionChange;
    @SerializedName("ISOCountryCode")
    @Expose
    private String iSOCountryCode;
    @SerializedName("InstitutionID")
    @Expose
    private Integer institutionID;
    @SerializedName("InstitutionName")
    @Expose
    private String institutionName;
    @SerializedName("IsBringYourOwnDevice")
    @Expose
    private Boolean isBringYourOwnDevice;
    @SerializedName("IsCARPStudent")
    @Expose
    private Boolean isCARPStudent;
    @SerializedName("IsPulseEnabled")
    @Expose
    private Boolean isPulseEnabled;
    @SerializedName("IsSecureBrowserEnabled")
    @Expose
    private Boolean isSecureBrowserEnabled;
    @SerializedName("IsVATIParticipant")
    @Expose
    private Boolean isVATIParticipant;
    @SerializedName("LastName")
    @Expose
    private String lastName;
    /**
     * Object like DomainUserName; the runtime type follows whatever JSON value arrived.
     */
    @SerializedName("MiddleName")
    @Expose
    private Object middleName;
    /**
     * Object as well, so its runtime type follows the JSON value.
     */
    @SerializedName("Password")
    @Expose
    private Object password;
    @SerializedName("Phone")
    @Expose
    private String phone;
    @SerializedName("PulseInstitutionID")
    @Expose
    private Integer pulseInstitutionID;
    @SerializedName("PulseSecurityToken")
    @Expose
    private String pulseSecurityToken;
    @SerializedName("ReturningATIUser")
    @Expose
    private Boolean returningATIUser;
    @SerializedName("RoleID")
    @Expose
    private Integer roleID;
    /**
     * Object as well, so its runtime type follows the JSON value.
     */
    @SerializedName("SessionData")
    @Expose
    private Object sessionData;
    @SerializedName("SessionKey")
    @Expose
    private String sessionKey;
    @SerializedName("ShowNonCarpFocusedReviewMessage")
    @Expose
    private Boolean showNonCarpFocusedReviewMessage;
    @SerializedName("ShowTerms")
    @Expose
    private Boolean showTerms;
    /**
     * Unlike the other IDs this is a String. Gson still accepts a numeric JSON value here and
     * keeps its text, so no number parsing applies.
     */
    @SerializedName("StateID")
    @Expose
    private String stateID;
    @SerializedName("Street")
    @Expose
    private String street;
    @SerializedName("Street2")
    @Expose
    private String street2;
    @SerializedName("Street3")
    @Expose
    private String street3;
    @SerializedName("TermsText")
    @Expose
    private String termsText;
    @SerializedName("UseNewATI")
    @Expose
    private Boolean useNewATI;
    /**
     * An Integer like the other IDs, and it follows the same parse rules.
     */
    @SerializedName("UserID")
    @Expose
    private Integer userID;
    /**
     * Kept as the raw server text; no date parsing happens in this class.
     */
    @SerializedName("UserLastLogin")
    @Expose
    private String userLastLogin;
    @SerializedName("Username")
    @Expose
    private String username;
    /**
     * A String, so leading zeros in a code survive parsing.
     */
    @SerializedName("Zip")
    @Expose
    private String zip;

    /**
     * @return The accommodationFactor
     */
    public Float getAccommodationFactor() {
        return accommodationFactor;
    }

    /**
     * @param accommodationFactor The AccommodationFactor
     */
    public void setAccommodationFactor(Float accommodationFactor) {
        // Gson never calls these setters; it writes fields directly, so checks added to a setter
        // do not run on parsed responses.
        this.accommodationFactor = accommodationFactor;
    }

    /**
     * @return The city
     */
    public String getCity() {
        return city;
    }

    /**
     * @param city The City
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return The countryID
     */
    public Integer getCountryID() {
        return countryID;
    }

    /**
     * @param countryID The CountryID
     */
    public void setCountryID(Integer countryID) {
        this.countryID = countryID;
    }

    /**
     * @return The domainUserName
     */
    public Object getDomainUserName() {
        return domainUserName;
    }

    /**
     * @param domainUserName The DomainUserName
     */
    public void setDomainUserName(Object domainUserName) {
        this.domainUserName = domainUserName;
    }

    /**
     * @return The eMail
     */
    public String getEMail() {
        return eMail;
    }

    /**
     * @param eMail The EMail
     */
    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    /**
     * @return The firstName
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param firstName The FirstName
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * @return The forcePasswordChange
     */
    public Boolean getForcePasswordChange() {
        // Null when the server omitted the flag, so callers must pick a default rather than assume
        // true or false.
        return forcePasswordChange;
    }

    /**
     * @param forcePasswordChange The ForcePasswordChange
     */
    public void setForcePasswordChange(Boolean forcePasswordChange) {
        this.forcePasswordChange = forcePasswordChange;
    }

    /**
     * @return The forceSecurityQuestionChange
     */
    public Boolean getForceSecurityQuestionChange() {
        return forceSecurityQuestionChange;
    }

    /**
     * @param forceSecurityQuestionChange The ForceSecurityQuestionChange
     */
    public void setForceSecurityQuestionChange(Boolean forceSecurityQuestionChange) {
        this.forceSecurityQuestionChange = forceSecurityQuestionChange;
    }

    /**
     * @return The iSOCountryCode
     */
    public String getISOCountryCode() {
        return iSOCountryCode;
    }

    /**
     * @param iSOCountryCode The ISOCountryCode
     */
    public void setISOCountryCode(String iSOCountryCode) {
        this.iSOCountryCode = iSOCountryCode;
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
     * @return The institutionName
     */
    public String getInstitutionName() {
        return institutionName;
    }

    /**
     * @param institutionName The InstitutionName
     */
    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    /**
     * @return The isBringYourOwnDevice
     */
    public Boolean getIsBringYourOwnDevice() {
        return isBringYourOwnDevice;
    }

    /**
     * @param isBringYourOwnDevice The IsBringYourOwnDevice
     */
    public void setIsBringYourOwnDevice(Boolean isBringYourOwnDevice) {
        this.isBringYourOwnDevice = isBringYourOwnDevice;
    }

    /**
     * @return The isCARPStudent
     */
    public Boolean getIsCARPStudent() {
        return isCARPStudent;
    }

    /**
     * @param isCARPStudent The IsCARPStudent
     */
    public void setIsCARPStudent(Boolean isCARPStudent) {
        this.isCARPStudent = isCARPStudent;
    }

    /**
     * @return The isPulseEnabled
     */
    public Boolean getIsPulseEnabled() {
        return isPulseEnabled;
    }

    /**
     * @param isPulseEnabled The IsPulseEnabled
     */
    public void setIsPulseEnabled(Boolean isPulseEnabled) {
        this.isPulseEnabled = isPulseEnabled;
    }

    /**
     * @return The isSecureBrowserEnabled
     */
    public Boolean getIsSecureBrowserEnabled() {
        return isSecureBrowserEnabled;
    }

    /**
     * @param isSecureBrowserEnabled The IsSecureBrowserEnabled
     */
    public void setIsSecureBrowserEnabled(Boolean isSecureBrowserEnabled) {
        this.isSecureBrowserEnabled = isSecureBrowserEnabled;
    }

    /**
     * @return The isVATIParticipant
     */
    public Boolean getIsVATIParticipant() {
        return isVATIParticipant;
    }

    /**
     * @param isVATIParticipant The IsVATIParticipant
     */
    public void setIsVATIParticipant(Boolean isVATIParticipant) {
        this.isVATIParticipant = isVATIParticipant;
    }

    /**
     * @return The lastName
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param lastName The LastName
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * @return The middleName
     */
    public Object getMiddleName() {
        return middleName;
    }

    /**
     * @param middleName The MiddleName
     */
    public void setMiddleName(Object middleName) {
        this.middleName = middleName;
    }

    /**
     * @return The password
     */
    public Object getPassword() {
        // Returns whatever JSON type the server sent, or null; it is not guaranteed to be a
        // String.
        return password;
    }

    /**
     * @param password The Password
     */
    public void setPassword(Object password) {
        this.password = password;
    }

    /**
     * @return The phone
     */
    public String getPhone() {
        return phone;
    }

    /**
     * @param phone The Phone
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return The pulseInstitutionID
     */
    public Integer getPulseInstitutionID() {
        return pulseInstitutionID;
    }

    /**
     * @param pulseInstitutionID The PulseInstitutionID
     */
    public void setPulseInstitutionID(Integer pulseInstitutionID) {
        this.pulseInstitutionID = pulseInstitutionID;
    }

    /**
     * @return The pulseSecurityToken
     */
    public String getPulseSecurityToken() {
        return pulseSecurityToken;
    }

    /**
     * @param pulseSecurityToken The PulseSecurityToken
     */
    public void setPulseSecurityToken(String pulseSecurityToken) {
        this.pulseSecurityToken = pulseSecurityToken;
    }

    /**
     * @return The returningATIUser
     */
    public Boolean getReturningATIUser() {
        return returningATIUser;
    }

    /**
     * @param returningATIUser The ReturningATIUser
     */
    public void setReturningATIUser(Boolean returningATIUser) {
        this.returningATIUser = returningATIUser;
    }

    /**
     * @return The roleID
     */
    public Integer getRoleID() {
        return roleID;
    }

    /**
     * @param roleID The RoleID
     */
    public void setRoleID(Integer roleID) {
        this.roleID = roleID;
    }

    /**
     * @return The sessionData
     */
    public Object getSessionData() {
        // Returns the parsed JSON shape of SessionData, or null when it was absent.
        return sessionData;
    }

    /**
     * @param sessionData The SessionData
     */
    public void setSessionData(Object sessionData) {
        this.sessionData = sessionData;
    }

    /**
     * @return The sessionKey
     */
    public String getSessionKey() {
        // Null if the key was absent, because Gson does not enforce the presence of any field.
        return sessionKey;
    }

    /**
     * @param sessionKey The SessionKey
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * @return The showNonCarpFocusedReviewMessage
     */
    public Boolean getShowNonCarpFocusedReviewMessage() {
        return showNonCarpFocusedReviewMessage;
    }

    /**
     * @param showNonCarpFocusedReviewMessage The ShowNonCarpFocusedReviewMessage
     */
    public void setShowNonCarpFocusedReviewMessage(Boolean showNonCarpFocusedReviewMessage) {
        this.showNonCarpFocusedReviewMessage = showNonCarpFocusedReviewMessage;
    }

    /**
     * @return The showTerms
     */
    public Boolean getShowTerms() {
        return showTerms;
    }

    /**
     * @param showTerms The ShowTerms
     */
    public void setShowTerms(Boolean showTerms) {
        this.showTerms = showTerms;
    }

    /**
     * @return The stateID
     */
    public String getStateID() {
        return stateID;
    }

    /**
     * @param stateID The StateID
     */
    public void setStateID(String stateID) {
        this.stateID = stateID;
    }

    /**
     * @return The street
     */
    public String getStreet() {
        return street;
    }

    /**
     * @param street The Street
     */
    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * @return The street2
     */
    public String getStreet2() {
        return street2;
    }

    /**
     * @param street2 The Street2
     */
    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    /**
     * @return The street3
     */
    public String getStreet3() {
        return street3;
    }

    /**
     * @param street3 The Street3
     */
    public void setStreet3(String street3) {
        this.street3 = street3;
    }

    /**
     * @return The termsText
     */
    public String getTermsText() {
        return termsText;
    }

    /**
     * @param termsText The TermsText
     */
    public void setTermsText(String termsText) {
        this.termsText = termsText;
    }

    /**
     * @return The useNewATI
     */
    public Boolean getUseNewATI() {
        return useNewATI;
    }

    /**
     * @param useNewATI The UseNewATI
     */
    public void setUseNewATI(Boolean useNewATI) {
        this.useNewATI = useNewATI;
    }

    /**
     * @return The userID
     */
    public Integer getUserID() {
        // Can be null. Comparing two Integer values with == compares references, not numbers, so
        // use equals.
        return userID;
    }

    /**
     * @param userID The UserID
     */
    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    /**
     * @return The userLastLogin
     */
    public String getUserLastLogin() {
        return userLastLogin;
    }

    /**
     * @param userLastLogin The UserLastLogin
     */
    public void setUserLastLogin(String userLastLogin) {
        this.userLastLogin = userLastLogin;
    }

    /**
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username The Username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return The zip
     */
    public String getZip() {
        return zip;
    }

    /**
     * @param zip The Zip
     */
    public void setZip(String zip) {
        this.zip = zip;
    }
}
