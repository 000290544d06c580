/*
 * Retrofit endpoint that POSTs one ObdResult as a JSON body and emits the raw response body.
 */
package com.zallemex.android.bluetooth.network;

import io.reactivex.rxjava3.core.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NetworkAPI {

    @POST("api/handle_bluetooth_webhook")
    Observable<ResponseBody> postBleData(@Body ObdResult obdData);
}
