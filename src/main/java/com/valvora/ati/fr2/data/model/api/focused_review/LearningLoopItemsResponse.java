/*
 * Wraps the top-level JSON response: Gson fills the single list from the array under
 * GetLearningLoopItemsImproveResult, decoding each element as a GetLearningLoopItemsResult.
 */
package com.valvora.ati.fr2.data.model.api.focused_review;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LearningLoopItemsResponse {

    /**
     * Only that exact key fills the list. Without it the list stays empty, and an explicit null
     * sets it to null.
     */
    @SerializedName("GetLearningLoopItemsImproveResult")
    @Expose
    private List<GetLearningLoopItemsResult> getLearningLoopItemsResult = new ArrayList<>();

    /**
     * @return The getLearningLoopItemsResult
     */
    public List<GetLearningLoopItemsResult> getGetLearningLoopItemsResult() {
        return getLearningLoopItemsResult;
    }

    /**
     * @param getLearningLoopItemsResult The GetLearningLoopItemsResult
     */
    public void setGetLearningLoopItemsResult(List<GetLearningLoopItemsResult> getLearningLoopItemsResult) {
        this.getLearningLoopItemsResult = getLearningLoopItemsResult;
    }

}
