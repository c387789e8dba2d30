/*
 * Caches Retrofit instances by the URL that ApiUtils.url makes from each base URL and builds each
 * one on first request. Repeated calls for one URL therefore share a single instance and its HTTP
 * client.
 */
package com.belsatec.holiscope;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps one Retrofit with the Gson converter for each base URL, so the services made from the v5,
 * v2 and Razorpay URLs each reach their own server.
 */
public class RetrofitClient {

    private static final Map<String, Retrofit> clients = new HashMap<>();

    /**
     * synchronized guards the plain HashMap, so two threads cannot both build a client for the
     * same URL.
     */
    public static synchronized Retrofit getClient(String baseUrl) {
        String url = ApiUtils.url(baseUrl);
        Retrofit retrofit = clients.get(url);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            clients.put(url, retrofit);
        }
        return retrofit;
    }
}
