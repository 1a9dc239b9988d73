/*
 * Callbacks for quiz time running out and for a pause's start and end times.
 */
package com.valvora.ati.fr2.ui.quiz;

public interface QuizTimeListener {
    void quizTimeCompleted();
    void updatePauseTime(long startTime, long endTime);

}
