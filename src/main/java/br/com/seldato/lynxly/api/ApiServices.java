/*
 * Declares the backend endpoints for login, accounts, streams, follows, blocking, donations,
 * interests, badges, ranking, tags and notifications. Each method returns a Retrofit Call, which
 * the caller must execute or enqueue. Paths resolve against the base URL of the Retrofit instance
 * that builds this interface. Form methods send url-encoded fields, and Retrofit leaves out any
 * field or query whose value is null. Several methods share one path and differ only in fields,
 * queries or HTTP method, such as the four PUT users/{id} methods and the several GET streams
 * methods.
 */
package br.com.seldato.lynxly.api;

import android.support.annotation.Nullable;

import br.com.seldato.lynxly.models.AccessModel;
import br.com.seldato.lynxly.models.AchievementModel;
import br.com.seldato.lynxly.models.BroadcastModel;
import br.com.seldato.lynxly.models.DonationModel;
import br.com.seldato.lynxly.models.HashtagModel;
import br.com.seldato.lynxly.models.InterestModel;
import br.com.seldato.lynxly.models.NotificationModel;
import br.com.seldato.lynxly.models.Person;
import br.com.seldato.lynxly.models.RankingModel;
import br.com.seldato.lynxly.models.RankingTypeModel;
import br.com.seldato.lynxly.models.StatusStreamModel;
import br.com.seldato.lynxly.models.TagModel;
import br.com.seldato.lynxly.models.UserFollowerModel;
import br.com.seldato.lynxly.models.UserSession;
import br.com.seldato.lynxly.models.VideoUploadModel;

import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * One Interface for all Services (GET, POST, DELETE, FormUrlEncoded, etc)
 * <p>
 */
public interface ApiServices {
    /**
     * Only the strings inside the annotations reach the server, so Java parameter names can change
     * but field names such as senha cannot.
     */
    @FormUrlEncoded
    @POST("users/login/lynx")
    Call<Person> loginLynx(@Field("email") String email, @Field("senha") String senha);

    /**
     * type fills the path, so one method serves every social provider. A null token_secret is
     * dropped from the form, so providers without a secret send only token.
     */
    @FormUrlEncoded
    @POST("users/login/{type}")
    Call<Person> loginSocial(@Path("type") String type, @Field("token") String token, @Nullable @Field("token_secret") String token_secret);

    @FormUrlEncoded
    @POST("users")
    Call<Person> createLynxAccount(@Field("nome") String nome, @Field("email") String email, @Field("login") String login, @Field("senha") String senha);

    @FormUrlEncoded
    @POST("users/recoverypass")
    Call<APIGenericResponse> recoveryPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("token/get")
    Call<AccessModel> getTokenAccess(@Field("app_key") String app_key, @Field("app_secret") String app_secret);

    @GET("users/logged")
    Call<Person> logged();

    @POST("users/logout")
    Call<APIGenericResponse> logout();

    @GET("streams/live")
    Call<List<BroadcastModel>> getListStreamsLive();

    /**
     * page and limit are primitives and are always sent, while a null tags_id is dropped from the
     * query.
     */
    @GET("streams")
    Call<List<BroadcastModel>> getListStreams(@Query("page") int page, @Query("tags_id") String tags_id, @Query("limit") int limit);

    /**
     * Same path as follow below, so unfollowing and following differ only in DELETE versus POST.
     */
    @DELETE("users/{follow_id}/follow")
    Call<UserFollowerModel> deleteFollow(@Path("follow_id") String follewId);

    @POST("users/{follow_id}/follow")
    Call<UserFollowerModel> follow(@Path("follow_id") String follewId);

    /**
     * POST and DELETE on the same path block and unblock a user.
     */
    @POST("users/{id}/blocked")
    Call<JsonObject> blockeUser(@Path("id") String userId);

    @DELETE("users/{id}/blocked")
    Call<JsonObject> unlockUser(@Path("id") String userId);

    @POST("resgates")
    Call<APIGenericResponse> resgate();

    @FormUrlEncoded
    @POST("videos/delete")
    Call<JsonObject> deleteVideo(@Field("stream_id") String streamId);

    /**
     * Shares POST streams with createBrodcastDesktop. This one sends ondemand as an int plus six
     * fields, and the desktop variant sends it as a String with only three fields.
     */
    @FormUrlEncoded
    @POST("streams")
    Call<BroadcastModel> createBrodcast(@Field("nome") String nome,
                                        @Field("localizacao") String localizacao,
                                        @Field("ondemand") int od,
                                        @Field("privada") String privada,
                                        @Field("grupo") String grupo,
                                        @Field("interesses") String interesses);

    @FormUrlEncoded
    @POST("streams")
    Call<BroadcastModel> createBrodcastDesktop(@Field("nome") String name,
                                        @Field("ondemand") String ondemand,
                                        @Field("interesses") String interests);

    /**
     * Starting and ending a stream are GET requests on the stream's path.
     */
    @GET("streams/{stream_id}/start")
    Call<BroadcastModel> startStreaming(@Path("stream_id") String streamId);

    /**
     * setUsername and updateUserName with a null email produce the same request. Every PUT
     * users/{id} here sends only its own fields.
     */
    @FormUrlEncoded
    @PUT("users/{id}")
    Call<Person> setUsername(@Path("id") String id,@Field("login") String login);

    @GET("streams/getmutualnewprivate")
    Call<JsonObject> getMutualNewPrivate();

    @FormUrlEncoded
    @POST("streams/upload")
    Call<VideoUploadModel> uploadVideo(@Field("nome") String nome,
                                       @Field("localizacao") String localizacao,
                                       @Field("ondemand") int od,
                                       @Field("privada") String privada,
                                       @Field("grupo") String grupo,
                                       @Field("interesses") String interesses,
                                       @Field("image") String image,
                                       @Field("video") String video);

    /**
     * Sends one chunk of bytes as the body per call, with last passed as a query value on every
     * call. The stream id comes from the path.
     */
    @POST("streams/{stream_id}/upload")
    Call<JsonObject> uploadVideoPartes(@Path("stream_id") String streamId,
                                       @Body byte[] buffer,
                                       @Query("last") int last);

    @GET("streams/{stream_id}/end")
    Call<APIGenericResponse> endStreaming(@Path("stream_id") String streamId);

    @GET("streams/{stream_id}/quit")
    Call<UserSession> removeUserSession(@Path("stream_id") String streamId);

    @GET("doacoes/usuario")
    Call<DonationModel> getDonation();

    /**
     * termo is a primitive and is always sent, while a null payment email or text is left out of
     * the form.
     */
    @FormUrlEncoded
    @PUT("users/{id}")
    Call<Person> updateDonationData(@Path("id") String id,@Field("termo") boolean termo, @Field("email_pagamento") String emailPagamento,@Field("texto_pagamento") String textoPagamento);

    @POST("streams/{stream_id}/opiniao")
    Call<StatusStreamModel> like(@Path("stream_id") String streamId);

    /**
     * Joins the stream and reports the device in the dispositivo field; removeUserSession leaves
     * it through the quit path.
     */
    @FormUrlEncoded
    @POST("streams/{stream_id}/enter")
    Call<UserSession> userSession(@Path("stream_id") String streamId,@Field("dispositivo") String dispositivo);

    @GET("streams/{stream_id}/listener")
    Call<List<Person>> usersOnline(@Path("stream_id") String streamId);

    /**
     * Any null argument is left out of the form rather than sent empty, so callers can update a
     * subset of these four fields.
     */
    @FormUrlEncoded
    @PUT("users/{id}")
    Call<Person> updateUserProfile(@Path("id") String id, @Field("nome") String nome,@Field("img_perfil") String imgPerfil,@Field("img_capa") String imgCapa,@Field("citacao") String citacao);

    @FormUrlEncoded
    @PUT("users/{id}")
    Call<Person> updateUserName(@Path("id") String id,@Field("login") String login, @Field("email") String email);

    @GET("users/{id}")
    Call<Person> requestById(@Path("id") String idUser);

    /**
     * Another PUT users/{id}, carrying only codigo_aparelho.
     */
    @FormUrlEncoded
    @PUT("users/{id}")
    Call<Person> updateUserNotifications(@Path("id") String id, @Field("codigo_aparelho") String codigoAparelho);

    /**
     * Takes the stream id as a long, while most stream paths here take a String and report takes
     * an int.
     */
    @FormUrlEncoded
    @POST("streams/{stream_id}/thumb")
    Call<JsonObject> updateThumbStream(@Path("stream_id") long streamId,@Field("image") String image);

    /**
     * Same GET streams path as the listing methods, but it sends only stream_id and no paging.
     */
    @GET("streams")
    Call<List<BroadcastModel>> streamsValidation(@Query("stream_id") String stream_id);

    @GET("users/{id}/streams")
    Call<List<BroadcastModel>> getListStreamsByidUser(@Path("id") String idUser, @Query("page") int page, @Query("limit") int limit);

    @GET("users/{id}/followers")
    Call<List<Person>> getListFollowersById(@Path("id") String idUser, @Query("page") int page, @Query("limit") int limit);

    @GET("users/{id}/following")
    Call<List<Person>> getListFollowingById(@Path("id") String idUser, @Query("page") int page, @Query("limit") int limit);

    /**
     * Same path as getListFollowingById, filtered by q and without page or limit.
     */
    @GET("users/{id}/following")
    Call<List<Person>> getListFollowingByIdFilter(@Path("id") String idUser, @Query("q") String query);

    @FormUrlEncoded
    @POST("videos/setprivate")
    Call<JsonObject> togglePrivateStatus(@Field("stream_id") String id);

    @FormUrlEncoded
    @POST("interesse/usuario")
    Call<List<InterestModel>> sendListIdsInterest(@Field("interesses") String interesses);

    /**
     * The user id is a long here, unlike the String ids used by the users/{id} methods.
     */
    @GET("users/{user_id}/facebookfriends")
    Call<JsonObject> getListFriendsFacebook(@Path("user_id") long userId);

    @GET("interesse")
    Call<List<InterestModel>> listInterest();

    @GET("interesse/usuario")
    Call<List<InterestModel>> getInterestUser();

    /**
     * Posts the user id and the badge slug as form fields.
     */
    @FormUrlEncoded
    @POST("badges/achievement")
    Call<AchievementModel> addAchievementeUser(@Field("usuario_id") long userId, @Field("badge_slug") String slug);

    @GET("ranking")
    Call<List<RankingModel>> ranking();

    /**
     * typeId fills the path and limit is always sent, for example ranking/tipo/3?limit=10.
     */
    @GET("ranking/tipo/{type_id}")
    Call<List<RankingTypeModel>> rankingById(@Path("type_id") String typeId,@Query("limit") int limit);

    @GET("users/{id}/listblocked")
    Call<List<Person>> getListblocked(@Path("id") String userId);

    /**
     * Marked nullable: a null query removes q from the URL altogether.
     */
    @GET("tags")
    Call<List<TagModel>> tags(@Nullable @Query("q") String query);

    @GET("tags/search")
    Call<List<HashtagModel>> hashtags(@Query("q") String query, @Query("page") int page);

    /**
     * The day count becomes a path segment, so 7 produces tags/trends/7.
     */
    @GET("tags/trends/{last_days}")
    Call<List<TagModel>> tagsLastUsed(@Path("last_days") int last_days);

    /**
     * Paged search over users by q; getListStreamsByFilter below uses the same query pair on
     * streams.
     */
    @GET("users")
    Call<List<Person>> getListPersonByFilter(@Query("q") String query,@Query("page") int page);

    @GET("streams")
    Call<List<BroadcastModel>> getListStreamsByFilter(@Query("q") String query,@Query("page") int page);

    /**
     * Posts the notification id as a form field, while listNotifications fetches them all with
     * GET.
     */
    @FormUrlEncoded
    @POST("notifications")
    Call<NotificationModel> notifications(@Field("notificacao_id") long id);

    @GET("notifications")
    Call<List<NotificationModel>> listNotifications();

    /**
     * Takes the stream id as an int path value, so callers holding a String or long id must
     * convert it.
     */
    @POST("streams/{stream_id}/denuncia")
    Call<APIGenericResponse> report(@Path("stream_id") int stream_id);
}
