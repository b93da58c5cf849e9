/*
 * Retrofit declaration of a multipart POST that uploads a file to a stream and returns the JSON
 * reply as a Gson JsonObject.
 */
package br.com.seldato.lynxly.interfaces;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ApiConfig {

    /**
     * streamId fills {stream_id} in the path, and the query last=1 is fixed for every call.
     */
    @Multipart
    @POST("streams/{stream_id}/upload?last=1")
    Call<JsonObject> uploadFile(
            @Path("stream_id") long streamId,
            @Part MultipartBody.Part part,
            @Part("file") RequestBody file
    );

}
