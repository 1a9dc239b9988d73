package com.valvora.ati.fr2.data.remote;

import com.valvora.ati.fr2.data.model.api.login.ForgotPasswordRequest;
import com.valvora.ati.fr2.data.model.api.login.ForgotUsernameRequest;

import io.reactivex.Single;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Both calls post a request object to a caller-supplied URL. The return types differ, so each
 * needs a converter for Gson JsonObject or for String.
 */
public interface ForgotCredsApi {
    @POST
    Single<JsonObject> forgotUsername(@Url String endPointUrl, @Body ForgotUsernameRequest requestBean);

    @POST
    Single<String> forgotPassword(@Url String endPointUrl, @Body ForgotPasswordRequest requestBean);


}
