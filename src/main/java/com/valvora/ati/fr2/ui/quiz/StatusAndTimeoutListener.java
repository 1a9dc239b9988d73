/*
 * Callbacks for session time-out, a two-minute warning before it, and quiz status updates.
 */
package com.valvora.ati.fr2.ui.quiz;

public interface StatusAndTimeoutListener {
    void onSessionTimeOut();

    void updateQuizStatus(boolean quizStatus);

    void twoMinutesToSessionTimeOut();
}
