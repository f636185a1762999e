/*
 * Hands out one shared Retrofit, and rebuilds it only when the configured base URL differs from
 * the one it was built with.
 */
package com.mimemex.network;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    // The backend's address is a setting: the system property "mimemex.api.url", else this machine.
    public static final String BASE_URL_PROPERTY = "mimemex.api.url";
    private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        // The property must end in "/", because Retrofit rejects a base URL whose path doesn't.
        // Changing it, as the tests do for each new server port, makes the check below build a
        // fresh client.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            // Callbacks are posted to the main looper, so they may touch views. Under Robolectric
            // they wait there until that looper is idled.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .callbackExecutor(mainHandler::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
