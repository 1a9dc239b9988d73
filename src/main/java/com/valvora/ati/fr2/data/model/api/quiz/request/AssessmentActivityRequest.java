/*
 * Holds the values sent when requesting assessment activity. Gson writes each field under the JSON
 * key in its @SerializedName, so the Java field names never reach the wire. All fields are final
 * and set once in the constructor, and there are no getters, so only the serializer reads an
 * instance.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class AssessmentActivityRequest {

    @SerializedName("SessionKey")
    private final String mSessionKey;

    @SerializedName("ApplicationID")
    private final int mApplicationID;

    @SerializedName("AuthorizationID")
    private final String mAuthorizationID;

    @SerializedName("HasQuiz")
    private final boolean hasQuiz;

    @SerializedName("IsSecured")
    private final boolean isSecured;

    @SerializedName("AssessmentID")
    private final String mAssessmentID;

    @SerializedName("AssessmentBatchID")
    private final String mAssessmentBatchID;

    @SerializedName("ParentTestAttemptID")
    private final long mParentTestAttemptID;

    public AssessmentActivityRequest(String sessionKey, int applicationID, String authorizationID, String assessmentID, String assessmentBatchID, long parentTestAttemptID) {
        // HasQuiz and IsSecured are not constructor parameters, so every instance sends HasQuiz
        // true and IsSecured false.
        hasQuiz = true;
        isSecured = false;
        mSessionKey = sessionKey;
        mApplicationID = applicationID;
        mAuthorizationID = authorizationID;
        mAssessmentID = assessmentID;
        mAssessmentBatchID = assessmentBatchID;
        mParentTestAttemptID = parentTestAttemptID;
    }
}
