/*
 * Bundles the values that identify one quiz attempt (a session key, an application ID, an
 * authorization ID and an attempt ID) together with a FocusedReview, so they can travel as one
 * Serializable object. The constructor sets every value, and the class offers only getters.
 */
package com.valvora.ati.fr2.data.model.api.quiz;

import com.valvora.ati.fr2.data.model.api.focused_review.FocusedReview;

import java.io.Serializable;

public class AssessmentDataForAnAttempt implements Serializable {
    private final String sessionKey;
    private final int applicationIDForQuiz;
    private final String authorizationID;
    private final int testAttemptID;
    /**
     * Unlike the other fields it is not final, yet only the constructor assigns it, so it holds
     * whatever the caller passed, null included.
     */
    private FocusedReview focusedReview;

    public AssessmentDataForAnAttempt(String sessionKey, int applicationIDForQuiz, String authorizationID, int testAttemptID, FocusedReview focusedReview) {
        this.sessionKey = sessionKey;
        this.applicationIDForQuiz = applicationIDForQuiz;
        this.authorizationID = authorizationID;
        this.testAttemptID = testAttemptID;
        this.focusedReview = focusedReview;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public int getApplicationIDForQuiz() {
        return applicationIDForQuiz;
    }

    public String getAuthorizationID() {
        return authorizationID;
    }

    public int getTestAttemptID() {
        return testAttemptID;
    }

    public FocusedReview getFocusedReview() {
        return focusedReview;
    }
}
