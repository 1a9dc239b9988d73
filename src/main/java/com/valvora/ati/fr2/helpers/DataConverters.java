package com.valvora.ati.fr2.helpers;

import androidx.room.TypeConverter;

import com.valvora.ati.fr2.data.model.api.review.FocusedReviewData;
import com.google.gson.Gson;

/**
 * Room type converters: focused review data is stored as its Gson JSON text.
 */
public class DataConverters {

    private static final Gson GSON = new Gson();

    @TypeConverter
    public static String fromFocusedReviewData(FocusedReviewData focusedReviewData) {
        return focusedReviewData == null ? null : GSON.toJson(focusedReviewData);
    }

    @TypeConverter
    public FocusedReviewData toFocusedReviewData(String json) {
        return json == null ? null : GSON.fromJson(json, FocusedReviewData.class);
    }
}
