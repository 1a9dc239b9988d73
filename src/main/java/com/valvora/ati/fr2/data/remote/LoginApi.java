/*
 * Retrofit declarations for sign-in, sign-out, terms acceptance and outage alerts, each at a URL
 * the caller passes in. Each returns a Single that emits one converted reply or an error, and the
 * request objects are sent as converted bodies.
 */
package com.valvora.ati.fr2.data.remote;

import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.LoginRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutResponse;
import com.valvora.ati.fr2.data.model.api.login.OutageAlertResponse;
import com.valvora.ati.fr2.data.model.api.login.TermsOfUseRequest;

import io.reactivex.Single;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LoginApi {
    @POST
    Single<AuthenticateResponse> loginUser(@Url String endPointUrl, @Body LoginRequest requestBean);

    @POST
    Single<LogoutResponse> logout(@Url String endPointUrl, @Body LogoutRequest requestBean);

    /**
     * Uses the same request and response types as loginUser; only the URL the caller passes
     * decides which endpoint is hit.
     */
    @POST
    Single<AuthenticateResponse> loginFacultyUser(@Url String endPointUrl, @Body LoginRequest requestBean);

    /**
     * The reply reaches the caller as a String rather than being mapped to a model class.
     */
    @POST
    Single<String> acceptedTermsOfUse(@Url String endPointUrl, @Body TermsOfUseRequest requestModel);

    @GET
    Single<OutageAlertResponse> outageAlerts(@Url String endPointUrl, @Query("SessionKey") String sessionKey, @Query("ApplicationID") int applicationID);
}
