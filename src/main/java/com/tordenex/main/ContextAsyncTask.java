/*
 * AsyncTask base whose withContext ignores the Context and returns the same task, allowing chained
 * calls.
 */
package com.tordenex.main;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    public ContextAsyncTask<Params, Progress, Result> withContext(Context context) {
        return this;
    }
}
