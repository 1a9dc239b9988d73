/*
 * Serializable holder for one focused-review record that Gson parses from JSON; @SerializedName
 * binds each field to a key, and plain getters and setters give access to it.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FocusedReview implements Serializable {

    /**
     * Declared as Object, so its runtime type follows the JSON value (a string, a number as
     * Double, a map or a list), and callers must check that type before casting.
     */
    @SerializedName("LastAccessed")
    @Expose
    private Object lastAccessed;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Java serialization of a FocusedReview also serializes this nested object, so PostStudyQuiz
     * must itself be serializable, or writing an instance with this field set throws
     * NotSerializableException.
     */
    @SerializedName("PostStudyQuiz")
    @Expose
    private PostStudyQuiz postStudyQuiz;
    @SerializedName("QuizAttemptID")
    @Expose
    private Object quizAttemptID;
    @SerializedName("QuizName")
    @Expose
    private String quizName;
    @SerializedName("StudyMaterials")
    @Expose
    private Object studyMaterials;
    /**
     * Boxed so that a missing key stays null; unboxing it without a null check throws
     * NullPointerException.
     */
    @SerializedName("TimeSpent")
    @Expose
    private Integer timeSpent;
    @SerializedName("Version")
    @Expose
    private Integer version;

    public Object getLastAccessed() {
        return lastAccessed;
    }

    public void setLastAccessed(Object lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PostStudyQuiz getPostStudyQuiz() {
        return postStudyQuiz;
    }

    public void setPostStudyQuiz(PostStudyQuiz postStudyQuiz) {
        this.postStudyQuiz = postStudyQuiz;
    }

    public Object getQuizAttemptID() {
        return quizAttemptID;
    }

    public void setQuizAttemptID(Object quizAttemptID) {
        this.quizAttemptID = quizAttemptID;
    }

    public String getQuizName() {
        return quizName;
    }

    public void setQuizName(String quizName) {
        this.quizName = quizName;
    }

    public Object getStudyMaterials() {
        return studyMaterials;
    }

    public void setStudyMaterials(Object studyMaterials) {
        this.studyMaterials = studyMaterials;
    }

    public Integer getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Integer timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
