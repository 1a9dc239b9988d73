/*
 * Declares review-data storage: clearing all entries, bulk-inserting GetStudyMaterialsResult
 * lists, and observing entries selected by study-material IDs.
 */
package com.valvora.ati.fr2.data.dao;

import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.review.GetStudyMaterialsResult;

import java.util.List;

public interface ReviewDao {

    void deleteAllReviews();

    LiveData<List<GetStudyMaterialsResult>> getReviewData(List<Integer> studyMaterialIDs);

    void insertReviewData(List<GetStudyMaterialsResult> reviewData);

}
