/*
 * Fetches HTML as a String through a Call from a caller-supplied URL.
 */
package com.valvora.ati.fr2.data.remote;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface VideosApi {
    @GET
    Call<String> getVideoHTML(@Url String endPointUrl);
}
