/*
 * Captures a test attempt for syncing: progress counts, percent complete, remaining and limit
 * times, status, and the IDs linking the attempt to user, institution, assessment and parent
 * attempt. The twenty-one-argument constructor takes values in field order and copies each one
 * unchanged into a final field for Gson. Only AssessmentBatchID and the Strings can be null; every
 * other field is primitive and is always written.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class SyncTestAttemptRequest {

    /**
     * Answered, Total and TotalQuestions are independent ints with no check linking them. For
     * example, answered 12 with totalQuestions 40 is sent as given, and percentComplete is passed
     * in separately rather than derived as 30.
     */
    @SerializedName("Answered")
    private final int answered;

    @SerializedName("ApplicationID")
    private final int applicationID;

    /**
     * A boxed Integer, so a missing batch can be null; under Gson defaults a null is then omitted
     * from the JSON.
     */
    @SerializedName("AssessmentBatchID")
    private final Integer assessmentBatchID;

    @SerializedName("AssessmentID")
    private final int assessmentID;

    @SerializedName("AuthorizationID")
    private final String authorizationID;

    @SerializedName("DateCreated")
    private final String dateCreated;

    @SerializedName("DateModified")
    private final String dateModified;

    @SerializedName("InstitutionID")
    private final int institutionID;

    @SerializedName("ParentTestAttemptID")
    private final long parentTestAttemptID;

    /**
     * PauseTimeLeft, TimeLeft and TimeLimit are longs copied without conversion, so the caller's
     * unit goes out unchanged.
     */
    @SerializedName("PauseTimeLeft")
    private final long pauseTimeLeft;

    @SerializedName("PercentComplete")
    private final float percentComplete;

    @SerializedName("SessionKey")
    private final String sessionKey;

    @SerializedName("StartTime")
    private final String startTime;

    @SerializedName("StatusID")
    private final int statusID;

    @SerializedName("TestAttemptID")
    private final int testAttemptID;

    @SerializedName("TestTypeID")
    private final int testTypeID;

    @SerializedName("TimeLeft")
    private final long timeLeft;

    @SerializedName("TimeLimit")
    private final long timeLimit;

    @SerializedName("Total")
    private final int total;

    @SerializedName("TotalQuestions")
    private final int totalQuestions;

    @SerializedName("UserID")
    private final int userID;

    /**
     * Runs of parameters share a type, so a swapped argument still compiles; keep call sites in
     * field order.
     */
    public SyncTestAttemptRequest(int answered,
                                  int applicationID,
                                  Integer assessmentBatchID,
                                  int assessmentID,
                                  String authorizationID,
                                  String dateCreated,
                                  String dateModified,
                                  int institutionID,
                                  long parentTestAttemptID,
                                  long pauseTimeLeft,
                                  float percentComplete,
                                  String sessionKey,
                                  String startTime,
                                  int statusID,
                                  int testAttemptID,
                                  int testTypeID,
                                  long timeLeft,
                                  long timeLimit,
                                  int total,
                                  int totalQuestions,
                                  int userID) {
        this.answered = answered;
        this.applicationID = applicationID;
        this.assessmentBatchID = assessmentBatchID;
        this.assessmentID = assessmentID;
        this.authorizationID = authorizationID;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.institutionID = institutionID;
        this.parentTestAttemptID = parentTestAttemptID;
        this.pauseTimeLeft = pauseTimeLeft;
        this.percentComplete = percentComplete;
        this.sessionKey = sessionKey;
        this.startTime = startTime;
        this.statusID = statusID;
        this.testAttemptID = testAttemptID;
        this.testTypeID = testTypeID;
        this.timeLeft = timeLeft;
        this.timeLimit = timeLimit;
        this.total = total;
        this.totalQuestions = totalQuestions;
        this.userID = userID;
    }
}
