package com.tordenex.main;

import reader.core.data.model.annotation.Annotation;

/**
 * Callback interface that receives an annotation
 */
public interface ResultListener{
    /**
     * Called with the resulting annotation.
     */
    public void onResult(Annotation annotation);
}
