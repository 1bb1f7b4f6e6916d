/*
 * Retrofit interface for the version-check request; the reply is delivered asynchronously to the
 * callback.
 */
package com.taltevio.appnotification.lib;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface LabsAppVersionService {
    @GET("/check_version")
    public void checkApiVersion(@Query("token") String token, @Query("platform") String platform, Callback<LabsAppVersionResponse> cb);
}
