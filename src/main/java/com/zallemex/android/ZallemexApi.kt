package com.zallemex.android

import com.zallemex.android.apiModels.ZallemexAndroidTokenResponse
import com.zallemex.android.apiModels.ZallemexEmptyResponse
import com.zallemex.android.apiModels.ZallemexLoginResponse
import com.zallemex.android.apiModels.ZallemexPNResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit endpoints of the backend.
 */
internal interface ZallemexApi {

    /**
     * Sends the login request; the result is an [ZallemexLoginResponse].
     */
    @POST("/api/v2/login")
    fun login(@Body body: RequestBody): Call<ZallemexLoginResponse>

    /**
     * Sends customer feedback; the result is an [ZallemexEmptyResponse].
     */
    @POST("/api/v2/send_customer_feedback")
    fun sendFeedback(@Body body: RequestBody): Call<ZallemexEmptyResponse>

    /**
     * Reports that a push notification was received; the result is an [ZallemexPNResponse].
     */
    @POST("/api/v2/update_notification_received")
    fun updatePushNotificationReceived(@Body body: RequestBody): Call<ZallemexPNResponse>

    /**
     * Updates the status of a review request; the result is an [ZallemexEmptyResponse].
     */
    @POST("/api/v2/update_review_request_status")
    fun updateReviewRequestStatus(@Body body: Map<String, String>): Call<ZallemexEmptyResponse>

    /**
     * Registers the Android push token; the result is an [ZallemexAndroidTokenResponse].
     */
    @POST("/api/v2/add_push_token")
    fun sendAndroidDeviceToken(@Body body: Map<String, String>): Call<ZallemexAndroidTokenResponse>
}
