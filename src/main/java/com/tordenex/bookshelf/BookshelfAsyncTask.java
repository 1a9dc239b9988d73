/*
 * Abstract AsyncTask subtype that adds no members and keeps AsyncTask's three type parameters.
 */
package com.tordenex.bookshelf;

import android.os.AsyncTask;

public abstract class BookshelfAsyncTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

}
