/*
 * Builds one shared Retrofit client when the class loads and exposes a typed service for a GET to
 * /check_version carrying token and platform query parameters.
 */
package com.taltevio.appnotification.lib;

import com.squareup.okhttp.OkHttpClient;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Labs API call
 */
public class LabsAppVersionApi {
    /**
     * Read once during class initialization, so setting labs.api.url after this class loads has no
     * effect.
     */
    private static final String TALTEVIO_LABS_API_URL = System.getProperty("labs.api.url", "https://labs.vendor.example/api");
    private static final RestAdapter ADAPTER;
    private static final LabsAppVersionService SERVICE;

    static {
        ADAPTER = new RestAdapter.Builder()
                .setEndpoint(TALTEVIO_LABS_API_URL)
                .setClient(new OkClient(new OkHttpClient()))
                .setLog(RestAdapter.Log.NONE)
                .build();

        SERVICE = ADAPTER.create(LabsAppVersionService.class);
    }

    /**
     * Returns the same service instance on every call.
     */
    public static LabsAppVersionService getService() {
        return SERVICE;
    }

    public interface LabsAppVersionService {
        /**
         * A void return with a Callback parameter makes Retrofit run the request asynchronously
         * and report the parsed response or a failure to the callback.
         */
        @GET("/check_version")
        void checkApiVersion(@Query("token") String token, @Query("platform") String platform, Callback<LabsAppVersionResponse> labsAppVersionResponse);
    }

}
