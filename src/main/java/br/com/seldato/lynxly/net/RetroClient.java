/*
 * Supplies the app's Retrofit-backed API service, with the base URL read from a string resource
 * and JSON mapped through Gson.
 */
package br.com.seldato.lynxly.net;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.api.ApiFirebaseService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    /**
     * Builds the Retrofit instance pointing at the API root URL.
     */
    private static Retrofit getRetroClient() {
        return new Retrofit.Builder()
                .baseUrl(Application.getContext().getString(R.string.lynxly_api_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Each call builds a fresh Retrofit instance and service proxy, because nothing is cached
     * between calls.
     */
    public static ApiFirebaseService getApiService() {
        return getRetroClient().create(ApiFirebaseService.class);
    }

}
