/*
 * Builds one Retrofit client for the upload API: an OkHttp interceptor adds JSON and auth headers
 * to each request, and the base URL is picked once from a stored server choice. getInstance
 * creates the service on its first call and reuses it afterwards.
 */
package com.zallemex.android.bluetooth.network;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.zallemex.android.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkService {

    private static NetworkService instance;

    /**
     * Final and set in the constructor, so every request carries the same header values for the
     * life of the instance.
     */
    private final String authToken;
    private final String userId;

    private Retrofit retrofit;

    public static NetworkService getInstance() {
        if (instance == null) {
            instance = new NetworkService();
        }

        return instance;
    }

    private NetworkService() {
        authToken = "";
        userId = "";

        final OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request original = chain.request();

            Request.Builder requestBuilder = original.newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-Auth-Token", authToken)
                    .addHeader("UserId", userId);

            Request request = requestBuilder.build();
            return chain.proceed(request);
        }).build();

        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Each call asks Retrofit for a new proxy over the same client.
     */
    public NetworkAPI getNetworkAPI() {
        return retrofit.create(NetworkAPI.class);
    }

    private String getBaseUrl() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getComponent().getContext());

        final Environment[] values = Environment.values();
        // The stored int is used as an Environment ordinal: 0 or a missing preference gives
        // PRODUCTION, 1 gives STAGING, and any other value throws ArrayIndexOutOfBoundsException.
        final int lastServerIndex = preferences.getInt("last_server", 0);
        final Environment lastServer = values[lastServerIndex];

        return lastServer.baseUrl;
    }

    /**
     * The order of the constants is part of the stored preference format, so reordering them
     * changes which server a saved index selects.
     */
    enum Environment {
        PRODUCTION("https://api.example/"),
        STAGING("https://staging.example");

        private final String baseUrl;

        Environment(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }
}
