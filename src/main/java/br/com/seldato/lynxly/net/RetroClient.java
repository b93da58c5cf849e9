package br.com.seldato.lynxly.net;

import br.com.seldato.lynxly.api.ApiFirebaseService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {


    private static final String ROOT_URL = "http://192.168.1.35/lynx-new-api/v1/";

    /**
     * Builds the Retrofit instance pointing at the API root URL.
     */
    private static Retrofit getRetroClient() {
        return new Retrofit.Builder()
                .baseUrl(ROOT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiFirebaseService getApiService() {
        return getRetroClient().create(ApiFirebaseService.class);
    }

}
