/*
 * Retrofit interface that posts a prebuilt request body to the relative path send and returns the
 * raw JSON reply.
 */
package br.com.seldato.lynxly.api;

import com.google.gson.JsonObject;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiFirebaseService {
   @POST("send")
    Call<JsonObject> sendMessage(@Body RequestBody params);
}
