/*
 * Gathers what is sent when a quiz attempt finishes: IDs for application, assessment, batch,
 * booklet, section, scramble and attempts, the session key, and flags describing how the quiz ran.
 * One nineteen-argument constructor copies each value into a final field, and Gson writes each
 * field under its capitalized @SerializedName key. Unlike AssessmentActivityRequest, HasQuiz and
 * IsSecured here come from the caller rather than being fixed.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class SubmitQuizCompleteRequest {
    /**
     * The factor is an int with no scaling applied, so the caller's value is sent as is.
     */
    @SerializedName("AccommodationFactor")
    private final int accommodationFactor;
    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("AssessmentID")
    private final int assessmentID;
    @SerializedName("AuthorizationID")
    private final String authorizationID;
    @SerializedName("BatchID")
    private final int batchID;
    @SerializedName("BookletID")
    private final int bookletID;
    @SerializedName("FromClose")
    private final boolean fromClose;
    @SerializedName("HasQuiz")
    private final boolean hasQuiz;
    @SerializedName("IsAnswerKey")
    private final boolean isAnswerKey;
    @SerializedName("IsDemo")
    private final boolean isDemo;
    @SerializedName("IsScoringEnabled")
    private final boolean isScoringEnabled;
    @SerializedName("IsSecured")
    private final boolean isSecured;
    /**
     * ParentTestAttemptID and UserSessionDetailID are longs, while TestAttemptID and the other IDs
     * are ints, so those must already fit in 32 bits.
     */
    @SerializedName("ParentTestAttemptID")
    private final long parentTestAttemptID;
    /**
     * Sections is a String, so Gson emits it as a quoted JSON string. If the caller puts JSON text
     * here, it arrives escaped rather than as a nested array or object.
     */
    @SerializedName("Sections")
    private final String sections;
    @SerializedName("ScrambleID")
    private final int scrambleID;
    @SerializedName("SectionID")
    private final int sectionID;
    @SerializedName("SessionKey")
    private final String sessionKey;
    @SerializedName("TestAttemptID")
    private final int testAttemptID;
    @SerializedName("UserSessionDetailID")
    private final long userSessionDetailID;

    /**
     * Arguments must follow the field order. Neighbouring parameters share types, such as six
     * booleans in a row, so swapped arguments still compile and send the wrong values.
     */
    public SubmitQuizCompleteRequest(int accommodationFactor,
                                     int applicationID,
                                     int assessmentID,
                                     String authorizationID,
                                     int batchID,
                                     int bookletID,
                                     boolean fromClose,
                                     boolean hasQuiz,
                                     boolean isAnswerKey,
                                     boolean isDemo,
                                     boolean isScoringEnabled,
                                     boolean isSecured,
                                     long parentTestAttemptID,
                                     String sections,
                                     int scrambleID,
                                     int sectionID,
                                     String sessionKey,
                                     int testAttemptID,
                                     long userSessionDetailID) {
        this.accommodationFactor = accommodationFactor;
        this.applicationID = applicationID;
        this.assessmentID = assessmentID;
        this.authorizationID = authorizationID;
        this.batchID = batchID;
        this.bookletID = bookletID;
        this.fromClose = fromClose;
        this.hasQuiz = hasQuiz;
        this.isAnswerKey = isAnswerKey;
        this.isDemo = isDemo;
        this.isScoringEnabled = isScoringEnabled;
        this.isSecured = isSecured;
        this.parentTestAttemptID = parentTestAttemptID;
        this.sections = sections;
        this.scrambleID = scrambleID;
        this.sectionID = sectionID;
        this.sessionKey = sessionKey;
        this.testAttemptID = testAttemptID;
        this.userSessionDetailID = userSessionDetailID;
    }
}
