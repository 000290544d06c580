package com.zallemex.android

import android.content.SharedPreferences
import com.google.firebase.iid.FirebaseInstanceId
import com.zallemex.android.apiModels.ZallemexEmptyResponse
import com.zallemex.android.apiModels.ZallemexLoginResponse
import com.zallemex.android.apiModels.ZallemexPNResponse
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's one client of the backend. Requests go to the server of the current environment and
 * carry mAuthToken as it is when they are sent.
 */
object RestAPI {

    enum class Environment(val server: String) {
        PRODUCTION(BuildConfig.PRODUCTION_URL_FE),
        STAGING(BuildConfig.STAGING_URL_FE)
    }

    var mAuthToken: String = ""
    private var sharedPreferences: SharedPreferences? = null
    private var environment = Environment.PRODUCTION
    private lateinit var api: ZallemexApi

    fun setSharedPreferences(preferences: SharedPreferences?) {
        sharedPreferences = preferences
    }

    /**
     * Builds the client for the environment saved under last_server, as an ordinal of Environment.
     */
    fun setClient() {
        setClient(Environment.values()[sharedPreferences?.getInt("last_server", 0) ?: 0])
    }

    fun setClient(env: Environment) {
        environment = env
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("X-Auth-Token", mAuthToken).build())
        }.build()
        api = Retrofit.Builder()
                .baseUrl(env.server)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ZallemexApi::class.java)
    }

    fun getServer(): String = environment.server

    fun login(body: RequestBody): Call<ZallemexLoginResponse> = api.login(body)

    fun sendFeedback(body: RequestBody): Call<ZallemexEmptyResponse> = api.sendFeedback(body)

    fun updatePushNotificationReceived(body: RequestBody): Call<ZallemexPNResponse> =
            api.updatePushNotificationReceived(body)

    fun updateReviewStatus(status: Int, reviewType: String) {
        api.updateReviewRequestStatus(mapOf("status" to status.toString(), "review_type" to reviewType))
                .enqueue(ignoreResult())
    }

    /**
     * Sends the Firebase token, when Firebase has one, so the backend can push to this device.
     */
    fun sendRegistrationToServer() {
        val token = FirebaseInstanceId.getInstance().token ?: return
        api.sendAndroidDeviceToken(mapOf("token" to token)).enqueue(ignoreResult())
    }

    fun logoutUser() {
        mAuthToken = ""
        sharedPreferences?.edit()?.remove("auth_token")?.apply()
    }

    private fun <T> ignoreResult() = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {}
        override fun onFailure(call: Call<T>, t: Throwable) {}
    }
}
