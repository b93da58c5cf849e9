/*
 * Retrofit interface that posts a form-encoded OAuth 2 token request to oauth2/v4/token, sending
 * the caller's client credentials, code, redirect URI and grant type, and returns the raw JSON
 * reply.
 */
package br.com.seldato.lynxly.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiGoogleServices {
   @FormUrlEncoded
   @POST("oauth2/v4/token")
   Call<JsonObject> requestToken(
           @Field("client_id") String clientId,
           @Field("client_secret") String clienteSecret,
           @Field("code") String code,
           @Field("redirect_uri") String uri,
           @Field("grant_type") String grantType);
}
