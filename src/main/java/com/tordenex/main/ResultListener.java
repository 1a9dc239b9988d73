package com.tordenex.main;


/**
 * Callback interface that receives an annotation
 */
public interface ResultListener{
    /**
     * Called with the resulting annotation.
     */
    public void onResult(c.a.a.a.b.e annotation);
}
