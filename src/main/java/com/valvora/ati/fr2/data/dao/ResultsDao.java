package com.valvora.ati.fr2.data.dao;

import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.results.ResultSummary;

public interface ResultsDao {

    void insertResult(ResultSummary result);

    void deleteAllResult();

    /**
     * Observes the stored summary of one booklet; null while none is stored.
     */
    LiveData<ResultSummary> getResult(int bookletId);

}
