/*
 * Holds two strings that are fixed at construction and exposed only through getters; because it is
 * Serializable, an instance can be passed through Java serialization.
 */
package com.valvora.ati.fr2.data.model;

import java.io.Serializable;

public class PostStudyQuizData implements Serializable {

	private final String formattedPercent;
	private final String noOfQuestions;

	public PostStudyQuizData(String formattedPercent, String noOfQuestions) {
		this.formattedPercent = formattedPercent;
		this.noOfQuestions = noOfQuestions;
	}

	public String getFormattedPercent() {
		return formattedPercent;
	}

	public String getNoOfQuestions() {
		return noOfQuestions;
	}
}
