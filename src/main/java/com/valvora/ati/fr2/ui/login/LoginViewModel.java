package com.valvora.ati.fr2.ui.login;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.LogoutRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutResponse;
import com.valvora.ati.fr2.data.model.api.login.OutageAlertResponse;
import com.valvora.ati.fr2.data.model.api.login.TermsOfUseRequest;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.LoginRepository;

import io.reactivex.Single;

import javax.inject.Inject;

import com.google.gson.JsonObject;

/**
 * LoginViewModel is used to handle Login and related functionality
 */
public class LoginViewModel extends ViewModel {

    /**
     * Each request method below replaces its LiveData field, so observers must fetch the getter
     * again after each new request. Getters return null until their request method has run once.
     */
    private LoginRepository loginRepository;
    private LiveData<Resource<AuthenticateResponse>> authResponse;
    private LiveData<Resource<JsonObject>> forgotUserNameResponse;
    private LiveData<Resource<String>> forgotPasswordResponse;
    private LiveData<Resource<AuthenticateResponse>> facultyAuthResponse;

    @Inject
    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    /**
     * Authenticate the student user
     *
     * @param userName The username
     * @param password The password
     */
    public void authenticateUser(String userName, String password) {
        // The student and faculty flows use separate URLs and separate response fields, so
        // observing one never delivers the other's result.
        String url  = URLHelper.getLoginURL(URLHelper.USER_ROLE.STUDENT);
        authResponse = loginRepository.authenticateUser(url, userName, password );
    }

    /**
     * Authenticate the faculty user
     *
     * @param userName The username
     * @param password The password
     */
    public void authenticateFacultyUser(String userName, String password) {
        String url  = URLHelper.getLoginURL(URLHelper.USER_ROLE.FACULTY);
        facultyAuthResponse = loginRepository.authenticateFacultyUser(url, userName, password );
    }

    /**
     * Called when the user forgets the user name
     *
     * @param email The email address
     */
    void forgotUserName(String email) {
        String url  = URLHelper.getForgotUsernameURL();
        forgotUserNameResponse = loginRepository.forgotUserName(url, email );
    }

    /**
     * Called when the user forgets the password
     * @param userName The user name
     */
    void forgotPassword(String userName) {
        String url  = URLHelper.getForgotPasswordURL();
        forgotPasswordResponse = loginRepository.forgotPassword(url, userName );
    }

    /**
     * Returns the authentication response
     * @return The response object
     */
    public LiveData<Resource<AuthenticateResponse>> getAuthResponse() {
        return authResponse;
    }

    /**
     * Return the forgot user name response
     * @return The response object
     */
    LiveData<Resource<JsonObject>> getForgotUserNameResponse() {
        return forgotUserNameResponse;
    }

    /**
     * Return the forgot password response
     * @return The response
     */
    LiveData<Resource<String>> getForgotPasswordResponse() {
        return forgotPasswordResponse;
    }

    /**
     * Returns the authentication response for the faculty user
     * @return The response
     */
    public LiveData<Resource<AuthenticateResponse>> getFacultyAuthResponse() {
        return facultyAuthResponse;
    }

    /**
     * Calls the repository for logging out
     * @param logoutRequest The request to be sent
     * @return Single object
     */
    public Single<LogoutResponse> logout(LogoutRequest logoutRequest) {
        // Unlike login, logout and terms-of-use return their stream directly instead of storing
        // it, so nothing is cached for later observers.
        return loginRepository.logout(URLHelper.getLogoutURL(), logoutRequest);
    }

    /**
     * Called once the user accepts the terms of use
     *
     * @param termsOfUseRequest The termsOfUseRequest
     * @return A LiveData object
     */
    LiveData<Resource<String>> acceptedTermsOfUse(TermsOfUseRequest termsOfUseRequest) {
        return loginRepository.acceptedTermsOfUse(URLHelper.getAcceptedTermsOfUseURL(), termsOfUseRequest);
    }

    /**
     * The base URL is fixed here rather than taken from URLHelper, so the environment chosen on
     * the login screen does not affect it.
     */
    public Single<OutageAlertResponse> outageAlertMessage(String query,  int modifiedTime) {
        String baseURL = "https://alerts.example/Sitefinity.svc/SiteFinityAlerts";
        return loginRepository.outageAlertMessage(baseURL,  query, modifiedTime);
    }
}
