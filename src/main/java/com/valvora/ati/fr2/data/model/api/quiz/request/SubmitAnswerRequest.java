/*
 * Describes one answered question. The outer object carries session, booklet, section, question
 * number, flag state and timing values, and nests a single Answer with the answer text and its
 * question type. Gson writes the outer fields and then the Answer as a JSON object under the key
 * Answers. Instances are immutable, and the constructor copies all thirteen arguments as given.
 */
package com.valvora.ati.fr2.data.model.api.quiz.request;

import com.google.gson.annotations.SerializedName;

public class SubmitAnswerRequest {

    /**
     * This holds one Answer, not a list, so the Answers key carries a JSON object rather than an
     * array.
     */
    @SerializedName("Answers")
    private final Answer answers;
    @SerializedName("ApplicationID")
    private final int applicationID;
    @SerializedName("BookletID")
    private final int bookletID;
    /**
     * These four keys begin with a lowercase "is" while the rest of the class uses capitalized
     * keys. Changing either casing changes the JSON key sent.
     */
    @SerializedName("isFlagged")
    private final boolean isFlagged;
    @SerializedName("isPreviousWasFlagged")
    private final boolean isPreviousWasFlagged;
    @SerializedName("isRationalesVisible")
    private final boolean isRationalesVisible;
    @SerializedName("isSecured")
    private final boolean isSecured;
    /**
     * PauseTimeLimit and TimeLimit are longs passed through unchanged; the class fixes no unit.
     */
    @SerializedName("PauseTimeLimit")
    private final long pauseTimeLimit;
    @SerializedName("QuestionNumber")
    private final int questionNumber;
    @SerializedName("SectionID")
    private final int sectionID;
    @SerializedName("SessionKey")
    private final String sessionKey;
    @SerializedName("TimeLimit")
    private final long timeLimit;
    @SerializedName("UserSessionDetailID")
    private final long userSessionDetailID;

    public SubmitAnswerRequest(Answer answers,
                               int applicationID,
                               int bookletID,
                               boolean isFlagged,
                               boolean isPreviousWasFlagged,
                               boolean isRationalesVisible,
                               boolean isSecured,
                               long pauseTimeLimit,
                               int questionNumber,
                               int sectionID,
                               String sessionKey,
                               long timeLimit,
                               long userSessionDetailID) {
        this.answers = answers;
        this.applicationID = applicationID;
        this.bookletID = bookletID;
        this.isFlagged = isFlagged;
        this.isPreviousWasFlagged = isPreviousWasFlagged;
        this.isRationalesVisible = isRationalesVisible;
        this.isSecured = isSecured;
        this.pauseTimeLimit = pauseTimeLimit;
        this.questionNumber = questionNumber;
        this.sectionID = sectionID;
        this.sessionKey = sessionKey;
        this.timeLimit = timeLimit;
        this.userSessionDetailID = userSessionDetailID;
    }

    /**
     * Static nested, so it can be built without an outer instance. Its two getters read back the
     * stored values, while the outer class exposes none.
     */
    public static class Answer {
        @SerializedName("Answer")
        private final String answer;
        @SerializedName("QuestionTypeID")
        private final int questionTypeID;

        public Answer(String answer, int questionTypeID) {
            this.answer = answer;
            this.questionTypeID = questionTypeID;
        }

        public String getAnswer() {
            return answer;
        }

        public int getQuestionTypeID() {
            return questionTypeID;
        }
    }
}
