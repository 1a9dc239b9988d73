/*
 * Drives one load as a LiveData of Resource. The subclass's loadFromDb is observed, and
 * shouldFetch on its first value chooses between two paths. One path serves the database as
 * SUCCESS. The other calls createCall, hands a successful response to saveCallResult on a
 * background thread, then serves a fresh loadFromDb result as SUCCESS. Errors become a single
 * ERROR value carrying the database data. loadFromDb runs from this constructor, before a
 * subclass's own field initializers, so it can use only state that exists by then.
 */
package com.valvora.ati.fr2.helpers;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves data from the database and, when shouldFetch says so, refreshes it from the network. The
 * response is saved off the main thread, then the database is read again and served.
 */
public abstract class NetworkBoundResource<ResultType, RequestType> {

    /**
     * Static and single-threaded, so saves from every instance run one at a time, in the order
     * their responses arrived.
     */
    private static final Executor DISK_IO = Executors.newSingleThreadExecutor();

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private final MediatorLiveData<Resource<ResultType>> result = new MediatorLiveData<>();

    @MainThread
    public NetworkBoundResource() {
        result.setValue(Resource.loading(null));
        LiveData<ResultType> dbSource = loadFromDb();
        result.addSource(dbSource, data -> {
            // MediatorLiveData rejects re-adding a source that is already added with another
            // observer, so the first-value observer is removed before dbSource is added again.
            result.removeSource(dbSource);
            if (shouldFetch(data)) {
                fetchFromNetwork(dbSource);
            } else {
                result.addSource(dbSource, newData -> result.setValue(Resource.success(newData)));
            }
        });
    }

    private void fetchFromNetwork(final LiveData<ResultType> dbSource) {
        // While the call runs, database changes still show as LOADING together with the stored
        // data.
        result.addSource(dbSource, newData -> result.setValue(Resource.loading(newData)));
        createCall().enqueue(new Callback<RequestType>() {
            @Override
            public void onResponse(Call<RequestType> call, Response<RequestType> response) {
                if (response.isSuccessful()) {
                    RequestType body = response.body();
                    DISK_IO.execute(() -> {
                        saveCallResult(body);
                        mainThread.post(() -> {
                            result.removeSource(dbSource);
                            // A new loadFromDb LiveData is observed here, so the saved rows are
                            // served as SUCCESS.
                            result.addSource(loadFromDb(), newData -> result.setValue(Resource.success(newData)));
                        });
                    });
                } else {
                    // For example, a 404 with message Not Found gives "HTTP 404 Not Found" and
                    // status code 404.
                    fail("HTTP " + response.code() + " " + response.message(), response.code());
                }
            }

            @Override
            public void onFailure(Call<RequestType> call, Throwable t) {
                if (t instanceof IOException && !CommonUtils.isNetworkConnected(FRApp.getApp())) {
                    fail("No network found. Please check your network connection and try again", 499);
                } else {
                    // Other failures carry no status code, and getMessage may be null.
                    fail(t.getMessage(), null);
                }
            }

            // Callbacks may arrive off the main thread, where LiveData cannot be observed.
            private void fail(String message, Integer code) {
                mainThread.post(() -> {
                    result.removeSource(dbSource);
                    // Reported once: a later fetch that fills the database must not bring the error back.
                    result.addSource(dbSource, newData -> {
                        result.removeSource(dbSource);
                        result.setValue(code == null ? Resource.error(message, newData) : Resource.error(message, newData, code));
                    });
                });
            }
        });
    }

    public final LiveData<Resource<ResultType>> getAsLiveData() {
        return result;
    }

    @WorkerThread
    protected abstract void saveCallResult(RequestType item);

    @MainThread
    protected abstract boolean shouldFetch(ResultType data);

    @MainThread
    protected abstract LiveData<ResultType> loadFromDb();

    @MainThread
    protected abstract Call<RequestType> createCall();
}
