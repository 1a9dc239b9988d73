/*
 * Request body that Gson turns into JSON for the open-page activity call, using the capitalized
 * keys in the annotations rather than the Java field names. The fields are final and set only by
 * the constructor, with no getters, so the values leave the object only through serialization.
 */
package com.valvora.ati.fr2.data.model.api.review.request;

import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.google.gson.annotations.SerializedName;

public class OpenPageActivityRequest {

    @SerializedName("SessionKey")
    private final String sessionKey;
    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("LearningActivityID")
    private final int learningActivityID;
    @SerializedName("LearningUnitID")
    private final int learningUnitID;
    @SerializedName("AuthorizationID")
    private final int authorizationID;
    @SerializedName("OpenPageAction")
    private final int openPageAction;
    @SerializedName("TestAttemptID")
    private final long testAttemptID;
    /**
     * The server sees the JSON key, not the field name, so renaming this field changes nothing on
     * the wire.
     */
    @SerializedName("ContentAreaID")
    private final long contentAreadID;
    /**
     * Serialized as a nested JSON object; if it is null, Gson by default leaves the key out.
     */
    @SerializedName("FocusedReviewData")
    private final FocusedReviewData focusedReviewData;

    public OpenPageActivityRequest(String sessionKey, int applicationID, int learningActivityID, int learningUnitID, int authorizationID, int openPageAction, long testAttemptID, long contentAreadID, FocusedReviewData focusedReviewData) {
        this.sessionKey = sessionKey;
        this.applicationID = applicationID;
        this.learningActivityID = learningActivityID;
        this.learningUnitID = learningUnitID;
        this.authorizationID = authorizationID;
        this.openPageAction = openPageAction;
        this.testAttemptID = testAttemptID;
        this.contentAreadID = contentAreadID;
        this.focusedReviewData = focusedReviewData;
    }
}
