/*
 * Shared base for the Focus Review, Login and Quiz repositories: it holds the Disposable bag their
 * subscriptions join and maps any failure to an error Resource.
 */
package com.valvora.ati.fr2.repository;

import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;

import io.reactivex.disposables.CompositeDisposable;

import retrofit2.HttpException;

public abstract class BaseRepository {

    /**
     * Package-private so subclasses can add each request's Disposable here. Disposing the bag
     * cancels any request still in flight.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void finalize() throws Throwable {
        compositeDisposable.dispose();
        super.finalize();
    }

    <T> Resource<T> getErrorValue(Throwable error) {
        // Connectivity is checked first, so while offline every failure becomes the 499 error.
        // Online, a Retrofit HttpException keeps its status code, and any other error carries only
        // its message.
        if (!CommonUtils.isNetworkConnected(FRApp.getApp())) {
            return Resource.error("No network found. Please check your network connection and try again", null, 499);//NETWORK UNAVAILABLE STATUS CODE
        }
        if (error instanceof HttpException) {
            HttpException exception = ((HttpException) error);
            return Resource.error(exception.getMessage(), null, exception.code());
        } else {
            return Resource.error(error.getMessage(), null);
        }
    }

}
