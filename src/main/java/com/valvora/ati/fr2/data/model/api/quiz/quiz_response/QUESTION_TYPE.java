/*
 * Gives each question type a fixed numeric code from 1 to 15, and getQuestionType searches the
 * constants for the one whose code equals its argument.
 */
package com.valvora.ati.fr2.data.model.api.quiz.quiz_response;

public enum QUESTION_TYPE {
    /*Question Types*/
    LIKERT(1),
    MULTIPLE_CHOICE(2),
    MULTIPLE_RESPONSE(3),
    HOT_SPOT(4),
    FILL_IN_THE_BANK_NUMERIC(5),
    TRUE_OR_FALSE(6),
    CHART_OR_EXHIBIT(7),
    DRAG_AND_DROP(8),
    FREE_FORM(9),
    FILL_IN_THE_BLANK_ALPHA(10),
    CLOZE(11),
    HIGHLIGHT(12),
    EXTENDED_MULTIPLE_RESPONSE(13),
    DYNAMIC_EXHIBIT(14),
    EXTENDED_DRAG_AND_DROP(15);

    private int type;

    QUESTION_TYPE(int type) {
        this.type = type;
    }

    public int getNumericType() {
        return type;
    }

    //Looks up the question type for a numeric type id; null if none matches
    public static QUESTION_TYPE getQuestionType(int i) {
        // Scans values() in declaration order. The codes are distinct, so at most one constant
        // matches: 11 returns CLOZE, while 0 falls through to null.
        for (QUESTION_TYPE questionType1 : QUESTION_TYPE.values()) {
            if (i == questionType1.getNumericType()) {
                return questionType1;
            }
        }
        return null;

    }
}
