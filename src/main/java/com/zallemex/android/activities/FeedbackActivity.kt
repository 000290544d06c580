/*
 * Collects the user's feedback text and posts it as JSON to the server through RestAPI, then
 * closes the screen a short while after a successful reply. FeedbackActivityUi builds the form,
 * and its button copies the typed text into message before calling handleSendFeedback, so message
 * must be set first. reviewType is read from the launching intent in onCreate and passed on to
 * updateReviewStatus. sharedPreferences is filled by the base class during super.onCreate, which
 * runs before anything here.
 */
package com.zallemex.android.activities

import android.os.Bundle
import android.os.Handler
import com.zallemex.android.RestAPI
import com.zallemex.android.apiModels.ZallemexEmptyResponse
import okhttp3.MediaType
import okhttp3.RequestBody
import org.jetbrains.anko.setContentView
import org.jetbrains.anko.toast
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackActivity : ZallemexAppActivity() {

    private val api = RestAPI
    var message: String = ""
    var reviewType: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedbackActivityUi().setContentView(this)
        // Reads the "reviewType" extra from the intent that started this screen;
        // handleSendFeedback uses it later.
        reviewType = intent.getStringExtra("reviewType")
    }

    fun handleSendFeedback(){
        try {
            val json = JSONObject()
            // LoginActivity saves the user id as a String; this sends "0" when none is stored.
            json.put("user_id", sharedPreferences!!.getString("user_id","0"))
            json.put("message", message)
            json.put("os", "android")
            // The body carries three fields, user_id, message and os, serialized as one JSON
            // object in UTF-8.
            val body:RequestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

            // The call is built before the empty check, but it is only enqueued when message is
            // non-empty, so an empty form sends nothing.
            val call = api.sendFeedback(body)
            if (message != ""){
                // The review status is updated only when the feedback itself is sent.
                api.updateReviewStatus(1, reviewType)
                call.enqueue(object : Callback<ZallemexEmptyResponse> {

                    override fun onFailure(call: Call<ZallemexEmptyResponse>, t: Throwable) {
                        toast("Our server isn't responding. Try again in a moment...")
                    }

                    // Retrofit calls this for any HTTP reply; an error status is shown as the
                    // server not responding, and the screen stays.
                    override fun onResponse(call: Call<ZallemexEmptyResponse>, response: Response<ZallemexEmptyResponse>) {
                        if (!response.isSuccessful) {
                            toast("Our server isn't responding. Try again in a moment...")
                            return
                        }
                        toast("Thanks for your response! We appreciate your feedback. Returning to app..")
                        // The Handler is created in the callback, so it posts to that thread's
                        // looper; waiting 2000 ms gives the user time to read the thank-you toast
                        // before finish closes the screen.
                        Handler().postDelayed({
                            finish()
                        }, 2000)

                    }
                })
            }
            else{
                toast("You need to fill out this form before sending")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
