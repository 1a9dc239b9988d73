/*
 * Reports a resource or test session's status for syncing. Apart from ApplicationID, every field
 * is a reference type, so a caller may pass null for any value it lacks. Gson writes each non-null
 * field under its @SerializedName key. With default settings it skips null fields entirely unless
 * the Gson instance enables serializeNulls.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class SyncStatusRequest {

    /**
     * ApplicationID is the only primitive here, so it always appears in the JSON, zero included.
     */
    @SerializedName("ApplicationID")
    private final int applicationID;

    @SerializedName("AssessmentBatchID")
    private final Integer assessmentBatchID;

    /**
     * Declared as Object, so Gson chooses the adapter from the runtime value: a String becomes a
     * JSON string and a number becomes a JSON number.
     */
    @SerializedName("BookmarkID")
    private final Object bookmarkID;

    /**
     * The timestamps are plain Strings sent verbatim; nothing here formats or parses them, so the
     * caller sets their format.
     */
    @SerializedName("DateModified")
    private final String dateModified;

    @SerializedName("EndTime")
    private final String endTime;

    @SerializedName("IsCompleted")
    private final Boolean isCompleted;

    /**
     * PercentComplete is a nullable Double here, whereas SyncTestAttemptRequest holds the same key
     * as a primitive float.
     */
    @SerializedName("PercentComplete")
    private final Double percentComplete;

    @SerializedName("ResourceInstanceID")
    private final Integer resourceInstanceID;

    @SerializedName("ResourceTypeID")
    private final Integer resourceTypeID;

    @SerializedName("SessionKey")
    private final String sessionKey;

    @SerializedName("StartTime")
    private final String startTime;

    @SerializedName("TestAttemptID")
    private final Integer testAttemptID;

    @SerializedName("UserID")
    private final Integer userID;

    @SerializedName("UserSessionDetailID")
    private final Integer userSessionDetailID;

    public SyncStatusRequest(int applicationID,
                             Integer assessmentBatchID,
                             Object bookmarkID,
                             String dateModified,
                             String endTime,
                             Boolean isCompleted,
                             Double percentComplete,
                             Integer resourceInstanceID,
                             Integer resourceTypeID,
                             String sessionKey,
                             String startTime,
                             Integer testAttemptID,
                             Integer userID,
                             Integer userSessionDetailID) {
        this.applicationID = applicationID;
        this.assessmentBatchID = assessmentBatchID;
        this.bookmarkID = bookmarkID;
        this.dateModified = dateModified;
        this.endTime = endTime;
        this.isCompleted = isCompleted;
        this.percentComplete = percentComplete;
        this.resourceInstanceID = resourceInstanceID;
        this.resourceTypeID = resourceTypeID;
        this.sessionKey = sessionKey;
        this.startTime = startTime;
        this.testAttemptID = testAttemptID;
        this.userID = userID;
        this.userSessionDetailID = userSessionDetailID;
    }
}
