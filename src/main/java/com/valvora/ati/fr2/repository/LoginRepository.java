/*
 * Wraps the login and credential-recovery endpoints of LoginApi and ForgotCredsApi for the UI.
 * Most methods follow one pattern: create a MutableLiveData set to loading, subscribe the API's
 * Single on the IO scheduler, observe on the main thread, post success or the error from
 * getErrorValue, and add the Disposable to the shared bag. logout and outageAlertMessage instead
 * hand the unsubscribed Single to the caller, who then owns the subscription. Both API fields are
 * injected in the constructor, so any method can be used right after construction.
 */
package com.valvora.ati.fr2.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.ForgotPasswordRequest;
import com.valvora.ati.fr2.data.model.api.login.ForgotUsernameRequest;
import com.valvora.ati.fr2.data.model.api.login.LoginRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutResponse;
import com.valvora.ati.fr2.data.model.api.login.OutageAlertResponse;
import com.valvora.ati.fr2.data.model.api.login.TermsOfUseRequest;
import com.valvora.ati.fr2.data.remote.ForgotCredsApi;
import com.valvora.ati.fr2.data.remote.LoginApi;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.FRApp;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import com.google.gson.JsonObject;

public class LoginRepository extends BaseRepository {

    /**
     * Package-private so the injector in this package can assign it. Both API fields are set
     * during the constructor.
     */
    @Inject
    LoginApi loginApi;
    @Inject
    ForgotCredsApi forgotCredsApi;

    public LoginRepository() {
        // Must complete before any method touches loginApi or forgotCredsApi.
        FRApp.getApp().getDiComponent().inject(this);
    }

    public LiveData<Resource<AuthenticateResponse>> authenticateUser(String baseUrl, String userName, String password) {
        MutableLiveData<Resource<AuthenticateResponse>> loginData = new MutableLiveData<>();
        // setValue requires the main thread, so this method must be called from it. The reply
        // later arrives there as well through observeOn.
        loginData.setValue(Resource.loading(null));

        Single<AuthenticateResponse> responseSingle = loginApi.loginUser(baseUrl, new LoginRequest(userName, password, 1));

        // subscribeOn moves the network call off the main thread, and observeOn brings both
        // callbacks back so setValue is allowed.
        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> loginData.setValue(Resource.success(response)),
                        error -> loginData.setValue(getErrorValue(error))
                );
        compositeDisposable.add(disposable);
        return loginData;
    }

    public LiveData<Resource<AuthenticateResponse>> authenticateFacultyUser(String baseUrl, String userName, String password) {
        MutableLiveData<Resource<AuthenticateResponse>> loginData = new MutableLiveData<>();
        loginData.setValue(Resource.loading(null));

        // Same flow as authenticateUser; only the LoginApi endpoint differs.
        Single<AuthenticateResponse> responseSingle = loginApi.loginFacultyUser(baseUrl, new LoginRequest(userName, password, 1));

        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> loginData.setValue(Resource.success(response)),
                        error -> loginData.setValue(getErrorValue(error))
                );
        compositeDisposable.add(disposable);
        return loginData;
    }

    /**
     * The server response is passed on as a raw Gson JsonObject, unparsed.
     */
    public LiveData<Resource<JsonObject>> forgotUserName(String baseUrl, String email) {
        MutableLiveData<Resource<JsonObject>> forgetUserNameData = new MutableLiveData<>();
        forgetUserNameData.setValue(Resource.loading(null));

        Single<JsonObject> responseSingle = forgotCredsApi.forgotUsername(baseUrl, new ForgotUsernameRequest(email));
        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> forgetUserNameData.setValue(Resource.success(response)),
                        error -> forgetUserNameData.setValue(getErrorValue(error))
                );
        compositeDisposable.add(disposable);
        return forgetUserNameData;
    }
    /**
     * The reply is a plain String. On failure the value comes from getErrorValue, so offline it is
     * the 499 network error.
     */
    public LiveData<Resource<String>> forgotPassword(String baseUrl,String userName){
        MutableLiveData<Resource<String>> forgetPasswordData = new MutableLiveData<>();
        forgetPasswordData.setValue(Resource.loading(null));

        Single<String> responseSingle = forgotCredsApi.forgotPassword(baseUrl,new ForgotPasswordRequest(userName,1));
        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> forgetPasswordData.setValue(Resource.success(response)),
                        error -> forgetPasswordData.setValue(getErrorValue(error))
                );
        compositeDisposable.add(disposable);
        return forgetPasswordData;
    }

    /**
     * Nothing is subscribed here. The request runs only when the caller subscribes, and that
     * Disposable does not join this repository's bag.
     */
    public Single<LogoutResponse> logout(String auth,LogoutRequest request) {
      return loginApi.logout(auth,request);
    }

    /**
     * Takes an auth value and a ready-made request instead of a base URL, but otherwise follows
     * the same loading, success and error pattern.
     */
    public LiveData<Resource<String>> acceptedTermsOfUse(String auth,TermsOfUseRequest request) {
        MutableLiveData<Resource<String>> termsOfUseLiveData = new MutableLiveData<>();
        termsOfUseLiveData.setValue(Resource.loading(null));

        Single<String> responseSingle = loginApi.acceptedTermsOfUse(auth,request);
        Disposable disposable = responseSingle.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> termsOfUseLiveData.setValue(Resource.success(response)),
                        error -> termsOfUseLiveData.setValue(getErrorValue(error))
                );
        compositeDisposable.add(disposable);
        return termsOfUseLiveData;
    }

    /**
     * Like logout, returns an unsubscribed Single. customerId and tzOffset are passed to the API
     * unchanged.
     */
    public Single<OutageAlertResponse> outageAlertMessage(String baseUrl, String customerId, int tzOffset) {
      return loginApi.outageAlerts(baseUrl, customerId, tzOffset);
    }

}
